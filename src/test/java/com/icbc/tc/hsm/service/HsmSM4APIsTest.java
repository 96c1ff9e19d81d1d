/*
 * Encrypts and decrypts with HsmSM4APIs against the rule's HsmStub, using a fixed key token. Also
 * checks that malformed keys or data are refused with 9999.
 */
package com.icbc.tc.hsm.service;

import static org.junit.Assert.assertEquals;

import com.icbc.sm2.StubHsm;
import com.icbc.tc.utils.GF;

import org.junit.Rule;
import org.junit.Test;

public class HsmSM4APIsTest {
	@Rule
	public StubHsm hsm = new StubHsm();

	/** SM4密钥令牌：24位头 + 32位十六进制密钥 */
	private static final String KEY = "000000000000000000000000" + "0123456789ABCDEFFEDCBA9876543210";

	private final HsmSM4APIs sm4 = new HsmSM4APIs();

	@Test
	public void encryptThenDecrypt() {
		// Two copies of one 16-byte block, so the expected ciphertext also repeats one block.
		String clear = "0123456789ABCDEFFEDCBA9876543210" + "0123456789ABCDEFFEDCBA9876543210";
		String[] enc = sm4.dataEncryption(KEY, clear, "0");
		assertEquals("0000", enc[0]);
		// GB/T 32907 的标准示例：密钥与明文相同
		assertEquals("681EDF34D206965E86B3E94F536E4246681EDF34D206965E86B3E94F536E4246", enc[2]);
		// Decrypting takes bytes where encrypting took hex text, and both calls are expected to
		// report the same second element.
		String[] dec = sm4.dataEncryption(KEY, GF.X2CB(enc[2]), "1");
		assertEquals(clear, dec[2]);
		assertEquals(enc[1], dec[1]);
	}

	@Test
	public void badKeyOrDataIsRefused() {
		assertEquals("9999", sm4.dataEncryption(KEY + "00", new byte[16], "0")[0]);
		assertEquals("9999", sm4.dataEncryption(KEY, "ABC", "0")[0]);
	}
}
