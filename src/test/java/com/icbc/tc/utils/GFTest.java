/*
 * Pins fixed input and output values for methods of GF, including how they refuse malformed input.
 */
package com.icbc.tc.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class GFTest {

	@Test
	public void hexRoundTrip() throws Exception {
		// Covers both ends of the byte range and the 0x7F/0x80 sign boundary. Lower-case hex input
		// is accepted.
		byte[] b = { 0x00, 0x7F, (byte) 0x80, (byte) 0xFF };
		assertEquals("007F80FF", GF.C2XS(b));
		assertArrayEquals(b, GF.X2CB("007f80FF"));
		assertArrayEquals(b, GF.hexToByte(GF.byteToHex(b)));
		assertEquals("中文", GF.X2CS(GF.C2XS("中文", "UTF-8"), "UTF-8"));
	}

	@Test
	public void badHexIsRefused() {
		for (String bad : new String[] { "ABC", "0G" }) {
			try {
				GF.hexToByte(bad);
				fail(bad);
			} catch (Exception expected) {
			}
		}
		assertEquals("Error~!", GF.X2CS("4", ""));
		assertEquals("Error~!", GF.X2CS("4G", ""));
		assertEquals(-24, GF.X2C("0G".getBytes(), new byte[1]));
	}

	@Test
	public void xor() throws Exception {
		// 0x12 ^ 0xFF = 0xED. The second byte is expected to be 0x00 where the second array has no
		// byte.
		assertArrayEquals(new byte[] { (byte) 0xED, 0x00 }, GF.bytesXor(new byte[] { 0x12, 0x34 }, new byte[] { (byte) 0xFF }));
		assertArrayEquals(new byte[] { (byte) 0xFF, 0x0F }, GF.XOR("F00F", "0F00"));
		assertEquals("00", GF.XOR(3, "0F", "F0", "FF"));
		assertEquals("-2", GF.XOR(2, "0F", "F0F0"));
		try {
			GF.XOR("00", "0000");
			fail();
		} catch (Exception expected) {
		}
	}

	@Test
	public void oddParity() {
		// Each output byte is expected to have an odd count of set bits, reached by changing only
		// the lowest bit: 0x03 has two set bits and becomes 0x02, 0x01 keeps its one, and 0xFF has
		// eight and becomes 0xFE.
		assertArrayEquals(new byte[] { 0x02, 0x01, (byte) 0xFE }, GF.oddParity(new byte[] { 0x03, 0x01, (byte) 0xFF }));
	}
}
