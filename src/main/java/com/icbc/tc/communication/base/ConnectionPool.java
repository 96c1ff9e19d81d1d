package com.icbc.tc.communication.base;

/**
 * 连接池接口
 * 
 */
public interface ConnectionPool {
	/**
	 * (执行检查空闲时间) 执行检查空闲时间.
	 * 
	 */
	public void checkFreeTime();

	/**
	 * (当连接池连接总数小于设置的最小连接数时,为TRUE) 当连接池连接总数小于设置的最小连接数时,为TRUE，需要开始填充连接.
	 * 
	 * @return 描述
	 */
	public boolean isPoolLack();

	/**
	 * (创建新连接) 创建新连接.
	 * 
	 * @return 描述
	 */
	public Connection createNew();

	/**
	 * (将创建成功的连接加入连接池) 将创建成功的连接加入连接池.
	 * 
	 * @param connection connection
	 * @throws Exception 异常
	 */
	public void addNew(Connection connection) throws ConnectionPoolException;

	/**
	 * (获取连接池最小连接数) 获取连接池最小连接数.
	 * 
	 * @return 描述
	 */
	public int getMinConnections();

	/**
	 * (获取连接池当前连接池中连接总数) 获取连接池当前连接池中连接总数.
	 * 
	 * @return 描述
	 */
	public int getCurrentConnections();

	/**
	 * (获取连接池获取连接超时时间) 获取连接等待超时时间.
	 * 
	 * @return 描述
	 */
	public int getWaitTimeout();

	/**
	 * (获取连接池socket读取超时时间) 获取通信加密机超时时间.
	 * 
	 * @return 描述
	 */
	public int getSockTimeout();

	/**
	 * (获取连接) 获取连接.
	 * 
	 * @return 描述
	 * @throws Exception 异常
	 */
	public Connection getConnection() throws ConnectionTimeoutException, ConnectionPoolException, InterruptedException;

	/**
	 * (释放连接) 释放该连接，将其设置为空闲状态.
	 * 
	 * @param connection 描述
	 */
	public void releaseConnection(Connection connection);

	/**
	 * (销毁该连接池) 销毁连接池，主要是销毁池中的连接
	 * 
	 */
	public void destroyPool();

	/**
	 * (连接池初始化) 连接池初始化.
	 * 
	 */
	public void initPool();

	/**
	 * (连接池创建连接) 连接池创建连接.
	 * 
	 */
	public void initPoolConn();

	/**
	 * (开启检查连接池连接的过期的死时间以及判断线程) 开启检查连接池连接的过期的死时间以及判断线程.
	 * 
	 */
	public void initPoolDeamon();
}
