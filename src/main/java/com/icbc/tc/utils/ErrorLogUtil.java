package com.icbc.tc.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常日志工具类
 * 
 */
public class ErrorLogUtil {
	private ErrorLogUtil() { // 私有构造函数 静态类 不提供实例
	}

	/**
	 * 取得异常的完整堆栈信息
	 * 
	 * @param t 异常
	 * @return 堆栈信息文本
	 */
	public static String getThrowableStackMsg(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// A null t throws NullPointerException here; the text includes the cause chain.
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
}
