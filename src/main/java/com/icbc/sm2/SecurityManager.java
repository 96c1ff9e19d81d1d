/*
 * Sets up one HSM connection pool in the constructor, attaches a single host and starts it in
 * initPool, and registers it with the HsmService singleton. Calls must go constructor, initPool,
 * then destroyPool: destroyPool throws an Error while the pool has no host list, and only initPool
 * sets one here.
 */
package com.icbc.sm2;

import com.icbc.tc.communication.base.HostInfo;
import com.icbc.tc.hsm.base.pool.HsmConnectionPool;
import com.icbc.tc.hsm.base.pool.HsmPoolConstant;
import com.icbc.tc.hsm.service.HsmService;

import java.util.ArrayList;
import java.util.List;

/**
 * 获得连接池
 * 
 */
public class SecurityManager {
	HsmConnectionPool conPool = new HsmConnectionPool();
	KeyStore ks;
	Sm2 sm2;

	public SecurityManager() {
		try {
			// setClassName throws a checked ClassNotFoundException, so it is wrapped in an Error
			// and the constructor declares nothing.
			conPool.setClassName("com.icbc.tc.hsm.base.HsmConnection");
		} catch (ClassNotFoundException e) {
			throw new Error(e);
		}
		// 10 * 60 * 1000 = 600000 ms, so the pool's periodic check runs every 10 minutes.
		conPool.setCheckInterval(10 * 60 * 1000);
		// 设置初始化的最小连接数，池内至少要有4个可用的连接
		conPool.setMinConnections(4);
		// 设置连接池内最大的连接数，最多能建100个连接
		conPool.setMaxConnections(100);
		// 设置连接的最大空闲时间，即连接如果空闲超过15分钟，则可以释放
		conPool.setmaxLifeCycleTime(15 * 60 * 1000);

		// 设置获取连接等待超时时间，即从连接池获取连接时，如果因为暂无可用连接，等待超过5秒，则本次获取连接失败
		conPool.setWaitTimeout(5 * 1000);

		conPool.setSockTimeout(5 * 1000);

		// 设置连接方式
		conPool.setConnectionType(HsmPoolConstant.SOCK_CONN_TYPE_NON_SHORT);
	}

	public void destroyPool() {
		if (conPool == null || conPool.getHostList() == null) {
			throw new Error(
					"security machine connection pool not init, destory failed!");
		}
		this.conPool.destroyPool();
	}

	public void initPool(String securityMachIp, int securityMachPort) {

		List<HostInfo> hostList = new ArrayList<HostInfo>();
		conPool.setHostList(hostList);
		HostInfo hostInfo = new HostInfo();
		hostInfo.setHostIp(securityMachIp);
		hostInfo.setPort(securityMachPort);
		hostList.add(hostInfo);
		// The host is added to the list before initPool runs, so the pool starts with exactly one
		// host.
		conPool.initPool();
		HsmService.getInstance().setPool(conPool);
	}

	public KeyStore getKs() {
		return ks;
	}

	public void setKs(KeyStore ks) {
		this.ks = ks;
	}

	public Sm2 getSm2() {
		return sm2;
	}

	public void setSm2(Sm2 sm2) {
		this.sm2 = sm2;
	}
}
