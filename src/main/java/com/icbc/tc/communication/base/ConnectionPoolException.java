/*
 * Checked exception for connection pool failures, such as addNew rejecting a connection; the
 * message is optional.
 */
package com.icbc.tc.communication.base;

/**
 * 加密机连接池异常
 * 
 */
public class ConnectionPoolException extends Exception {
	/**
	 * 序列号
	 */
	private static final long serialVersionUID = -5903319061891497470L;

	public ConnectionPoolException(){
		super();
	}
	
	/**
	 * 异常构造函数
	 * 
	 * @param msg 填写异常信息
	 */
	public ConnectionPoolException(String msg) {
		super(msg);
	}
}
