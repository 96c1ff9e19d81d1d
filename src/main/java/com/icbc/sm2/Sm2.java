/*
 * Runs SM2 signing, verification and key-pair generation through HsmSM4APIs, encoding data as
 * UTF-8; return code 0000 means success.
 */
package com.icbc.sm2;

import com.icbc.tc.hsm.service.HsmSM4APIs;
import com.icbc.tc.utils.GF;

import java.io.UnsupportedEncodingException;

/**
 * sm2加签验签
 * 
 *
 */
public class Sm2 {
	private HsmSM4APIs sm4 = new HsmSM4APIs();

	public static final String ENCODING = "UTF-8";

	public String sign(String priKey, String id, String data)
			throws UnsupportedEncodingException {
		String[] result = sm4.SM2sign(priKey, GF.X2CB(id),
				data.getBytes(ENCODING));
		// 0:返回码/1:签名长度/2:签名，返回码不是0000则签名失败
		if (!"0000".equals(result[0])) {
			throw new Error("sm2 sign failed, return code: " + result[0]);
		}
		return result[2];
	}

	public boolean verify(String pubKey, String id, String data, String sign)
			throws UnsupportedEncodingException {
		String[] result = sm4.SM2Verify(pubKey, GF.X2CB(id),
				data.getBytes(ENCODING), GF.X2CB(sign));
		// Any other return code, including a failed call, gives false rather than an exception.
		return "0000".equals(result[0]);
	}

	/**
	 * The return code is not checked here, so the caller must check it.
	 */
	public String[] genKeys() {
		// 0:返回码/1:公钥/2:私钥
		return sm4.SM2KeyPairGenerate();
	}
}
