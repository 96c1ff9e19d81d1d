/*
 * Pins Util's field formatting, trimming, validation, conversion, file and host helpers with fixed
 * values. Files are written and copied only inside a JUnit TemporaryFolder, which is deleted after
 * each test.
 */
package com.icbc.tc.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fieldFormatPadsByBytes() throws Exception {
		// Width counts bytes in the given encoding: 中 is three UTF-8 bytes, so two spaces bring it
		// to five. Type n pads on the left with zeros, null gives all spaces, and longer text is
		// not cut.
		assertEquals("中  ", Util.fieldFormatWithEnCoding("中", "c", 5, "UTF-8"));
		assertEquals("007", Util.fieldFormatWithEnCoding("7", "n", 3, "UTF-8"));
		assertEquals("  ", Util.fieldFormatWithEnCoding(null, "x", 2, "UTF-8"));
		assertEquals("abcd", Util.fieldFormatWithEnCoding("abcd", "c", 2, "UTF-8"));
	}

	@Test
	public void trimsAndNewLines() throws Exception {
		assertEquals("a  b", Util.filterNewLine("a\r\nb"));
		assertEquals("", Util.filterNewLine(null));
		// Type c drops trailing spaces, n keeps leading zeros, and an unknown type leaves the text
		// alone. Type n rejects letters and a minus sign.
		assertEquals("中a", Util.fieldTrim("中a  ", "c"));
		assertEquals("0012", Util.fieldTrim("0012", "n"));
		assertEquals(" x ", Util.fieldTrim(" x ", "z"));
		assertEquals("120", Util.zeroTrim("00120"));
		for (String[] bad : new String[][] { { "12a", "n" }, { "-1", "n" } }) {
			try {
				Util.fieldTrim(bad[0], bad[1]);
				fail(bad[0]);
			} catch (Exception expected) {
			}
		}
		try {
			Util.zeroTrim("0a");
			fail();
		} catch (Exception expected) {
		}
	}

	@Test
	public void validation() throws Exception {
		assertTrue(Util.isNum("0123"));
		assertFalse(Util.isNum("12a"));
		assertFalse(Util.isNum(null));
		// A valid leap day.
		assertTrue(Util.isDate("20240229"));
		assertFalse(Util.isDate("2024x"));
		assertTrue(Util.isTime("235959"));
		assertFalse(Util.isTime("ab"));
		assertTrue(Util.isLongTime("23:59:59"));
		assertFalse(Util.isLongTime("235959"));
	}

	@Test
	public void countsAndConversions() throws Exception {
		assertEquals(2, Util.countTax("a|b|c", "|"));
		try {
			Util.countTax("a", "");
			fail();
		} catch (Exception e) {
			// The message is expected to carry a printed stack trace, with the exception name and
			// tab-indented "at" lines, rather than a short text.
			assertTrue(e.getMessage().contains("java.util.regex.PatternSyntaxException"));
			assertTrue(e.getMessage().contains("\n\tat "));
		}
		assertEquals(12, Util.StringToInt("12"));
		// Unparsable text gives 0, and the two-argument form returns its default for an empty
		// string.
		assertEquals(0, Util.StringToInt("x"));
		assertEquals(7, Util.StringToInt("", 7));
		assertEquals(Arrays.asList("1", "22"), Util.getStrForRegex("a1b22", "\\d+"));
		assertEquals("A\\u4e2da", Util.utf8ToUnicode("Ａ中a"));
		assertEquals("A中a", Util.unicodeToGbk("A\\u4e2da"));
	}

	@Test
	public void copiesAndSelectsFiles() throws Exception {
		File src = tmp.newFolder("src");
		new File(src, "sub").mkdir();
		write(new File(src, "a.txt"), "A");
		write(new File(src, "sub/b.txt"), "B");
		File dst = new File(tmp.getRoot(), "dst");
		// Copies a directory tree, including sub, into a folder that does not exist yet. The call
		// further down copies a single file.
		Util.FileToFile(src.getPath(), dst.getPath());
		assertEquals("B", read(new File(dst, "sub/b.txt")));
		assertTrue(Util.PathIsExist(new File(dst, "a.txt").getPath()));
		assertFalse(Util.PathIsExist(new File(dst, "c.txt").getPath()));

		File single = new File(tmp.getRoot(), "single.txt");
		Util.FileToFile(new File(src, "a.txt").getPath(), single.getPath());
		assertEquals("A", read(single));
		// A missing source gives false rather than an exception.
		assertFalse(Util.copyFile(new File(src, "none").getPath(), single.getPath()));

		List<String> names = new ArrayList<String>();
		List<String> paths = Util.selectFiles(dst.getPath(), "*.txt", names);
		// Sorted because the test does not rely on the order in which selectFiles finds files.
		// b.txt shows that the search enters subfolders.
		Collections.sort(names);
		assertEquals(Arrays.asList("a.txt", "b.txt"), names);
		assertEquals(2, paths.size());
	}

	@Test
	public void hostIdentity() {
		assertFalse(Util.getIp().isEmpty());
		// Six upper-case hex pairs joined by hyphens.
		assertTrue(Util.getMacAddress().matches("([0-9A-F]{2}-){5}[0-9A-F]{2}"));
	}

	private static void write(File f, String s) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(s.getBytes("UTF-8"));
		out.close();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}
}
