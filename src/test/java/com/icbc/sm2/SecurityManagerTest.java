/*
 * Tests the connection pool that a SecurityManager builds, mostly against the shared loopback
 * HsmStub. The pool field is the same object as sm.conPool, so a test sets options on it before
 * calling initPool. destroyPool runs after every test, including tests that have already destroyed
 * the pool.
 */
package com.icbc.sm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icbc.tc.communication.base.CheckMinConnThread;
import com.icbc.tc.communication.base.Connection;
import com.icbc.tc.communication.base.ConnectionPoolException;
import com.icbc.tc.communication.base.ConnectionTimeoutException;
import com.icbc.tc.hsm.base.HsmConnection;
import com.icbc.tc.hsm.base.pool.HsmConnectionPool;
import com.icbc.tc.hsm.base.pool.HsmPoolConstant;
import com.icbc.tc.hsm.service.HsmService;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

public class SecurityManagerTest {
	private SecurityManager sm = new SecurityManager();
	private HsmConnectionPool pool = sm.conPool;

	@After
	public void destroy() {
		sm.destroyPool();
	}

	@Test
	public void minimumConnectionsHandedOutAndReturned() throws Exception {
		sm.initPool("127.0.0.1", StubHsm.port());
		// Right after initPool the test expects four open connections.
		assertEquals(4, pool.getCurrentConnections());
		Connection conn = pool.getConnection();
		assertEquals(3, pool.getFreeCount());
		pool.releaseConnection(conn);
		assertEquals(4, pool.getFreeCount());
		assertEquals(0, pool.getUsedCount());
		sm.destroyPool();
		assertEquals(0, pool.getFreeCount());
		assertEquals(0, pool.getCurrentConnections());
	}

	@Test
	public void destroyClosesEveryConnectionPastAFailingClose() throws Exception {
		sm.initPool("127.0.0.1", StubHsm.port());
		for (int i = 0; i < 4; i++) {
			pool.getConnection();
		}
		// 未连接的连接关闭时抛出异常
		pool.addNew(new HsmConnection());
		// Teardown must empty the pool even though closing the unconnected extra connection
		// throws.
		sm.destroyPool();
		assertEquals(0, pool.getUsedCount());
		assertEquals(0, pool.getCurrentConnections());
	}

	@Test
	public void shortConnectionIsClosedOnRelease() throws Exception {
		// Set before initPool. A released short connection is closed, not kept, so four minus one
		// leaves three free and three in total.
		pool.setConnectionType(HsmPoolConstant.SOCK_CONN_TYPE_SHORT);
		sm.initPool("127.0.0.1", StubHsm.port());
		Connection conn = pool.getConnection();
		pool.releaseConnection(conn);
		assertFalse(conn.isConnectNormal());
		assertEquals(3, pool.getFreeCount());
		assertEquals(3, pool.getCurrentConnections());
	}

	@Test
	public void fullPoolWaitsForAReturnedConnection() throws Exception {
		// With the cap at four and all four taken, a fifth request has to wait. 250 rather than
		// 300 leaves room for timer slack.
		pool.setMaxConnections(4);
		pool.setWaitTimeout(300);
		sm.initPool("127.0.0.1", StubHsm.port());
		final Connection[] taken = new Connection[4];
		for (int i = 0; i < 4; i++) {
			taken[i] = pool.getConnection();
		}
		long begin = System.currentTimeMillis();
		try {
			pool.getConnection();
			fail();
		} catch (ConnectionPoolException e) {
			assertTrue(System.currentTimeMillis() - begin >= 250);
		}
		// Returns taken[0] 100 ms into the 300 ms wait of the call below, which should then get
		// that same object.
		new Thread(() -> {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			pool.releaseConnection(taken[0]);
		}).start();
		assertSame(taken[0], pool.getConnection());
	}

	@Test(expected = ConnectionTimeoutException.class)
	public void unreachableHsmTimesOut() throws Exception {
		// Binding port 0 and closing at once gives a port with nothing listening, so initPool
		// opens no connection.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		pool.setWaitTimeout(300);
		sm.initPool("127.0.0.1", closed.getLocalPort());
		assertEquals(0, pool.getCurrentConnections());
		HsmService.getInstance().CryptoRequest(new byte[1]);
	}

	@Test
	public void idleConnectionsAgeOutAndAreRefilled() throws Exception {
		// The shortest lifetime lets the three free connections expire during the sleep. Only the
		// one in use survives checkFreeTime.
		pool.setmaxLifeCycleTime(HsmPoolConstant.MIN_LIFECYCLE_TIME);
		sm.initPool("127.0.0.1", StubHsm.port());
		Connection inUse = pool.getConnection();
		Thread.sleep(HsmPoolConstant.MIN_LIFECYCLE_TIME + 100);
		pool.checkFreeTime();
		assertEquals(0, pool.getFreeCount());
		assertEquals(1, pool.getCurrentConnections());

		Thread refill = new Thread(new CheckMinConnThread(10, pool));
		refill.start();
		// Polls every 50 ms, for about five seconds at most, until the pool stops reporting a
		// shortfall. The pool should then hold three free connections plus the one in use.
		for (int i = 0; i < 100 && pool.isPoolLack(); i++) {
			Thread.sleep(50);
		}
		refill.interrupt();
		assertEquals(3, pool.getFreeCount());
		pool.releaseConnection(inUse);
		assertEquals(4, pool.getFreeCount());
	}
}
