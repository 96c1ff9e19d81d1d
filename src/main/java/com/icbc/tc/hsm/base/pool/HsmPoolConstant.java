package com.icbc.tc.hsm.base.pool;

/**
 * <p>Title: 加密机连接池常量</p>
 * <p>Description:这里配置加密机连接池中常量的默认值 </p>
 */

public final class HsmPoolConstant {
	
	/** 最大连接数 */
    public static final int MAX_CONNECTION_NUM = 25500;
    
    /** 最小连接数 */
    public static final int MIN_CONNECTION_NUM = 0;
    
    /** 后台巡检线程的时间间隔默认 */
    public static final int DEFAULT_CHECK_INTERVAL = 120000;
    
    /** 后台巡检线程的时间间隔最小值 */
    public static final int MIN_CHECK_INTERVAL = 30000;
    
    /** 默认的连接最大存活时间 */
    public static final int DEFAULT_MAX_LIFECYCLE_TIME = 1000 * 60 * 15;
    
    /** 最小的连接最大存活时间 */
    public static final int MIN_LIFECYCLE_TIME = 1000 * 10;
    
    /** 默认的连接池内无空闲连接的等待时间 */
    public static final int DEFAULT_TIME_OUT = 5000;
    
	/** Socket上的连接超时时间 */
	public static final int DEFAULT_SOCK_TIME_OUT = 5000;
	
	/** 短连接  */
	public static final int SOCK_CONN_TYPE_SHORT = 1;
	
	/** 非短连接  */
	public static final int SOCK_CONN_TYPE_NON_SHORT = 2;
    
}
