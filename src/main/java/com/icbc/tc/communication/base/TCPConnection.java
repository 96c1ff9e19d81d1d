package com.icbc.tc.communication.base;

public abstract class TCPConnection implements Connection {
	/**
	 * 连接状态正常
	 */
	public static final int NORMAL_STATE = 1;

	/**
	 * 连接状态异常
	 */
	public static final int ABNORMAL_STATE = 0;

	/**
	 * 连接读超时
	 */
	protected int timeout = 10000;

	/**
	 * 主机IP
	 */
	protected String hostIp;

	/**
	 * 加密机端口号
	 */
	protected int port;

	/**
	 * 优先级
	 */
	protected int priority;

	/**
	 * 连接状态
	 */
	protected int connectState = ABNORMAL_STATE;

	/**
	 * 连接创建的时间
	 */
	protected Long createTime;

	public TCPConnection() {
		// Creation time is fixed at construction and is what the idle and lifetime checks compare
		// against.
		createTime = System.currentTimeMillis();
	}

	/**
	 * 构造函数
	 * 
	 * @param ip 加密机IP
	 * @param port 加密机端口
	 * @param pri 优先级
	 */
	public TCPConnection(String ip, int port, int pri) {
		this.hostIp = ip;
		this.port = port;
		this.priority = pri;
		this.createTime = System.currentTimeMillis();
	}

	/**
	 * (设置状态) 描述.
	 * 
	 * @param stat 设置状态
	 */
	public void setConnectState(int stat) {
		connectState = stat;
	}

	/**
	 * 设置连接状态为正常
	 */
	public void setConnectNormal() {
		this.connectState = NORMAL_STATE;
	}

	/**
	 * 设置连接状态为异常
	 */
	public void setConnectAbnormal() {
		this.connectState = ABNORMAL_STATE;
	}

	/**
	 * 获取连接状态
	 * 
	 * @return
	 */
	public int getConnectState() {
		return connectState;
	}

	/**
	 * 判断连接正常
	 * 
	 * @return boolean true 正常 false 异常
	 */
	public boolean isConnectNormal() {
		return connectState == NORMAL_STATE;
	}

	/**
	 * 设置IP
	 * 
	 * @param hostip 设置IP
	 */
	public void setHostIp(String hostip) {
		this.hostIp = hostip;
	}

	/**
	 * 获取HostIp
	 * 
	 * @return 获取HostIp
	 */
	public String getHostIp() {
		return hostIp;
	}

	/**
	 * 设置端口号
	 * 
	 * @param port 描述
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * 获取端口号
	 * 
	 * @return 描述
	 */
	public int getPort() {
		return port;
	}

	/**
	 * 获取读取超时时间
	 * 
	 * @return 表示获取读取超时
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * 设置读取超时时间
	 * 
	 * @param timeout 设置读取超时时间
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * 获取该连接创建的时间
	 * 
	 * @return 描述
	 */
	public long getCreateTime() {
		return this.createTime;
	}

	/**
	 * 获取IP地址
	 * 
	 * @return HostInfo 类实例
	 */
	public HostInfo getHostInfo() {
		// Returns a fresh copy each call, so changing it does not affect this connection.
		HostInfo hostinfo = new HostInfo();
		hostinfo.setHostIp(hostIp);
		hostinfo.setPort(port);
		hostinfo.setPriority(priority);
		return hostinfo;
	}
}
