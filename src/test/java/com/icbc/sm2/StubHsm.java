/*
 * Starts one HsmStub on a free loopback port for the whole JVM, lazily and under a lock so that
 * concurrent first calls start only one. Each rule instance owns its own SecurityManager.
 */
package com.icbc.sm2;

import hsmstub.HsmStub;

import java.io.IOException;

import org.junit.rules.ExternalResource;

/**
 * 测试用：启动HSM替身（整个测试过程共用一个），每个测试前初始化连接池，测试后销毁
 */
public class StubHsm extends ExternalResource {
	private static HsmStub stub;

	SecurityManager sm = new SecurityManager();

	static synchronized int port() throws IOException {
		if (stub == null) {
			stub = HsmStub.start();
		}
		return stub.getPort();
	}

	@Override
	protected void before() throws IOException {
		sm.initPool("127.0.0.1", port());
	}

	@Override
	protected void after() {
		sm.destroyPool();
	}
}
