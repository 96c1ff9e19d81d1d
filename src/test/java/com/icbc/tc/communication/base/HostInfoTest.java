/*
 * Checks that setHost splits "ip:port" text, and that hosts built either way compare equal until
 * one host's priority changes.
 */
package com.icbc.tc.communication.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class HostInfoTest {

	@Test
	public void setHostParsesIpAndPort() {
		HostInfo host = new HostInfo();
		host.setHost("127.0.0.1:400");
		assertEquals("127.0.0.1", host.getHostIp());
		assertEquals(400, host.getPort());

		HostInfo same = new HostInfo();
		same.setHostIp("127.0.0.1");
		same.setPort(400);
		assertEquals(host, same);
		same.setPriority(2);
		assertFalse(host.equals(same));
	}
}
