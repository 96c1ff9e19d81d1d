package com.icbc.tc.communication.base;

/**
 * 连接池中的信息,包含IP地址和端口号.
 * 
 */
public class HostInfo {
	/**
	 * hostIp
	 */
	protected String hostIp;

	/**
	 * 端口号
	 */
	protected int port;

	/**
	 * 优先级
	 */
	protected int priority = 1;

	/**
	 * 设置IP地址和端口号
	 * 
	 * @param host 格式127.0.0.1:400
	 */
	public void setHost(String host) {
		// 一个正则表达式
		String[] ip_port = host.split(":");
		// Input without a colon throws ArrayIndexOutOfBoundsException; a non-numeric port throws
		// NumberFormatException.
		hostIp = ip_port[0];
		port = Integer.parseInt(ip_port[1]);
	}

	/**
	 * (获取主机ip) 描述.
	 * 
	 * @return 获取主机ip
	 */
	public String getHostIp() {
		return hostIp;
	}

	/**
	 * (设置主机ip) 描述.
	 * 
	 * @param ip 设置主机ip
	 */
	public void setHostIp(String ip) {
		hostIp = ip;
	}

	/**
	 * (获取端口号) 描述.
	 * 
	 * @return 描述
	 */
	public int getPort() {
		return port;
	}

	/**
	 * (设置端口号) 描述.
	 * 
	 * @param port 描述
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * (获取优先级) 描述.
	 * 
	 * @return 描述
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * (设置优先级) 描述.
	 * 
	 * @param pri 描述
	 */
	public void setPriority(int pri) {
		priority = pri;
	}

	/**
	 * 判断两个HostInfo类实例是否相等
	 * @param hostInfo 描述
	 * @return 描述 boolean
	 */
	public boolean equals(Object hostInfo) {
		// Equal only when ip, port and priority all match; a null hostIp throws
		// NullPointerException. hashCode is not overridden, so hash-based collections will not
		// match equal hosts.
		boolean returnValue = true;
		if (hostInfo instanceof HostInfo) {
			HostInfo host = (HostInfo) hostInfo;
			if (!hostIp.equals(host.getHostIp())) {
				returnValue = false;
			} else if (port != host.getPort()) {
				returnValue = false;
			} else if (priority != host.getPriority()) {
				returnValue = false;
			}
		} else {
			returnValue = false;
		}
		return returnValue;
	}

	/**
	 * (重写toString方法) 描述.
	 * 
	 * @return java.lang.String
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		// 加载成功！
		buf.append("加载成功！ hostIp=");
		buf.append(hostIp);
		buf.append(" port=");
		buf.append(port);
		// No space before "priority", so output reads like "port=400priority=1".
		buf.append("priority=");
		buf.append(priority);
		return buf.toString();
	}
}
