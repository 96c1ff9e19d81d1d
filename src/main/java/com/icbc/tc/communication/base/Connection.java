package com.icbc.tc.communication.base;

/**
 * 连接对象接口
 * 
 */
public interface Connection {
	/**
	 * 获取IP
	 * 
	 * @return
	 */
	public String getHostIp();

	/**
	 * Connections record host and port so the pool can rebuild HostInfo from them.
	 */
	public void setHostIp(String ip);

	/**
	 * 获取端口号
	 * 
	 * @return
	 */
	public int getPort();

	public void setPort(int port);


	/**
	 * 设置读取超时
	 * 
	 */
	public void setTimeout(int timeout);

	/**
	 * 关闭连接
	 * 
	 * @throws Exception 异常
	 */
	public void close() throws Exception;

	/**
	 * 连接
	 * 
	 * @throws Exception 异常
	 */
	public void connect() throws Exception;

	/**
	 * 判断连接状态是否正常
	 * 
	 * @return boolean true 正常 false 异常
	 */
	public boolean isConnectNormal();

	/**
	 * 设置连接状态为异常
	 */
	public void setConnectAbnormal();

	/**
	 * 发送消息到加密机
	 * 
	 * @param logString 发送的数据
	 * @throws Exception 异常
	 */
	public void send(String logString) throws Exception;

	/**
	 * 发送消息到加密机
	 * 
	 * @param logByte byte类型加密指令
	 * @throws Exception 异常
	 */
	public void send(byte[] logByte) throws Exception;

	/**
	 * 从加密机通信信道接收数据,并做解密.
	 * 
	 * @return 解密后的明文.字符串格式.
	 * @throws Exception 异常
	 */
	public String recvString() throws Exception;

	/**
	 * 从加密机通信信道接收数据.字节格式
	 * 
	 * @return 解密后的明文.字节格式.
	 * @throws Exception 异常
	 */
	public byte[] recvBytes() throws Exception;

	/**
	 * 获取该连接创建的时间
	 * 
	 * @return
	 */
	public long getCreateTime();

	/**
	 * 获取HostIP
	 * 
	 * @return 描述 HostInfo 类实例
	 */
	public HostInfo getHostInfo();
}
