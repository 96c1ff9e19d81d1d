/*
 * Builds fixed-layout requests for DES key generation, MAC, PIN block translation, key import and
 * data encryption. It sends each one through the shared HsmService singleton and slices the reply
 * at fixed offsets. Each method's result starts as "9999". It becomes "9998" if the reply does not
 * open with that method's 32-character headline, and otherwise takes the four-character code from
 * the reply; later slots are filled only when that code is "0000". Connection exceptions are
 * printed and swallowed, so a failed exchange still returns "9999". macGenerate8583 and the String
 * overload of dataEncryption reshape their input and delegate.
 */
package com.icbc.tc.hsm.service;

import com.icbc.tc.utils.GF;

/**DES运算子类
 * @see com.icbc.tc.hsm.service.HsmService
 *
 */
public class HsmDESAPIs{
	/**
	 * KEK and ZMK share the same code "0010", so the two cannot be told apart once passed as
	 * keyType.
	 */
	public final static String KEK	= "0010";
	public final static String ZMK	= "0010";
	public final static String DEK	= "0040";
	public final static String PIK	= "0050";
	public final static String MAK	= "0070";
	public final static String KGK	= "0080";
	/**
	 * Key length codes for keyGenerate; SINGLE ("1") is also the flag value that makes
	 * dataEncryption decrypt.
	 */
	public final static String SINGLE = "1";
	public final static String DOUBLE = "2";
	public final static String TRIPLE = "3";
	
	/** 密钥生成方法
	 * @param keyType 密钥类型
	 * @param keyLength 密钥长度，取值为 SINGLE、DOUBLE、TRIPLE
	 * @param keyUsage 密钥属性
	 * @param kek 分散密钥，在密钥分散等情况下使用，如无，则传入null
	 * @return 返回数组中依次包含 该方法返回码、加密密钥密文（带CVK或不带CVK）、明文kek加密的密文、如果通过分散密钥生成密钥密文，则返回为分散后的密钥密文
	 */
	public String[] keyGenerate( String keyType, String keyLength,String keyUsage,String kek ) {
		// The reply must echo this headline in its first 32 characters, which is how it is matched
		// to this command.
		String headline = "KKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKK";
		String cmdid = "DES_KGL";
		String[] retStrings = new String[4];
		// Stays "9999" when validation fails or no reply arrives.
		retStrings[0] = "9999";
		String reg = "\\p{XDigit}+"; // 必须是十六进制的只能为 [[0-9a-fA-F]]
		String ret = null;
		// A supplied kek must be exactly 72 hex characters; null is allowed and handled below.
		if((null != kek)&&((kek.length() != 72)||!(kek.matches(reg)))) {
			return retStrings;
		}
		// Null becomes 72 zeros, and the same zero string decides below whether slot 3 is read, so
		// an explicit all-zero kek behaves exactly like null.
		if (null==kek) {
			kek = "000000000000000000000000000000000000000000000000000000000000000000000000";
		}
		
		// Request order: headline, command id, type, usage, length, kek, all as ASCII text.
		String hsmReq = cmdid + keyType + keyUsage + keyLength + kek;
		hsmReq = headline + hsmReq ;
		try {
			HsmService hs = HsmService.getInstance();
			byte[] retByte = hs.CryptoRequest(hsmReq.getBytes());
			ret = GF.byteToHex(retByte);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A null ret means the exchange threw; the result keeps "9999".
		if (ret != null) {
			ret = GF.X2CS(ret,"");
			String rethead = ret.substring(0, 32);			
			if (!rethead.equals(headline)) {
				retStrings[0] = "9998";
				return retStrings;
			}

			// Characters 32–63 of the converted reply are skipped; the return code sits at 64–67.
			retStrings[0] = ret.substring(64, 68);
			if(retStrings[0].equalsIgnoreCase("0000")) { // retcode = 0
				// 68–140 is a 72-character key field, the same width accepted as kek; 140–156 is a
				// 16-character field; everything from 156 goes to slot 3 only when a non-zero kek
				// was sent.
				retStrings[1] = ret.substring(68, 140);
				retStrings[2] = ret.substring(140, 156);
				retStrings[3] = null;
				if(!kek.equalsIgnoreCase("000000000000000000000000000000000000000000000000000000000000000000000000")) {
					retStrings[3] = ret.substring(156);
				}
			}
		}
		return retStrings;
	}

	/** MAC取值方法
	 * @param mak 校验码生成密钥具体参见 keyGenerate方法
	 * @param srcData 进行校验的数据，可传入中文字符串
	 * @return 返回数组中依次包含 该方法返回码、产生的交易校验码MAC
	 */
	public String[] macGenerate( String mak, byte[] srcData) {
		// Each command has its own headline, so a reply to a different command fails the check
		// below.
		String headline = "GGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGG";
		String cmdid = "DES_MAG";
		String[] retStrings = new String[2];
		retStrings[0] = "9999";
		String reg = "\\p{XDigit}+"; // 必须是十六进制的只能为 [[0-9a-fA-F]]
		String ret = null;
		// Unlike kek in keyGenerate, mak is mandatory: null or anything other than 72 hex
		// characters returns "9999" at once.
		if((null == mak)||(mak.length() != 72)||!(mak.matches(reg))) {	
			return retStrings;
		}
		String padMode	= "0"		;
		String blkMode	= "0"		;
		String IV		= "0000000000000000"	;
		int datalen = srcData.length;
		// Data length as uppercase hex padded to four digits, e.g. 20 bytes gives "0014".
		String datalenStr = String.format("%1$04X", datalen);
		String hsmReq = headline + cmdid + mak ;	
		hsmReq += padMode + blkMode + IV + datalenStr;
		// The ASCII header comes first and the raw srcData bytes follow unchanged, so text must
		// already be encoded by the caller.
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
			ret = GF.X2CS(ret,"");
			String rethead = ret.substring(0, 32);			
			if (!rethead.equals(headline)) {
				retStrings[0] = "9998";
				return retStrings;
			}

			retStrings[0] = ret.substring(64, 68);
			if(retStrings[0].equalsIgnoreCase("0000")) { // retcode = 0
				// The MAC is the 16 characters at 68–84.
				retStrings[1] = ret.substring(68, 84);
			} 
		}
		return retStrings;
	}
	
	/**<描述> mac的8583报文运算，交换域为hex字符的srcData的mac取值
	 * 		  不符合8583的srcData长度则按0补足至符合，然后按8字节取异或值，然后进行对hex字符的mac运算
	 * @param mak 校验码生成密钥
	 * @param srcData 进行校验的数据
	 * @return 返回数组中依次包含 该方法返回码、产生的交易校验码MAC
	 */
	public String[] macGenerate8583( String mak, byte[] srcData) {
		byte[] xordata;
		// A length that is not a multiple of 8 is rounded up to the next one; e.g. 10 bytes become
		// a 16-byte array whose last 6 bytes are zero, since new Java arrays start zeroed.
		if(0 != srcData.length % 8){//长度如果不是8的整数倍
			xordata = new byte[srcData.length + 8 - srcData.length % 8];//全0数组
			System.arraycopy(srcData, 0, xordata, 0, srcData.length);//赋值
			for(int i=0;i<8-srcData.length % 8;i++){//补0
				xordata[xordata.length-1-i] = (byte)0;
			}
		}
		else {
			xordata = new byte[srcData.length];
			System.arraycopy(srcData, 0, xordata, 0, srcData.length);
		}
		// Starts all zero, the identity for XOR, so the first block passes through unchanged;
		// empty srcData yields eight zero bytes.
		byte[] xorresult = new byte[8];
		byte[] xortemp = new byte[8];
		// Folds the data block by block: for 16 bytes the result is bytes 0–7 XOR bytes 8–15.
		for(int j=0;j<xordata.length / 8;j++){
			System.arraycopy(xordata, j*8, xortemp, 0, 8);
			xorresult = GF.bytesXor(xorresult, xortemp);
		}
		// The XOR result is turned into a string by C2XS, and the bytes of that string, not the
		// raw 8 bytes, are what macGenerate MACs.
		String macStr = GF.C2XS(xorresult);
		String[] retStrings = macGenerate(mak,macStr.getBytes());
		
		return retStrings;
	}
	
	/** PIN码转换方法 
	 * @param INpik 用户账号pin密钥，若采用明文密钥的形式要以null传入 参见 keyGenerate方法
	 * @param OUTpik 用户账号pin密钥，若采用明文密钥的形式要以null传入 参见 keyGenerate方法
	 * @param PAN 用户账号
	 * @param Pinblock 用户输入密码
	 * @return 返回数组中依次包含 该方法返回码、输出pin密钥加密的pin码密文
	 */
	public String[] PinblockTranslate( String INpik, String OUTpik, String PAN, String Pinblock) {
		String headline = "TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT";
		String cmdid = "DES_PTR";
		String del = ";";		
		String[] retStrings = new String[2];
		retStrings[0] = "9999";
		String reg = "\\p{XDigit}+"; // 必须是十六进制的只能为 [[0-9a-fA-F]]
		String ret = null;
		// Either key may be null; a non-null key must be 72 hex characters.
		if((null != INpik)&&((INpik.length() != 72)||!(INpik.matches(reg)))) {
			return retStrings;
		}
		if((null != OUTpik)&&((OUTpik.length() != 72)||!(OUTpik.matches(reg)))) {
			return retStrings;
		}
		// Pinblock must be exactly 16 hex characters, which hexToByte turns into the 8 bytes
		// copied below.
		if(!(Pinblock.length()==16)||!(Pinblock.matches(reg))) {
			return retStrings;
		}
		reg = "\\p{Digit}+";
		// PAN must be 12 to 19 decimal digits.
		if(!(PAN.length()<=19)||!(PAN.length()>=12)||!(PAN.matches(reg))) {
			return retStrings;
		}
		
		// 明文密钥以null传入，同keyGenerate以全0的密钥代替
		if (null == INpik) {
			INpik = "000000000000000000000000000000000000000000000000000000000000000000000000";
		}
		if (null == OUTpik) {
			OUTpik = "000000000000000000000000000000000000000000000000000000000000000000000000";
		}
		String INformat = "0";
		String OUTformat = "0";
		// Both PIN block formats are fixed at "0".
		String hsmReq1 = cmdid + INpik + OUTpik + INformat + OUTformat;
		hsmReq1 = headline + hsmReq1 ;
		
		// PAN is sent twice, each copy followed by ";".
		String hsmReq2  = PAN + del + PAN + del;
		// Size is header characters, 8 raw PIN block bytes, then the PAN section; character counts
		// equal byte counts because the literals, hex keys and digit PAN are all ASCII.
		byte[] Req = new byte[hsmReq1.length()+8+hsmReq2.length()];
		System.arraycopy(hsmReq1.getBytes(), 0, Req, 0, hsmReq1.length());
		try {
			// If hexToByte throws, the method returns "9998" without contacting the HSM.
			System.arraycopy(GF.hexToByte(Pinblock), 0, Req, hsmReq1.length(), 8);
		} catch (Exception e1) {
			e1.printStackTrace();
			retStrings[0] = "9998";
			return retStrings;
		}
		System.arraycopy(hsmReq2.getBytes(), 0, Req, hsmReq1.length()+8, hsmReq2.length());
				
		try {
			HsmService hs = HsmService.getInstance();
			byte[] retByte = hs.CryptoRequest(Req);
			ret = GF.byteToHex(retByte);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (ret != null) {
			// Offsets are taken on the reply before X2CS, so they are twice those in keyGenerate:
			// 0–64 for the headline, 128–136 for the code.
			String rethead = GF.X2CS(ret.substring(0, 64),"");			
			if (!rethead.equals(headline)) {
				retStrings[0] = "9998";
				return retStrings;
			}
		
			retStrings[0] = GF.X2CS(ret.substring(128,136),"");
			if(retStrings[0].equalsIgnoreCase("0000")) { // retcode = 0
				// The translated PIN block is the unconverted reply string from 136 on.
				retStrings[1] = ret.substring(136);
				
			} 
		}
		return retStrings;
	}
	
	/** 密钥导入方法
	 * @param keyType 密钥类型
	 * @param WKencbyKEK 被传入的密钥，分为无校验值和带校验值两种密钥，这两种密钥不能并存
	 * @param kek 分散kek
	 * @return 返回数组中依次包含 该方法返回码、输出KEK用作分散的密钥密文（带CVK或不带CVK）、输出密钥将根据明文kek作分散密钥后加密的密文
	 */
	public String[] keyImport( String keyType, String WKencbyKEK, String kek) {
		String headline = "IIIIIIIIIIIIIIIIIIIIIIIIIIIIIIII";
		String cmdid = "DES_ZTL";
		String[] retStrings = new String[3];
		retStrings[0] = "9999";
		String reg = "\\p{XDigit}+"; // 必须是十六进制的只能为 [[0-9a-fA-F]]
		String ret = null;
		// kek is checked only when supplied; keyType and WKencbyKEK must be non-null hex of any
		// length.
		if((null != kek)&&((kek.length() != 72)||!(kek.matches(reg)))) {
			return retStrings;
		}
		if((null == keyType)||!(keyType.matches(reg))||(null == WKencbyKEK)||!(WKencbyKEK.matches(reg))) {
			return retStrings;
		}
		
		// Order: command id, kek, literal "01", keyType, eight zeros, then the key being imported.
		String hsmReq = cmdid + kek + "01" + keyType + "00000000" + WKencbyKEK;
		hsmReq = headline + hsmReq ;
		try {
			HsmService hs = HsmService.getInstance();
			byte[] retByte = hs.CryptoRequest(hsmReq.getBytes());
			ret = GF.byteToHex(retByte);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (ret != null) {
			ret = GF.X2CS(ret,"");
			String rethead = ret.substring(0, 32);			
			if (!rethead.equals(headline)) {
				retStrings[0] = "9998";
				return retStrings;
			}

			retStrings[0] = ret.substring(64, 68);
			if(retStrings[0].equalsIgnoreCase("0000")) { // retcode = 0
				// Same slices as keyGenerate: 72 characters at 68–140 and 16 at 140–156.
				retStrings[1] = ret.substring(68, 140);
				retStrings[2] = ret.substring(140, 156);
			}
		}
		return retStrings;
	}
	
		
	/** 加密数据方法
	 * @param dek 交易数据加密密钥
	 * @param srcData 待加密的数据
	 * @param flag 操作模式，flag=1:数据解密;否则为数据加密
	 * @return 返回数组中依次包含 该方法返回码、校验值（明文）、经dek加密的被加密数据密文
	 */
	public String[] dataEncryption( String dek, byte[] srcData, String flag) {
		String headline = "EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE";
		String cmdid = "DES_ENC";
		// Only "1", in any case, selects decryption; any other value, null included, encrypts.
		if(SINGLE.equalsIgnoreCase(flag)) {
			cmdid = "DES_DEC";
		}
		String[] retStrings = new String[3];
		retStrings[0] = "9999";
		String reg = "\\p{XDigit}+"; // 必须是十六进制的只能为 [[0-9a-fA-F]]
		String ret = null;
		// dek must be 72 hex characters.
		if((null == dek)||(dek.length() != 72)||!(dek.matches(reg))) {
			return retStrings;
		}
		
		// Fixed modes; padMode "2" here differs from the "0" used by macGenerate.
		String encMode	= "1"		;
		String padMode	= "2"		;
		String blkMode	= "0"		;
		String IV		= "0000000000000000"	;
		int datalen = srcData.length;
		String datalenStr = String.format("%1$04X", datalen);
		String hsmReq = headline + cmdid + dek + encMode;	
		hsmReq += padMode + blkMode + IV + datalenStr;
		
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
				// Slot 1 is the X2CS form of 136–144; slot 2 is the unconverted reply from 144 to
				// the end.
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

		// The placeholder is either replaced by hexToByte or never used.
		byte[] srcByte = new byte[1];
		try {
			srcByte = GF.hexToByte(srcData);
		} catch (Exception e) {
			// A string that hexToByte rejects returns "9999" without reaching the HSM.
			return retStrings;
		}

		return this.dataEncryption(dek, srcByte, flag);
	}
}
