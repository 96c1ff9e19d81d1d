/*
 * Static helpers for fixed-width field text, value checks, file copying and host details. The
 * field methods measure strings in encoded bytes, and fieldTrim and zeroTrim take UTF-8 from
 * getEncoding, so padding and trimming follow byte length rather than character count. FileToFile
 * walks directories recursively and hands each file to copyFile. selectFiles gathers absolute
 * paths through the recursive selectAllFile while also filling a name list supplied by the caller.
 * The parse and check helpers mostly return a default value or false on bad input rather than
 * throwing.
 */
package com.icbc.tc.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
	private Util() { // 私有构造函数 静态类 不提供实例
	}

	/**
	 * 将字段格式化
	 * 
	 * @param type
	 *            c为左对齐，向右补空格 n为向右对齐，向左补0 else为左对齐，向右补空格
	 * @param length
	 *            格式化长度
	 * @return 字符串
	 */
	public static String fieldFormatWithEnCoding(String src, String type, int length, String encoding) throws UnsupportedEncodingException {
		// Type "n" pads zeros on the left, while "c" and any other type pad spaces on the right.
		// When src is already at least length bytes long, nothing is added and nothing is cut.
		String formatStr = "";

		String tmp = "";
		if (src == null) {
			src = "";
		}

		// Padding counts encoded bytes: in UTF-8 a Chinese character takes three bytes, so length
		// 5 gives that character plus two spaces.
		int srcLen = src.getBytes(encoding).length;

		if ("c".equals(type)) {
			for (int i = 0; i < length - srcLen; i++) {
				tmp += " ";
			}
			formatStr = src + tmp;
		} else if ("n".equals(type)) {
			for (int i = 0; i < length - srcLen; i++) {
				tmp += "0";
			}
			formatStr = tmp + src;
		} else {
			for (int i = 0; i < length - srcLen; i++) {
				tmp += " ";
			}
			formatStr = src + tmp;
		}

		return formatStr;
	}

	/**
	 * 过滤回车 、换行
	 * 
	 * @param str
	 * @return
	 */
	public static String filterNewLine(String str) {
		if (str == null) {
			str = "";
		}

		// Each CR and each LF becomes one space, so a CRLF pair turns into two spaces; null gives
		// the empty string.
		return str.replaceAll("\\r|\\n", " ");
	}

	/**
	 * 将字段trim，其他格式不会被trim
	 * 
	 * @param type
	 *            c为去掉右边空格 n为校验是否全部为数字 其他原样返回
	 * @return 字符串
	 * @throws Exception
	 */
	public static String fieldTrim(String src, String type) throws Exception {
		// Type "c" drops trailing 0x20 bytes only, so tabs stay. Type "n" returns the text
		// unchanged if every byte is an ASCII digit and throws otherwise. Any other type returns
		// src as given.
		String formatStr = "";
		if ("c".equals(type)) {
			byte[] buf = src.getBytes(getEncoding());
			int len = buf.length;
			byte[] tmp = buf;
			// Walking back from the end, each trailing space shortens the copy by one, and the
			// first non-space byte stops the scan. Example: "ab  " gives "ab".
			for (int i = len - 1; i >= 0; i--) {
				if (buf[i] == 0x20) {
					tmp = new byte[i];
					System.arraycopy(buf, 0, tmp, 0, i);
				} else {
					break;
				}
			}
			formatStr = new String(tmp, getEncoding());
		} else if ("n".equals(type)) {
			byte[] buf = src.getBytes(getEncoding());
			int len = buf.length;
			byte[] tmp = buf;
			for (int i = 0; i < len; i++) {
				if (buf[i] < 0x30 || buf[i] > 0x39) {
					throw new Exception(src + ":数字型字段必须全部为数字组成");
				}
			}
			formatStr = new String(tmp, getEncoding());
		} else {
			return src;
		}

		return formatStr;
	}

	/**
	 * 去掉字符串的前导0
	 * 
	 * @return 字符串
	 */
	public static String zeroTrim(String src) throws Exception {
		// After a check that every byte is a digit, each leading '0' byte is removed: "00120"
		// gives "120", and an all-zero string such as "000" gives the empty string.
		String formatStr = "";
		byte[] buf = src.getBytes(getEncoding());
		int len = buf.length;
		byte[] tmp = buf;
		for (int i = 0; i < len; i++) {
			if (buf[i] < 0x30 || buf[i] > 0x39) {
				throw new Exception(src + ":数字型字段必须全部为数字组成");
			}
		}

		for (int i = 0; i < len; i++) {
			if (buf[i] == 0x30) {
				tmp = new byte[len - i - 1];
				System.arraycopy(buf, i + 1, tmp, 0, len - i - 1);
			} else {
				break;
			}
		}
		formatStr = new String(tmp, getEncoding());

		return formatStr;
	}

	/**
	 * 判断是否有数字组成
	 * 
	 * @param src
	 * @return false/true
	 */
	public static boolean isNum(String src) {

		if (src == null) {
			return false;
		}

		// The + needs at least one character, so the empty string is not a number; only ASCII 0-9
		// match.
		String rex = "[0-9]+";
		if (src.matches(rex)) {
			return true;
		}
		return false;
	}

	/**
	 * 判断是否是日期
	 * 
	 * @param src
	 * @return false/true
	 * @throws Exception
	 */
	public static boolean isDate(String src) throws Exception {
		// SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
		// failing. Any exception, including one from null input, gives false.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		Date date;

		try {
			date = formatter.parse(src);
			if (date != null)
				return true;
			else
				return false;
		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * 判断是否是时间
	 * 
	 * @param src
	 * @return false/true
	 * @throws Exception
	 */
	public static boolean isTime(String src) throws Exception {
		// Uses the same rules as isDate with the pattern HHmmss, so six digits such as "235959"
		// parse.
		SimpleDateFormat formatter = new SimpleDateFormat("HHmmss");
		Date date;

		try {
			date = formatter.parse(src);
			if (date != null)
				return true;
			else
				return false;
		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * 判断是否是时间
	 * 
	 * @param src
	 * @return false/true
	 * @throws Exception
	 */
	public static boolean isLongTime(String src) throws Exception {
		// The pattern needs colons, so text such as "235959" fails to parse and returns false.
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		Date date;

		try {
			date = formatter.parse(src);
			if (date != null)
				return true;
			else
				return false;
		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * 从Map中取值，如果不存在返回‘’
	 * 
	 * @param map
	 * @param key
	 * @return 字段符串
	 * @throws Exception
	 */
	public String getMapValue(Map<String, String> map, String key) throws Exception {
		// A null map, a missing key and a key mapped to null all give the empty string.
		if (map == null) {
			return "";
		}

		String value;
		value = map.get(key);
		if (value == null) {
			value = "";
		}

		return value;
	}

	/**
	 * 从集合中取值，集合为空返回‘’
	 * 
	 * @param list
	 * @param i
	 * @return 字段符串
	 * @throws Exception
	 */
	public String getListCyscly(List<String> list, int i) throws Exception {
		// A null list returns the empty string. An index at or past the end throws with a message
		// naming the list and the index, and a negative index is passed on to list.get.
		try {
			if (list == null) {
				return "";
			}

			if (i >= list.size()) {
				throw new Exception("集合" + list + " 大小跟循环数" + i + "不符!");
			}

			return list.get(i);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 获取编码，固定为UTF-8
	 * 
	 * @return
	 */
	public static String getEncoding() {

		return "UTF-8";
	}

	public static int countTax(String msgStr, String tax) throws Exception {
		try {
			// A backslash is put before tax so that a single regex metacharacter such as "|" or
			// "." matches literally. Non-overlapping matches are counted: "|" in "a|b|c" gives 2.
			String regexStr = "\\" + tax;
			Pattern p = Pattern.compile(regexStr, Pattern.DOTALL);
			Matcher m = p.matcher(msgStr);
			int i = 0;
			while (m.find()) {
				i++;
			}

			return i;
		} catch (Exception e) {
			throw new Exception("统计字符串的" + tax + "数目时发生错误!" + ErrorLogUtil.getThrowableStackMsg(e));
		}
	}

	/**
	 * Null, empty and unparseable text all give 0, so a real 0 cannot be told apart from bad
	 * input.
	 */
	public static int StringToInt(String src) {
		try {
			if (src == null || "".equals(src)) {
				return 0;
			}
			return Integer.parseInt(src);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The empty string gets no separate check here; it still yields defaultValue because parseInt
	 * fails on it.
	 */
	public static int StringToInt(String src, int defaultValue) {
		try {
			if (src == null) {
				return defaultValue;
			}
			return Integer.parseInt(src);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static boolean PathIsExist(String path) {
		File file = new File(path);

		if (file.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the address that the local host name resolves to, which may be a loopback address,
	 * or "0" when the name cannot be resolved.
	 */
	public static String getIp() {

		String ip = "";

		InetAddress addr = null;

		try {
			addr = InetAddress.getLocalHost();
			ip = addr.getHostAddress();
		} catch (UnknownHostException e) {

			ip = "0";
		}

		return ip;

	}

	/**
	 * Collects each non-overlapping match of regex in order; an empty list means there was no
	 * match.
	 */
	public static List<String> getStrForRegex(String str, String regex) throws Exception {

		Pattern p = Pattern.compile(regex);

		// 拿出查询字符串进行查询
		Matcher m = p.matcher(str);

		// 新建一个ArrayList保存所有匹配结果
		List<String> l = new ArrayList<String>();

		while (m.find()) {

			l.add(m.group());
		}

		return l;
	}

	/**
	 * A file source is copied straight to dstFile. A directory source is mirrored by creating
	 * dstFile and each subdirectory and then recursing, with plain files handed to copyFile.
	 * copyFile's boolean result is not checked here, so a failed file copy does not stop the walk.
	 */
	public static void FileToFile(String srcFile, String dstFile) throws Exception {
		File src = new File(srcFile);
		File dst = new File(dstFile);

		if (!dst.exists() && src.isDirectory()) {
			dst.mkdir();
		}

		if (src.isDirectory()) {
			File[] files = src.listFiles();
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				String name = f.getAbsolutePath();// 得到绝对路径
				String fileName = f.getName();// 得到文件名称
				String dstFileName = dstFile + File.separator + fileName;// 目标路径
				if (f.isDirectory()) {
					File temp = new File(dstFileName);

					if (!temp.exists()) {
						temp.mkdir();
					}
					FileToFile(name, dstFileName);// 递归。
				} else {
					copyFile(name, dstFileName);
				}

			}
		} else {
			copyFile(srcFile, dstFile);
		}
	}

	/**
	 * Copies in 2048-byte chunks and returns false on any exception. The finally block closes both
	 * streams and ignores close errors; a stream that was never opened is still null, so its close
	 * throws and that error is ignored too.
	 */
	public static boolean copyFile(String srcFile, String distFile) {

		int i = 0;
		byte[] b = new byte[2048];
		File f = null;
		FileInputStream fis = null;
		FileOutputStream fop = null;
		try {

			f = new File(srcFile);
			fis = new FileInputStream(f);
			fop = new FileOutputStream(distFile);

			while ((i = fis.read(b)) != -1) {
				fop.write(b, 0, i);
			}

			fop.flush();
		} catch (Exception e) {
			return false;
		} finally {
			try {
				fis.close();
			} catch (Exception e) {
			}
			try {
				fop.close();
			} catch (Exception e) {
			}
		}
		return true;

	}

	/**
	 * Returns the absolute paths of files under the directory at any depth, and appends each bare
	 * file name to fileNameList in the same order.
	 */
	public static List<String> selectFiles(String fileName, String filter, List<String> fileNameList) {

		File file = new File(fileName);
		File[] subFile = file.listFiles();
		return selectAllFile(subFile, filter, fileNameList);

	}

	private static List<String> selectAllFile(File[] subFile, String filter, List<String> fileNameList) {

		List<String> fileList = new ArrayList<String>();

		for (int i = 0; i < subFile.length; i++) {
			// Anything that is not a plain file is treated as a directory and descended into.
			if (subFile[i].isFile()) {
				fileList.add(subFile[i].getAbsolutePath());
				fileNameList.add(subFile[i].getName());
			} else {
				File[] grandFile = subFile[i].listFiles();
				fileList.addAll(selectAllFile(grandFile, filter, fileNameList));
			}
		}

		return fileList;

	}

	/**
	 * 获取本机MAC地址
	 * 
	 * @return 00-00-00-00-00-00
	 */
	public static String getMacAddress() {
		// Formats the hardware address of the interface bound to the local host address as
		// dash-separated uppercase hex pairs. Any failure, including a null interface, gives the
		// all-zero form, and so does an interface without a hardware address.
		StringBuffer buf = new StringBuffer();
		InetAddress inet = null;
		NetworkInterface net = null;
		byte[] mac = null;
		String macStr = "";
		try {
			inet = InetAddress.getLocalHost();
			net = NetworkInterface.getByInetAddress(inet);
			mac = net.getHardwareAddress();
		} catch (Throwable t) {
			return "00-00-00-00-00-00";
		}
		if (mac != null) {
			for (int i = 0; i < mac.length; i++) {
				if (i > 0) {
					buf.append("-");
				}
				String temp = Integer.toHexString(mac[i] & 0xff);
				if (temp.length() == 1) {
					// 0 + temp is string concatenation, so a single digit such as "a" becomes
					// "0a".
					temp = 0 + temp;
				}
				buf.append(temp);
			}
			macStr = buf.toString().toUpperCase();
		} else {
			macStr = "00-00-00-00-00-00";
		}
		return macStr;
	}

	/**
	 * ASCII字符原样保留，全角字符转为半角，其他字符转为unicode转义形式
	 * @param utf8Str
	 * @return
	 */
	public static String utf8ToUnicode(String utf8Str) {
		char[] myBuffer = utf8Str.toCharArray();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < utf8Str.length(); i++) {
			Character.UnicodeBlock ub = Character.UnicodeBlock.of(myBuffer[i]);
			if (ub == Character.UnicodeBlock.BASIC_LATIN) {
				sb.append(myBuffer[i]);
			} else if (ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
				int j = (int) myBuffer[i] - 65248;
				sb.append((char) j);
			} else {
				String hexS = String.format("%04x", (int) myBuffer[i]);
				String unicode = "\\u" + hexS;
				sb.append(unicode.toLowerCase());
			}
		}
		return sb.toString();
	}

	/**
	 * unicode 转 汉字
	 * @param unicodeStr
	 * @return
	 */
	public static String unicodeToGbk(String unicodeStr){
		int index = 0;
		StringBuffer buffer = new StringBuffer();

		int unicodeLen = unicodeStr.length();
		while(index<unicodeLen){
			// 不完整或非十六进制的转义按原文保留
			if(index<unicodeLen-5&&"\\u".equals(unicodeStr.substring(index, index+2))&&unicodeStr.substring(index+2, index+6).matches("\\p{XDigit}{4}")){
				String charStr = unicodeStr.substring(index+2, index+6);
				char letter = (char) Integer.parseInt(charStr, 16);
				buffer.append(letter);
				index=index+6;
			}else{
				buffer.append(unicodeStr.charAt(index));
				index++;
			}
		}
		return buffer.toString();
	}
}
