/*
 * Every timeInterval ms, tops the pool up one connection at a time while isPoolLack() is true; an
 * interrupt during sleep ends the thread.
 */
package com.icbc.tc.communication.base;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 维持连接池的最小连接数：当连接池连接总数小于设置的最小连接数时补充连接
 * 
 */

public class CheckMinConnThread implements Runnable {
	private static Logger signLog = LoggerFactory.getLogger(CheckMinConnThread.class);

	private ConnectionPool pool;

	private int timeInterval;

	public CheckMinConnThread(int interval, ConnectionPool pool) {
		timeInterval = interval;
		this.pool = pool;
	}

	@Override
	public void run() {
		while (true) {

			// 检查的间隔时间
			try {
				Thread.sleep(timeInterval);
			} catch (InterruptedException e1) {
				return;
			}

			while (pool.isPoolLack()) {
				Connection conn = pool.createNew();
				try {
					if (conn != null) {
						pool.addNew(conn);
						signLog.info("通过最小连接数检查线程补充连接到连接池，最新连接数:" + pool.getCurrentConnections());
					} else {
						// A null connection ends this round, so the loop does not spin and the
						// next attempt waits a full interval.
						break;
					}
				} catch (Exception e) {
					// 连接池不接受该连接，关闭它
					signLog.error("补充连接到连接池失败", e);
					try {
						conn.close();
					} catch (Exception e2) {
					}
					// A rejected add also ends the round, to avoid retrying at once.
					break;
				}
			}
		}
	}
}
