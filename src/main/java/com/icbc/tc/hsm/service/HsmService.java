/*
 * Wraps the HSM connection pool in a lazily created singleton that every API class reaches through
 * getInstance. setPool must be called before any request, since HsmPool starts null. Each request
 * gets a two-byte length prefix and is sent and answered over a pooled connection, which is
 * released on every path. Network failures mark the connection abnormal and are retried.
 */
package com.icbc.tc.hsm.service;

import com.icbc.tc.communication.base.TCPConnection;
import com.icbc.tc.hsm.base.pool.HsmConnectionPool;
import com.icbc.tc.utils.GF;

import java.io.IOException;
import java.net.SocketTimeoutException;

/** 加密机服务类
 * 
 *
 */
public class HsmService {

	/**
	 * Shared by every caller of the singleton and replaced whenever setPool is called.
	 */
	private HsmConnectionPool HsmPool;
	
	private static HsmService instance;

	private HsmService() {
	}

	/**
	 * 获取HsmService单例
	 * @return HsmService单例
	 */
	public static synchronized HsmService getInstance() {
		// The method is synchronized, so concurrent first calls create only one instance.
		if (instance == null) {
			instance = new HsmService();
		}
		return instance;
	}
	
	/**
	 * 设置HsmConnectPool
	 * @param pool HsmConnectPool
	 */
	public void setPool(HsmConnectionPool pool){
		this.HsmPool = pool;
	}
	
	public HsmConnectionPool getPool() {
		return HsmPool;
	}
	
	/**
	 * HSM通信的CryptoRequest，原始封装方法
	 * @param pocket String，报文
	 * @return 以 String 类型返回的结果报文
	 * @throws Exception
	 */
	public String CryptoRequest(String pocket) throws Exception {
		
		// Converts the argument with X2CB, runs the byte overload, and converts the reply back
		// with C2XS.
		byte[] decodedHexString = GF.X2CB(pocket);
		
		byte[] retByte = CryptoRequest(decodedHexString);
		String hexString = GF.C2XS(retByte);
		return hexString;
		
	}

	/**
	 * HSM通信的CryptoRequest，最底层封装方法
	 * @param pocket byte[]的报文请求
	 * @return byte[]的返回报文
	 * @throws Exception
	 */
	public byte[] CryptoRequest(byte[] pocket) throws Exception {
		
		TCPConnection conn = null;
		
		byte[] sendbytes = null;
		
		byte[] rtn = null;
		
		int sendlength = pocket.length;
		
		sendbytes = new byte[sendlength + 2];
		
		// Two-byte big-endian length prefix holding the low 16 bits of the length, e.g. 300 bytes
		// gives 0x01 0x2C.
		byte b0 = (byte) ((sendlength >>> 8) & 0xFF);
		
		byte b1 = (byte) ((sendlength >>> 0) & 0xFF);
		
		byte[] lenBytes = { b0, b1 };
		
		System.arraycopy(lenBytes, 0, sendbytes, 0, 2);
		
		System.arraycopy(pocket, 0, sendbytes, 2, sendlength);
		
	/*
		控制异常情况重试 IOExceptionFlag 控制是否异常 retryCnt 控制重试次数
	*/
		boolean IOExceptionFlag = false;

		int retryCnt = 0;
		
		// Up to five attempts: a network failure with retryCnt below 4 loops again, and the fifth
		// failure (retryCnt 4) is rethrown. Success leaves the flag false and ends the loop.
		do {

			IOExceptionFlag = false;

			conn = null;

			try {

				conn = (TCPConnection) HsmPool.getConnection();
				
				conn.send(sendbytes);
				
				rtn = conn.recvBytes();
				
			} catch (Exception e) {
/**
 * @expt 捕获SocketTimeoutException、IOException两个异常，均为网络问题
 * @control 标记该连接为"异常"并重试，重试次数用尽则抛出最后一次的异常
 * @throw 除了	SocketTimeoutException、IOException以外的其余异常原样抛出
 */
				if (e instanceof SocketTimeoutException) {
					if (conn != null)
						conn.setConnectAbnormal();
					IOExceptionFlag = true;
				} else if (e instanceof IOException) {
					if (conn != null)
						conn.setConnectAbnormal();
					IOExceptionFlag = true;
				} else {
					// Any other exception propagates at once, including the NullPointerException
					// raised when no pool was set.
					throw e;
				}
				if (retryCnt >= 4) {
					throw e;
				}
				
			} finally {
				
				// Released on success and failure alike, so each retry asks the pool again.
				if (conn != null)
					HsmPool.releaseConnection(conn);
			}
		} while (IOExceptionFlag && retryCnt++ < 4);

		return rtn;
	}
	
	/**
	 * 取得连接后等待t毫秒（最多100000），再发送HSM_QTN报文
	 * @param t 发送前的等待时间（毫秒）
	 * @throws Exception
	 */
	public void batchCryptoRequest(int t) throws Exception {
		
		TCPConnection conn = null;
		
		// Waits are capped at 100000 ms.
		if(t>100000)		t=100000;
		
		String sendData = "00000000000000000000000000000000" + "HSM_QTN";
		
		byte[] sendbytes = null;
		
		int sendlength = sendData.length();
		
		sendbytes = new byte[sendlength + 2];
		
		byte b0 = (byte) ((sendlength >>> 8) & 0xFF);
		
		byte b1 = (byte) ((sendlength >>> 0) & 0xFF);
		
		byte[] lenBytes = { b0, b1 };
		
		System.arraycopy(lenBytes, 0, sendbytes, 0, 2);
		
		System.arraycopy(sendData.getBytes(), 0, sendbytes, 2, sendlength);
		
		try {

				conn = (TCPConnection) HsmPool.getConnection();
				
				// The connection stays checked out during the sleep, and no reply is read after
				// sending.
				Thread.sleep(t);
				
				conn.send(sendbytes);
				
			} catch (Exception e) {
/**
 * @expt 捕获IOException时标记该连接为"异常"
 * @throw 所有异常原样抛出
 */
				if (e instanceof IOException && conn != null) {
					conn.setConnectAbnormal();
				}
				// Every exception is rethrown; an IOException also marks the connection abnormal.
				throw e;
				
			} finally {
				
				if (conn != null)
					HsmPool.releaseConnection(conn);
			}

	}
}
