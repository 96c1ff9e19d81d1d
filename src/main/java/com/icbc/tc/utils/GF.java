/*
 * Static helpers for byte and hexadecimal handling. X2C reads hex characters in pairs through
 * hex_to_num to produce bytes, and C2XS turns bytes back into uppercase two-digit hex; X2CB, X2CS
 * and the n-way XOR build on that pair. hexToByte and the two-string XOR use a regex check and
 * Integer.parseInt instead. Failures are reported in mixed ways: negative codes from X2C,
 * checkData and parseInt, marker strings such as "Error~!" or "-1", or thrown exceptions. The
 * class keeps no state.
 */
package com.icbc.tc.utils;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GF {
	/**
	 * 两个字节数组按位异或
	 * 
	 * @param xor1
	 * @param xor2
	 * @return
	 */
	public static byte[] bytesXor(byte[] xor1, byte[] xor2) {
		// The result always has the length of xor1; when xor2 is shorter, the bytes past its end
		// stay 0, and extra bytes in xor2 are ignored. Example: {0x0F, 0xF0} with {0xFF} gives
		// {0xF0, 0x00}.
		int len = xor1.length;
		byte[] ret = new byte[len];
		for (int i = 0; i < len && i < xor2.length; i++) {
			ret[i] = (byte) (xor1[i] ^ xor2[i]);
		}
		return ret;
	}

	/**
	 * 字节转16进制字符串
	 * 
	 * @param bMsg
	 * @return
	 */
	public static String C2XS(byte[] bMsg) {

		final StringBuilder sb = new StringBuilder();
		for (byte b : bMsg) {
			// Masking with 0xFF turns a negative byte such as -1 into 255, so it prints as "FF".
			String one = String.format("%02X", b & 0xFF);
			sb.append(one);
		}
		return sb.toString();
	}

	public static byte[] X2CB(String strSource) {
		// Uses the platform default charset, which is enough for hex digits; an odd length or a
		// non-hex char is rejected by X2C and thrown here, and the empty string gives no bytes.
		byte[] hex = strSource.getBytes();
		byte[] cha = new byte[hex.length / 2];
		if (hex.length > 0 && X2C(hex, cha) < 0) {
			throw new IllegalArgumentException("输入串必须是偶数长度的十六进制串");
		}
		return cha;
	}

	/**
	 * A null or empty encode falls back to the platform default charset. An unknown charset name
	 * returns the literal text "UnsupportedEncodingException" instead of hex, so callers must
	 * check for it.
	 */
	public static String C2XS(String input, String encode) {
		String rtn = null;
		try {
			byte[] b;
			if (isBlank(encode)) {
				b = input.getBytes();
			} else {
				b = input.getBytes(encode);
			}
			rtn = C2XS(b);
		} catch (UnsupportedEncodingException e) {
			rtn = "UnsupportedEncodingException";
			e.printStackTrace();
		}

		return rtn;
	}

	/**
	 * Blank input, odd length or a non-hex character found by X2C all return the marker "Error~!".
	 * Otherwise the decoded bytes are read in the given charset, or in the platform default when
	 * encode is blank. Example: "4142" with "UTF-8" gives "AB".
	 */
	public static String X2CS(String strHex, String encode) {
		String rtn = "Error~!";
		if (isBlank(strHex)) {
			return rtn;
		}
		int length = strHex.length();
		if (length % 2 != 0) {
			return rtn;
		}
		byte[] cha = new byte[length / 2];
		byte[] strByte = strHex.getBytes();
		if (X2C(strByte, cha) >= 0) {
			try {
				if (isBlank(encode)) {
					rtn = new String(cha);
				} else {
					rtn = new String(cha, encode);
				}
			} catch (UnsupportedEncodingException e) {
				rtn = "UnsupportedEncodingException";
				e.printStackTrace();
			}
		} /* endif */
		return rtn;
	}

	public static String removeBlankTabEnter(String str) {
		// \s matches spaces, tabs, newlines, carriage returns and form feeds, so all of these are
		// removed in the first pass.
		return str.replaceAll("\\s{1,}", "").replaceAll("\n", "").replaceAll("\t", "");
	}

	/**
	 * Decodes hex characters in pairs into cha and returns the number of bytes written, or a
	 * negative code: -20 for a null array, -21 for fewer than two chars, -22 for an odd count, -23
	 * when cha is too small, and -24 for a non-hex char. Bytes before a bad pair may already be
	 * written when -24 is returned.
	 */
	public static int X2C(byte[] hex, byte[] cha) {
		int n;
		int h1, h2;
		int c1;
		int i, j;
		// 检查参数有效性
		if (hex == null || cha == null) {
			return -20;
		} /* endif */
		if ((n = hex.length) < 2) {
			return -21;
		} /* endif */
		if (n % 2 != 0) {
			return -22;
		} /* endif */
		if (cha.length < n / 2) {
			return -23;
		} /* endif */
		for (i = 0, j = 0; i < n;) {
			// 查找第1个16进制字符转换表
			if ((h1 = hex_to_num(hex[i++])) < 0) {
				return -24;
			} /* endif */
			// 查找第2个16进制字符转换表
			if ((h2 = hex_to_num(hex[i++])) < 0) {
				return -24;
			} /* endif */
			// The first digit becomes the upper nibble: "7F" gives h1=7 and h2=15, and (7<<4)|15 =
			// 0x7F = 127.
			c1 = (h1 << 4/* *16 */| h2) & 0x00ff;
			// 填入转换结果
			cha[j++] = (byte) c1;
		} /* endfor */
		return j;
	}

	/**
	 * 16进制转码
	 * 
	 * @param hexchar
	 * @return
	 */
	private static int hex_to_num(byte hexchar) {
		// Accepts 0-9, A-F and a-f, so case does not matter; -1 marks any other byte and makes X2C
		// stop.
		if ((hexchar >= (byte) '0') && (hexchar <= (byte) '9')) {
			return ((int) hexchar) - (int) '0';
		}
		if ((hexchar >= (byte) 'A') && (hexchar <= (byte) 'F')) {
			return ((int) hexchar) - (int) 'A' + 10;
		}
		if ((hexchar >= (byte) 'a') && (hexchar <= (byte) 'f')) {
			return ((int) hexchar) - (int) 'a' + 10;
		}
		return -1;
	}

	public static boolean isBlank(Object o) {
		boolean rtn = false;
		// Only null and the exact empty string count as blank; a string of spaces is not blank.
		if ("".equals(o) || o == null) {
			rtn = true;
		}
		return rtn;
	}

	/**
	 * 按字节计算奇校验
	 */
	public static byte[] oddParity(byte[] in) {
		// Changes the given array in place and returns it. Each byte with an even count of 1 bits
		// gets its lowest bit flipped, so the count becomes odd. Example: 0x03 (binary 11, two
		// ones) becomes 0x02, 0x00 becomes 0x01, and 0x01 is left alone.
		String binary = "";
		int n = 0;
		for (int i = 0; i < in.length; i++) {
			n = in[i];
			if (n < 0) {
				// Adding 256 maps a negative byte such as -128 to 128, so toBinaryString gives an
				// 8-bit pattern instead of a 32-bit two's-complement string.
				n += 256;
			}
			binary = Integer.toBinaryString(n);
			char array[] = binary.toCharArray();
			int count = 0;
			for (int j = 0; j < array.length; j++) {
				if (array[j] == '1') {
					count++;
				}
			}
			if (count % 2 == 0) {
				char c = array[array.length - 1];
				array[array.length - 1] = c == '1' ? '0' : '1';
				binary = String.valueOf(array);

				in[i] = (byte) Integer.parseInt(binary, 2);
			}
		}

		return in;
	}

	public static String byteToHex(byte[] input) throws Exception {
		StringBuffer sb = new StringBuffer(input.length * 2);
		String num;
		for (int i = 0; i < input.length; i++) {
			num = String.format("%02X", input[i] & 0xFF);
			sb.append(num);
		}
		return sb.toString().toUpperCase();
	}

	/**
	 * Odd length and any non-hex character are rejected with an exception before parsing. An empty
	 * string passes both checks and yields an empty array.
	 */
	public static byte[] hexToByte(String data) throws Exception {
		String reg = "\\p{XDigit}*";
		byte[] ret = new byte[0];
		int len = data.length();
		if (len % 2 != 0) {
			throw new Exception("数据不是2的整数倍");
		}
		if (!data.matches(reg)) {
			throw new Exception("输入串必须满足每个字符都是0-F之一");
		}
		ret = new byte[len / 2];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (byte) Integer.parseInt(data.substring(i * 2, (i + 1) * 2), 16);
		}
		return ret;
	}

	/**
	 * 两个16进制字符串的XOR运算
	 */
	public static byte[] XOR(String iv1, String iv2) throws Exception {
		// Both strings must have equal length and contain only hex digits; odd length is rejected
		// later by hexToByte. Example: "0F" and "FF" give the single byte 0xF0.
		if (iv1.length() != iv2.length()) {
			throw new Exception("two string length must be equal");
		}
		Pattern p = Pattern.compile("\\p{XDigit}*");
		Matcher m = p.matcher(iv1);
		if (!m.matches()) {
			throw new Exception("string 1 data range:[0-9][a-f][A-F]");
		}
		m = p.matcher(iv2);
		if (!m.matches()) {
			throw new Exception("string 2 data range:[0-9][a-f][A-F]");
		}

		byte[] iv1Bytes = hexToByte(iv1);
		byte[] iv2Bytes = hexToByte(iv2);
		byte[] temp = new byte[iv1Bytes.length];
		for (int i = 0; i < iv1Bytes.length; i++) {

			temp[i] = (byte) ((iv1Bytes[i] ^ iv2Bytes[i]) & 0xFF);
		}
		return temp;
	}

	/**
	 * 检查字符串长度及是否全为16进制字符
	 */
	public static int checkData(String data, int len) {
		// Returns 0 only when data has exactly len characters and Character.digit accepts each one
		// in radix 16; any other case returns -9006.
		int length = data.length();
		if (length != len) {
			return -9006;
		}
		for (int i = 0; i < length; i++) {
			if (Character.digit(data.charAt(i), 16) < 0) {
				return -9006;
			}
		}
		return 0;
	}

	/**
	 * 安全整型转换
	 */
	public static int parseInt(String input) {
		// Null or non-integer text returns -1104, so a real input of -1104 cannot be told apart
		// from a failure.
		int mod = 0;
		try {
			mod = Integer.parseInt(input);
		} catch (NumberFormatException e) {
			return -1104;
		}
		return mod;
	}

	/**
	 * 多组字节XOR运算
	 * 
	 * @param n
	 * @param strings
	 * @return
	 */
	public static String XOR(int n, String... strings) {

		// XORs the first n hex strings byte by byte and returns the result as uppercase hex. It
		// returns "-1" when the first string has odd length and "-2" when any string decodes to a
		// different byte count, and X2CB throws on a non-hex character. Example: n=2 with "0F" and
		// "F0" gives "FF".
		if (strings[0].length() % 2 != 0) {
			return "-1";
		}
		byte[] b1 = X2CB(strings[0]);
		int length = b1.length;
		byte[][] temp = new byte[n][];
		byte[] rtn = new byte[length];
		// 初始化为0
		for (int i = 0; i < length; i++) {
			rtn[i] = 0x00;
		}
		for (int i = 0; i < n; i++) {
			temp[i] = X2CB(strings[i]);
			if (temp[i].length != length) {
				return "-2";
			}
		}
		for (int j = 0; j < length; j++) {
			for (int i = 0; i < n; i++) {
				rtn[j] = (byte) (rtn[j] ^ temp[i][j]);
			}
		}

		return C2XS(rtn);
	}
}
