/*
 * Loops forever, sleeping timeInterval ms and then asking the pool to check idle times; an
 * interrupt during sleep ends the thread quietly.
 */
package com.icbc.tc.communication.base;

/**
 * 检测连接池的连接是否过期的线程，每隔一段时间让连接池检查连接的空闲时间.
 * 
 */

public class CheckFreeTimeThread implements Runnable {

	private ConnectionPool pool;

	private int timeInterval;

	public CheckFreeTimeThread(int interval, ConnectionPool pool) {
		timeInterval = interval;
		this.pool = pool;
	}

	public void run() {
		try {
			while (true) {
				// 检查的间隔时间
				Thread.sleep(timeInterval);
				pool.checkFreeTime();
			}
		} catch (InterruptedException e) {
		}
	}
}
