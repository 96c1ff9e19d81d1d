/*
 * Runs HsmDESAPIs against the rule's HsmStub: key generation and import under a key-encrypting
 * key, MACs, PIN block translation and data encryption. Each call returns a String array led by a
 * return code: 0000 on success, and 9999 for each refused input tried here.
 */
package com.icbc.tc.hsm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icbc.sm2.StubHsm;
import com.icbc.tc.utils.GF;

import org.junit.Rule;
import org.junit.Test;

public class HsmDESAPIsTest {
	@Rule
	public StubHsm hsm = new StubHsm();

	private static final String PAN = "6222020200112233445";

	private final HsmDESAPIs des = new HsmDESAPIs();

	/**
	 * Makes a double-length key with no key-encrypting key and returns only its token, once the
	 * call has succeeded.
	 */
	private String key(String keyType) {
		String[] key = des.keyGenerate(keyType, HsmDESAPIs.DOUBLE, "0", null);
		assertEquals("0000", key[0]);
		return key[1];
	}

	@Test
	public void generateThenImportUnderKek() {
		String[] kek = des.keyGenerate(HsmDESAPIs.KEK, HsmDESAPIs.TRIPLE, "0", null);
		assertEquals(72, kek[1].length());
		assertEquals(16, kek[2].length());
		assertNull(kek[3]);
		for (String length : new String[] { HsmDESAPIs.SINGLE, HsmDESAPIs.DOUBLE, HsmDESAPIs.TRIPLE }) {
			String[] dek = des.keyGenerate(HsmDESAPIs.DEK, length, "0", kek[1]);
			// The key exported under the KEK is expected to take 16 hex characters for each unit
			// of the numeric length code.
			assertEquals(16 * Integer.parseInt(length), dek[3].length());
			String[] imported = des.keyImport(HsmDESAPIs.DEK, dek[3], kek[1]);
			assertEquals("0000", imported[0]);
			assertEquals(dek[2], imported[2]);
		}
		// Dropping the KEK token's first character and appending X keeps its length but breaks its
		// hex, which must be refused.
		assertEquals("9999", des.keyImport(HsmDESAPIs.DEK, "00", kek[1].substring(1) + "X")[0]);
	}

	@Test
	public void macChangesWithTheData() {
		String mak = key(HsmDESAPIs.MAK);
		byte[] data = "1234567890AB".getBytes();
		String[] mac = des.macGenerate(mak, data);
		assertEquals("0000", mac[0]);
		assertTrue(mac[1].matches("[0-9A-F]{16}"));
		data[11] ^= 1;
		assertNotEquals(mac[1], des.macGenerate(mak, data)[1]);
	}

	@Test
	public void mac8583IsTheMacOfTheXoredBlocks() {
		String mak = key(HsmDESAPIs.MAK);
		// Expected input: the two 8-byte blocks XORed, with the four-byte tail padded with zero
		// bytes, then passed to macGenerate as hex text.
		byte[] xor = GF.bytesXor("12345678".getBytes(), new byte[] { '9', '0', 'A', 'B', 0, 0, 0, 0 });
		String[] mac = des.macGenerate8583(mak, "1234567890AB".getBytes());
		assertEquals("0000", mac[0]);
		assertEquals(des.macGenerate(mak, GF.C2XS(xor).getBytes())[1], mac[1]);
	}

	@Test
	public void pinBlockTranslatedToTheSecondKey() {
		String from = key(HsmDESAPIs.PIK);
		String to = key(HsmDESAPIs.PIK);
		String clear = "041234FEEDDCCBBA";
		// ECB：密文的第一块即PIN块在该密钥下的密文
		String[] out = des.PinblockTranslate(from, to, PAN, des.dataEncryption(from, clear, "0")[2].substring(0, 16));
		assertEquals("0000", out[0]);
		assertEquals(des.dataEncryption(to, clear, "0")[2].substring(0, 16), out[1]);
		// Refused here: an 11-digit PAN, a four-character block and a block holding a non-hex X.
		assertEquals("9999", des.PinblockTranslate(from, to, "12345678901", clear)[0]);
		assertEquals("9999", des.PinblockTranslate(from, to, PAN, "1234")[0]);
		assertEquals("9999", des.PinblockTranslate(from, to, PAN, "041234FEEDDCCBBX")[0]);
		// 明文密钥以null传入
		assertEquals("0000", des.PinblockTranslate(null, to, PAN, clear)[0]);
	}

	@Test
	public void encryptThenDecrypt() throws Exception {
		String dek = key(HsmDESAPIs.DEK);
		byte[] data = "交易数据".getBytes("UTF-8");
		String[] enc = des.dataEncryption(dek, data, "0");
		assertEquals("0000", enc[0]);
		// The 12 UTF-8 bytes come back as 32 hex characters, a 16-byte result.
		assertEquals(32, enc[2].length());
		String[] dec = des.dataEncryption(dek, enc[2], "1");
		assertEquals(GF.C2XS(data), dec[2]);
		assertEquals("9999", des.dataEncryption(dek.substring(2), data, "0")[0]);
	}
}
