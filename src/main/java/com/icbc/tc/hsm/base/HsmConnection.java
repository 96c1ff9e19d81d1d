/*
 * Wraps an HsmProtocol socket session in the TCPConnection interface. connect builds the protocol
 * from the inherited host, port and timeout, opens it, and marks the connection normal. Each send
 * or receive delegates to the protocol. An IOException marks the connection abnormal and is
 * rethrown, and the pool reads that state when the connection comes back.
 */
package com.icbc.tc.hsm.base;

import com.icbc.tc.communication.base.TCPConnection;

import java.io.IOException;

/**
 * <p>Title: 加密连接</p>
 */
public class HsmConnection extends TCPConnection {

	private HsmProtocol hsmProtocol = null;

	@Override
	public void close() throws IOException {
		// hsmProtocol is created only in connect, so close has to follow a connect.
		hsmProtocol.close();
	}

	@Override
	public void connect() throws Exception {
		// 直接通过Java的Socket技术连接加密机
		hsmProtocol = new HsmProtocol(hostIp, port);
		hsmProtocol.setCommTimeout(timeout);
		hsmProtocol.connect();
		setConnectNormal();
	}

	@Override
	public String recvString() throws Exception {
		// 通过Java的Socket技术通信
		String msg = null;
		try {
			msg = hsmProtocol.readString();
		} catch (java.io.IOException e) {
			// Only IOException changes the state. Other exceptions pass through and leave the
			// connection marked normal.
			setConnectAbnormal();
			throw e;
		}
		return msg;
	}


	@Override
	public byte[] recvBytes() throws Exception {
		// 通过Java的Socket技术通信
		byte[] msg = null;
		try {
			msg = hsmProtocol.readBytes();
		} catch (java.io.IOException e) {
			setConnectAbnormal();
			throw e;
		}
		return msg;
	}

	@Override
	public void send(String msg) throws Exception {
		// 通过Java的Socket技术通信
		try {
			hsmProtocol.write(msg);
		} catch (java.io.IOException e) {
			setConnectAbnormal();
			throw e;
		}
	}

	@Override
	public void send(byte[] msg) throws Exception {
		// 通过Java的Socket技术通信
		try {
			hsmProtocol.setCommTimeout(timeout);
			hsmProtocol.write(msg);
		} catch (java.io.IOException e) {
			setConnectAbnormal();
			throw e;
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("HsmConnection[").append(hostIp).append(",");
		sb.append(port).append("],STATE:").append(getConnectState());
		return sb.toString();
	}
}
