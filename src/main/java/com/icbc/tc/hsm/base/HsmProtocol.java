package com.icbc.tc.hsm.base;

import com.icbc.tc.utils.GF;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * <p>Title: 加密通讯协议</p>
 */
public class HsmProtocol {

    /**
     * 默认的通信超时时间
     */
    private int commTimeout_ = 10000;
    /**
     * 连接的SOCKET
     */
    private Socket hsmSock = null;
    /**
     * 主机输出流
     */
    private DataOutputStream out;
    /**
     * 主机输入流
     */
    private DataInputStream in;
    /**
     * 连接主机的主机IP
     */
    private String hostIp = null;
    /**
     * 连接主机的端口
     */
    private int hostPort;
    
    /**
     * 构造方法中创建通信协议，提供IP和端口，通信超时自动设置
     */
    public HsmProtocol(String ip, int port) {
    	hostIp = ip;
    	hostPort = port;
    }

    /**
     * 和主机建立连接
     * @throws UnknownHostException 
     * @throws IOException 
     */
	public void connect() throws UnknownHostException, IOException{
		// Buffers are fixed at 8192 bytes, and the read timeout takes whatever commTimeout_ holds
		// at this moment.
		hsmSock = new Socket(hostIp, hostPort);
		hsmSock.setSendBufferSize(8192);
		hsmSock.setReceiveBufferSize(8192);
		hsmSock.setSoTimeout(commTimeout_);
		// 获取输出流对象
		out = new DataOutputStream(
				new BufferedOutputStream(hsmSock.getOutputStream()));
		// 获取输入流对象
		in = new DataInputStream(hsmSock.getInputStream());
	}

	/**
     * 关闭连接
     *
     * @throws java.io.IOException
     */
	public void close() throws IOException {
		if (hsmSock != null) {
			hsmSock.close();
			hsmSock = null;
		}
	}

	@Override
	protected void finalize() throws IOException {
		close();
	}

    /**
     * 发送报文
     *
     * @param reqMsg String，得到的16进制的报文
     * @throws java.io.IOException
     */
	public void write(String reqMsg) throws IOException {
		// Re-applies the timeout before each hex write, so a setCommTimeout made after connect()
		// takes effect here.
		hsmSock.setSoTimeout(this.commTimeout_);
		// The request arrives as a hex string and is sent as raw bytes, so "0A1B" goes out as
		// two bytes. Write failures are passed on, so the caller marks the connection abnormal.
		byte[] decodeHexString = GF.X2CB(reqMsg);
		out.write(decodeHexString);
		out.flush();
	}

    public void write(byte[] reqMsg) throws IOException {
        out.write(reqMsg);
        out.flush();
    }

    /**
     * 接收报文
     *
     * @return 加密机回应返回字符串<br>返回前2字节应答担文长度，后面 是应答担文
     * @throws java.io.IOException
     */
    public String readString() throws IOException {
        int respLen;
        byte[] respData;
        // Frames start with an unsigned 2-byte big-endian length, as the requests are sent.
        respLen = in.readUnsignedShort();
        respData = new byte[respLen];
		// Blocks until the full declared length arrives, or throws SocketTimeoutException once the
		// socket timeout expires.
		in.readFully(respData);
		// The reply is returned hex-encoded, so a 3-byte body becomes a 6-character string.
		return GF.C2XS(respData);
	}

    public byte[] readBytes() throws IOException {
		int respLen;
		byte[] respData;
		respLen = in.readUnsignedShort();
		respData = new byte[respLen];
		in.readFully(respData);
		return respData;
	}

    /**
     * 获取通信超时时间
     */
    public int getCommTimeout() {
		return commTimeout_;
	}
    
    public void setCommTimeout(int commTimeout) {
		commTimeout_ = commTimeout;
	}
    
    /**
     * 获得加密机SOCKET连接
     */
    public Socket gethsmSock() {
        return hsmSock;
    }

    public String getHostIp() {
        return hostIp;
    }

    public void setHostIp(String hostIp) {
        this.hostIp = hostIp;
    }

    public int getHostPort() {
        return hostPort;
    }

    public void setHostPort(int hostPort) {
        this.hostPort = hostPort;
    }
    
}
