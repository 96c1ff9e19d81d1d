/*
 * Round-trips an SM2 signature through Sm2 and the HsmStub that the rule sets up. genKeys gives a
 * return code, a public key and a private key. Verification must fail for changed data, another ID
 * or another public key, and signing with a public key must throw an Error.
 */
package com.icbc.sm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;

public class Sm2Test {
	@Rule
	public StubHsm hsm = new StubHsm();

	/** "1234567812345678" in hex */
	private static final String ID = "31323334353637383132333435363738";

	@Test
	public void signThenVerify() throws Exception {
		Sm2 sm2 = new Sm2();
		String[] keys = sm2.genKeys();
		assertEquals("0000", keys[0]);
		String sign = sm2.sign(keys[2], ID, "交易数据");
		assertTrue(sm2.verify(keys[1], ID, "交易数据", sign));
		assertFalse(sm2.verify(keys[1], ID, "交易数据!", sign));
		assertFalse(sm2.verify(keys[1], "31", "交易数据", sign));
		assertFalse(sm2.verify(sm2.genKeys()[1], ID, "交易数据", sign));
		try {
			sm2.sign(keys[1], ID, "交易数据");
		} catch (Error e) {
			return;
		}
		fail("a public key signed");
	}
}
