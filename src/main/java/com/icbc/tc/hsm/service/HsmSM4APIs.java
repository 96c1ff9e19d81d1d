/*
 * Builds SM4 encryption and decryption requests and SM2 key pair, signing and verification
 * requests. It sends each one through the shared HsmService singleton and reads the reply at fixed
 * offsets taken before X2CS conversion. Results start at "9999" and become "9998" when the reply's
 * first 64 characters do not convert to the method's headline. Otherwise they carry the code from
 * characters 128–136, and data slots are filled only for code "0000". Connection exceptions are
 * printed and swallowed, leaving "9999".
 */
package com.icbc.tc.hsm.service;

import com.icbc.tc.utils.GF;

/** SM4运算子类
 * @see com.icbc.tc.hsm.service.HsmService
 *
 */
public class HsmSM4APIs {
	/**
	 * Same codes as in HsmDESAPIs; SINGLE doubles as the decrypt flag.
	 */
	public final static String KEK	= "0010";
	public final static String ZMK	= "0010";
	public final static String DEK	= "0040";
	public final static String PIK	= "0050";
	public final static String MAK	= "0070";
	public final static String KGK	= "0080";
	public final static String SINGLE = "1";
	public final static String DOUBLE = "2";
	public final static String TRIPLE = "3";
	
	/** 加密数据方法
	 * @param dek 交易数据加密密钥
	 * @param srcData 待加密的数据
	 * @param flag 操作模式，flag=1:数据解密;否则为数据加密
	 * @return 返回数组中依次包含 该方法返回码、校验值（明文）、经dek加密的被加密数据密文
	 */
	public String[] dataEncryption( String dek, byte[] srcData, String flag) {
		String headline = "EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE";
		String cmdid = "SM4_ENC";
		// Only "1" selects SM4_DEC; anything else, null included, encrypts.
		if(SINGLE.equalsIgnoreCase(flag)) {
			cmdid = "SM4_DEC";
		}
		String[] retStrings = new String[3];
		retStrings[0] = "9999";
		String reg = "\\p{XDigit}+";		// 必须是十六进制的只能为 [[0-9a-fA-F]]
		String ret = null;
		// SM4 keys here are 56 hex characters, not the 72 used in HsmDESAPIs.
		if((null == dek)||(dek.length() != 56)||!(dek.matches(reg))) {
			return retStrings;
		}
		
		String encMode	= "1"		;
		String padMode	= "0"		;
		String blkMode	= "0"		;
		// 32 zeros here against 16 in the DES version; padMode is also "0" rather than "2".
		String IV		= "00000000000000000000000000000000"	;
		int datalen = srcData.length;
		// Four-digit uppercase hex length, e.g. 256 bytes gives "0100".
		String datalenStr = String.format("%1$04X", datalen);
		String hsmReq = headline + cmdid + dek + encMode;	
		hsmReq += padMode + blkMode + IV + datalenStr;
	
		// ASCII header followed by the raw srcData bytes.
		byte[] Req1 = hsmReq.getBytes();
		byte[] Req = new byte[(Req1.length + srcData.length)];
		System.arraycopy(Req1,0,Req,0,Req1.length);
		System.arraycopy(srcData,0,Req,Req1.length,srcData.length);
		
		try {
			HsmService hs = HsmService.getInstance();
			byte[] retByte = hs.CryptoRequest(Req);
			ret = GF.byteToHex(retByte);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (ret != null) {

			String rethead = GF.X2CS(ret.substring(0, 64),"");			
			if (!rethead.equals(headline)) {
				retStrings[0] = "9998";
				return retStrings;
			}
		
			retStrings[0] = GF.X2CS(ret.substring(128,136),"");
			if(retStrings[0].equalsIgnoreCase("0000")) { // retcode = 0
				// Slot 1 is the X2CS form of 136–144; slot 2 is the unconverted reply from 144 on.
				retStrings[1] = GF.X2CS(ret.substring(136,144),"");
				retStrings[2] = ret.substring(144);
			} 
		}
		return retStrings;
	}

	/** 加密数据方法
	 * @param dek 交易数据加密密钥
	 * @param srcData 待加密的数据（十六进制字符串）
	 * @param flag 操作模式，flag=1:数据解密;否则为数据加密
	 * @return 返回数组中依次包含 该方法返回码、校验值（明文）、经dek加密的被加密数据密文
	 */
	public String[] dataEncryption(String dek, String srcData, String flag) {
		String[] retStrings = new String[3];
		retStrings[0] = "9999";

		byte[] srcByte = new byte[1];
		try {
			srcByte = GF.hexToByte(srcData);
		} catch (Exception e) {
			// Input that hexToByte rejects returns "9999" without contacting the HSM.
			return retStrings;
		}

		return this.dataEncryption(dek, srcByte, flag);
	}

	/**
	 * SM2密钥对生成
	 * @return	返回数组中依次包含 该方法返回码、软加密的SM2公钥、软件加密的SM2私钥
	 */
	public String[] SM2KeyPairGenerate() {
		String headline = "GGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGG";
		String cmdid = "SM2_KPG";
		String[] retStrings = new String[3];
		retStrings[0] = "9999";
		String ret = null;
		
		// The mode is fixed at "2" and the request carries no other fields.
		String Mode = "2";
		String hsmReq = headline + cmdid + Mode;
		
		byte[] Req = hsmReq.getBytes();
		try {
			HsmService hs = HsmService.getInstance();
			byte[] retByte = hs.CryptoRequest(Req);
			ret = GF.byteToHex(retByte);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (ret != null) {
			String rethead = GF.X2CS(ret.substring(0, 64),"");			
			if (!rethead.equals(headline)) {
				retStrings[0] = "9998";
				return retStrings;
			}
		
			retStrings[0] = GF.X2CS(ret.substring(128,136),"");
			if(retStrings[0].equalsIgnoreCase("0000")) { // retcode = 0
				// Public key from 136–440 (304 characters) and private key from 440–872 (432
				// characters), both passed through X2CS.
				retStrings[1] = GF.X2CS(ret.substring(136,440),"");
				retStrings[2] = GF.X2CS(ret.substring(440,872),"");
			} 
		}
		return retStrings;
	}
	
	/**
	 * SM2签名
	 * @param SM2PrivateKey		SM2私钥
	 * @param ID				SM2ID
	 * @param data				待签名数据
	 * @return	返回数组中依次包含 该方法返回码、签名长度、签名结果
	 */
	public String[] SM2sign(String SM2PrivateKey, byte[] ID, byte[] data) {
		String headline = "SSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSS";
		String cmdid = "SM2_DSG";
		String[] retStrings = new String[3];
		retStrings[0] = "9999";
		String ret = null;
		
		// Fixed hash flag "2", shared with SM2Verify.
		String HASHflag = "2";
		int IDlen = ID.length;
		String IDlenStr = String.format("%1$04X", IDlen);
		int datalen = data.length;
		String datalenStr = String.format("%1$04X", datalen);
		// SM2PrivateKey is inserted as text without checks; the ID length follows as four hex
		// digits, e.g. a 16-byte ID gives "0010".
		String hsmReq = headline + cmdid + SM2PrivateKey + HASHflag + IDlenStr;
		
		byte[] Req1 = hsmReq.getBytes();
		// Layout: ASCII header, raw ID bytes, four-character data length, raw data; the extra 4 is
		// that length field.
		byte[] Req = new byte[(Req1.length + ID.length+4+ data.length)];
		
		System.arraycopy(Req1,0,Req,0,Req1.length);
		System.arraycopy(ID,0,Req,Req1.length,ID.length);
		System.arraycopy(datalenStr.getBytes(),0,Req,Req1.length+ID.length,4);
		System.arraycopy(data,0,Req,Req1.length+ID.length+4,data.length);
		
		try {
			HsmService hs = HsmService.getInstance();
			byte[] retByte = hs.CryptoRequest(Req);
			ret = GF.byteToHex(retByte);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (ret != null) {
			String rethead = GF.X2CS(ret.substring(0, 64),"");			
			if (!rethead.equals(headline)) {
				retStrings[0] = "9998";
				return retStrings;
			}
		
			retStrings[0] = GF.X2CS(ret.substring(128,136),"");
			if(retStrings[0].equalsIgnoreCase("0000")) { // retcode = 0
				// Slot 1 is the X2CS form of 136–144; slot 2 is the unconverted signature from 144
				// on.
				retStrings[1] = GF.X2CS(ret.substring(136,144),"");
				retStrings[2] = ret.substring(144);
			} 
		}
		return retStrings;
	}
	
	/**
	 * SM2验签
	 * @param SM2PublicKey		SM2公钥
	 * @param ID				SM2ID
	 * @param data				待验签数据
	 * @param sign				签名结果
	 * @return	返回数组中依次包含 该方法返回码
	 */
	public String[] SM2Verify(String SM2PublicKey, byte[] ID, byte[] data, byte[] sign) {
		String headline = "VVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVV";
		String cmdid = "SM2_DSV";
		String[] retStrings = new String[1];
		retStrings[0] = "9999";
		String ret = null;
		
		String HASHflag = "2";
		int IDlen = ID.length;
		String IDlenStr = String.format("%1$04X", IDlen);
		int datalen = data.length;
		String datalenStr = String.format("%1$04X", datalen);
		int SIGlen = sign.length;
		// Each variable-length field is preceded by its own four-hex-digit length.
		String SIGlenStr = String.format("%1$04X", SIGlen);
		String hsmReq = headline + cmdid + SM2PublicKey + HASHflag + IDlenStr;
		
		byte[] Req1 = hsmReq.getBytes();
		
		// Two extra 4-byte fields: the data length and the signature length.
		byte[] Req = new byte[(Req1.length + ID.length+4 + data.length+4+ sign.length)];
		
		System.arraycopy(Req1,0,Req,0,Req1.length);
		System.arraycopy(ID,0,Req,Req1.length,ID.length);
		System.arraycopy(datalenStr.getBytes(),0,Req,Req1.length+ID.length,4);
		System.arraycopy(data,0,Req,Req1.length+ID.length+4,data.length);
		System.arraycopy(SIGlenStr.getBytes(),0,Req,Req1.length+ID.length+4+data.length,4);
		System.arraycopy(sign,0,Req,Req1.length+ID.length+4 + data.length+4,sign.length);
		
		try {
			HsmService hs = HsmService.getInstance();
			byte[] retByte = hs.CryptoRequest(Req);
			ret = GF.byteToHex(retByte);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (ret != null) {
			String rethead = GF.X2CS(ret.substring(0, 64),"");			
			if (!rethead.equals(headline)) {
				retStrings[0] = "9998";
				return retStrings;
			}
		
			// Only the return code is reported; no data slot is read.
			retStrings[0] = GF.X2CS(ret.substring(128,136),"");
		}
		return retStrings;
	}
	
}
