/*
 * Runs GenSmKeys.main against the shared HsmStub, passing its loopback address in the
 * sm.machine.ip and sm.machine.port system properties, then reads the written key files back
 * through KeyStore. cleanUp clears both properties and deletes the two files from the working
 * directory, so nothing carries over between tests.
 */
package com.icbc.sm2;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.After;
import org.junit.Test;

public class GenSmKeysTest {

	@After
	public void cleanUp() {
		System.clearProperty("sm.machine.ip");
		System.clearProperty("sm.machine.port");
		new File("yourname_sm.pub").delete();
		new File("yourname_sm.pri").delete();
	}

	@Test
	public void savesAKeyPairFromTheHsm() throws Exception {
		System.setProperty("sm.machine.ip", "127.0.0.1");
		System.setProperty("sm.machine.port", String.valueOf(StubHsm.port()));
		GenSmKeys.main(new String[0]);
		KeyStore ks = new KeyStore();
		assertEquals(152, ks.readKey("yourname_sm.pub").length());
		assertEquals(216, ks.readKey("yourname_sm.pri").length());
	}

	@Test
	public void needsTheHsmAddress() throws Exception {
		System.setProperty("sm.machine.port", "1");
		try {
			GenSmKeys.main(new String[0]);
		} catch (Error e) {
			assertEquals("you should set -Dsm.machine.ip first!", e.getMessage());
			return;
		}
		throw new AssertionError("no Error");
	}

	@Test
	public void keyStoreReadsASavedKeyAsOneLine() throws Exception {
		KeyStore ks = new KeyStore();
		ks.savePubKey("AB\r\nCD\n");
		// Line breaks, whether CR LF or LF alone, are expected to be gone when the key is read
		// back.
		assertEquals("ABCD", ks.readKey("yourname_sm.pub"));
	}
}
