/*
 * Sends raw requests through the HsmService singleton to the rule's HsmStub, using a key-pair
 * request whose 32-character header each reply echoes. The tests cover hex and byte requests,
 * connection reuse, dropping a dead connection, and a network failure on every retry.
 */
package com.icbc.tc.hsm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.icbc.sm2.SecurityManager;
import com.icbc.sm2.StubHsm;
import com.icbc.tc.communication.base.Connection;
import com.icbc.tc.hsm.base.pool.HsmConnectionPool;
import com.icbc.tc.utils.GF;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;

public class HsmServiceTest {
	@Rule
	public StubHsm hsm = new StubHsm();

	private static final String HEADLINE = "GGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGG";
	private static final String KPG = GF.C2XS(HEADLINE + "SM2_KPG2", "");

	private final HsmService hs = HsmService.getInstance();

	@Test
	public void hexRequestGetsHexReply() throws Exception {
		String reply = hs.CryptoRequest(KPG);
		// As the HsmStub builds the reply, 32 echoed header bytes, 32 filler bytes and a 4-byte
		// return code make 68. The 152- and 216-character key tokens follow, and every byte is
		// doubled as hex.
		assertEquals(2 * (68 + 152 + 216), reply.length());
		assertEquals(KPG.substring(0, 64), reply.substring(0, 64));
		// Hex characters 128 to 136 are bytes 64 to 68, the return code.
		assertEquals("0000", GF.X2CS(reply.substring(128, 136), ""));
	}

	@Test
	public void batchRequestLeavesEveryConnectionInStep() throws Exception {
		hs.batchCryptoRequest(0);
		for (int i = 0; i < hs.getPool().getCurrentConnections(); i++) {
			byte[] reply = hs.CryptoRequest(GF.X2CB(KPG));
			assertEquals(HEADLINE + "0000", new String(reply, 0, 32) + new String(reply, 64, 4));
		}
	}

	@Test
	public void deadConnectionIsDroppedAndTheRequestRetried() throws Exception {
		HsmConnectionPool pool = hs.getPool();
		Connection[] conns = new Connection[4];
		for (int i = 0; i < conns.length; i++) {
			conns[i] = pool.getConnection();
		}
		conns[0].close();
		try {
			conns[0].send(new byte[2]);
			fail("no IOException");
		} catch (IOException e) {
			assertFalse(conns[0].isConnectNormal());
		}
		for (Connection conn : conns) {
			pool.releaseConnection(conn);
		}
		assertEquals("0000", GF.X2CS(hs.CryptoRequest(KPG).substring(128, 136), ""));
		// The closed connection is expected to be gone, leaving three of the four.
		assertEquals(3, pool.getCurrentConnections());
	}

	@Test
	public void networkFailureOnEveryRetryIsThrown() throws Exception {
		final ServerSocket hangsUp = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// Accepts and closes every connection at once, so each send fails. Closing the socket in
		// finally ends this loop through accept's IOException.
		new Thread(() -> {
			try {
				while (true) {
					hangsUp.accept().close();
				}
			} catch (IOException e) {
			}
		}).start();
		SecurityManager sm = new SecurityManager();
		sm.initPool("127.0.0.1", hangsUp.getLocalPort());
		try {
			hs.CryptoRequest(GF.X2CB(KPG));
			fail("no IOException");
		} catch (IOException e) {
		} finally {
			sm.destroyPool();
			hangsUp.close();
		}
	}
}
