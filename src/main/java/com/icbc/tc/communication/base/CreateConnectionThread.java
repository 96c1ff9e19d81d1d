package com.icbc.tc.communication.base;

/**
 * (在连接池没有多余连接可以获取时，在指定的时间内创建连接并将其从连接池取出。跟连接池填充连接的线程没有关系，等同于在连接池中创建了连接。是一个线程) 在连接池没有多余连接可以获取时，
 * 在指定的时间内创建连接并将其从连接池取出。跟连接池填充连接的线程没有关系，等同于在连接池中创建了连接。是一个线程.
 * 
 */
public class CreateConnectionThread extends Thread {
	/**
	 * 创建后的新的连接
	 */
	volatile Connection conn = null;

	/**
	 * 连接池
	 */
	ConnectionPool pool = null;

	/**
	 * 每个实例知晓连接池
	 * 
	 * @param pool 描述
	 */
	public CreateConnectionThread(ConnectionPool pool) {
		this.pool = pool;
	}

	/**
	 * (创建连接线程) 创建连接线程.
	 * 
	 * @param timeout 描述
	 * @param pool 描述
	 * @return 描述
	 */
	public static Connection createConnection(int timeout, ConnectionPool pool) {
		// 新建一个线程
		CreateConnectionThread t = new CreateConnectionThread(pool);
		// 启动线程，让其进入run方法体内
		t.start();
		// The caller waits at most timeout ms; after that the creator is interrupted, and a null
		// return means no connection was made in time. A connection made after that is closed.
		try {
			// 最多等待timeout毫秒
			t.join(timeout);
			// 表示不管创建连接的线程是否结束，都要结束创建连接的方法
			synchronized (t) {
				t.interrupt();
			}
		} catch (InterruptedException e) {
		}
		return t.getConnection();
	}

	/**
	 * (连接池创建连接线程) 连接池创建连接线程.
	 * 
	 * @return 描述
	 */
	public Connection getConnection() {
		return conn;
	}

	/**
	 * 创建线程
	 */
	public void run() {
		try {
			// Retries once per second until a connection is made or the thread is interrupted.
			while (!isInterrupted() && conn == null) {
				Connection c = pool.createNew();
				synchronized (this) {
					// 调用方已不再等待，则关闭迟到的连接
					if (c != null && isInterrupted()) {
						try {
							c.close();
						} catch (Exception e) {
						}
						c = null;
					}
					conn = c;
				}
				if (conn != null) {
					conn.setTimeout(pool.getSockTimeout());
				}
				// Sleeps even after success, so an interrupt here still leaves conn set.
				sleep(1000);
			}
		} catch (InterruptedException e) {
		}
	}
}
