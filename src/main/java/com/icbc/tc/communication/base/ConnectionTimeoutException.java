/*
 * Checked exception that getConnection declares for running out of time while waiting for a
 * connection.
 */
package com.icbc.tc.communication.base;

/**
 * 加密机连接池中连接等待超时异常.
 * 
 */
public class ConnectionTimeoutException extends Exception {
	/**
	 * hsm超时异常序列号
	 */
	private static final long serialVersionUID = -1702750288948609437L;

	public ConnectionTimeoutException(){
		super();
	}
	public ConnectionTimeoutException(String msg) {
		super(msg);
	}
}
