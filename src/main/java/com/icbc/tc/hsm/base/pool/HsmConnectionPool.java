/*
 * Pools HSM connections in two concurrent queues, free and used, and keeps totalConnection, a
 * count that also covers slots reserved while a connection is still being created. connectionClass
 * and hostList must be set before initPool. initPool fills the pool up to the minimum, creating
 * connections of that class against random hosts, and then starts two daemon checker threads that
 * call back into the pool. getConnection takes a free connection, or else reserves a slot and
 * creates one, or else waits on freeQueue. releaseConnection puts the connection back as free or
 * closes it. Most changes lock the pool instance, while waiting and notifying use freeQueue's
 * monitor.
 */
package com.icbc.tc.hsm.base.pool;

import com.icbc.tc.communication.base.CheckFreeTimeThread;
import com.icbc.tc.communication.base.CheckMinConnThread;
import com.icbc.tc.communication.base.Connection;
import com.icbc.tc.communication.base.ConnectionPool;
import com.icbc.tc.communication.base.ConnectionPoolException;
import com.icbc.tc.communication.base.ConnectionTimeoutException;
import com.icbc.tc.communication.base.CreateConnectionThread;
import com.icbc.tc.communication.base.HostInfo;

import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Title: 加密机连接池</p>
 */
public class HsmConnectionPool implements ConnectionPool{
	
	private static Logger PoolLog = LoggerFactory.getLogger(HsmConnectionPool.class);
	/**
     * 空闲队列
     */
    protected ConcurrentLinkedQueue<Connection> freeQueue;
    /**
     * 使用队列
     */
    protected ConcurrentLinkedQueue<Connection> usedQueue;
    /**
     * 连接的实现类
     */
    protected Class<?> connectionClass = null;
    /**
     * 多台加密机可连接
     */
    private List<HostInfo> hostList;
    /**
     * 当前连接的数量
     */
    protected int totalConnection;
    /**
     * 连接池允许的最小连接数
     */
    protected int minConnection = HsmPoolConstant.MIN_CONNECTION_NUM;
    /**
     * 连接池允许的最大连接数
     */
    protected int maxConnection = HsmPoolConstant.MAX_CONNECTION_NUM;
    /**
     * 空闲连接自创建起存活超过maxLifeCycleTime毫秒，则物理销毁该连接
     */
    protected int maxLifeCycleTime = HsmPoolConstant.DEFAULT_MAX_LIFECYCLE_TIME;
    /**
     * 连接池管理程序CheckFreeTimeThread、CheckMinConnThread多长时间巡检一次，
     * 不宜过长，否则连接池管理程序不能及时根据配置生成新连接
     */
    protected int checkInterval = HsmPoolConstant.DEFAULT_CHECK_INTERVAL;
    /**
     * 加密机连接池内无空闲连接时等待多长时间取连接，单位:毫秒
     */
    protected int waittimeout = HsmPoolConstant.DEFAULT_TIME_OUT;
    /**
     * sock连接的超时时间
     */
    protected int socktimeout = HsmPoolConstant.DEFAULT_SOCK_TIME_OUT;
    /**
     * 是否是短连接，1表示短连接获取
     */
    protected int shortConnect = HsmPoolConstant.SOCK_CONN_TYPE_NON_SHORT;

 	// 空闲状态的检查
 	private Thread checkFreeConn = null;
 	
 	// 连接池最少连接数的检查
 	private Thread checkMinConn = null;
 	
    /**
     * 构造函数，创建两个队列
     */
    public HsmConnectionPool()
    {
        // With concurrent queues, the wait loop can test freeQueue while holding only freeQueue's
        // monitor and not the pool lock.
        freeQueue = new ConcurrentLinkedQueue<Connection>();
        usedQueue = new ConcurrentLinkedQueue<Connection>();
    }

	public void setWaitTimeout(int timeout) {
		this.waittimeout = timeout;
	}

	public int getWaitTimeout() {
		return waittimeout;
	}

	public void setSockTimeout(int timeout) {
		this.socktimeout = timeout;
	}

	public int getSockTimeout() {
		return this.socktimeout;
	}
	
	/**
	 * 通过类名直接设置链接类型
	 * @param clsname
	 * @throws ClassNotFoundException
	 */
	public void setClassName(String clsname) throws ClassNotFoundException{
		// createNew later calls newInstance on this class and casts the result to Connection. The
		// class therefore needs a no-argument constructor and must implement Connection; otherwise
		// every create logs an error and yields null.
		connectionClass = Class.forName(clsname);
	}
	
	/**
	 * 获得链接类型
	 * @return 链接类型的class
	 */
	public Class<?> getConnectionClass() {
		return connectionClass;
	}

    /**
	 * 设置最大链接数
	 * @param maxc 最大链接数
	 */
	public void setMaxConnections(int maxc)
    {
        // A value above MAX_CONNECTION_NUM (25500) leaves the current maximum unchanged.
        if (maxc <= HsmPoolConstant.MAX_CONNECTION_NUM){
            maxConnection = maxc;
        }
    }
    
    /**
     * 获得最大连接数
     * @return 最大连接数
     */
    public int getMaxConnections(){
        return maxConnection;
    }
    
    /**
	 * 设置最小链接数
	 * @param minc 最小链接数
	 */
    public void setMinConnections(int minc){
        // A value is accepted only in the range 1..maxConnection, so set the maximum first. For
        // example, with a maximum of 10, setMinConnections(12) is ignored and the minimum stays at
        // its default of 0.
        if (minc >= 1 && minc <= maxConnection){
            minConnection = minc;
        }
    }

    public int getMinConnections(){
        return minConnection;
    }

    public int getCurrentConnections(){
        return totalConnection;
    }

    public void setConnectionType(int connType){
    	// Any value other than 1 (short) or 2 (non-short) is ignored.
    	if (connType == HsmPoolConstant.SOCK_CONN_TYPE_SHORT 
    			|| connType == HsmPoolConstant.SOCK_CONN_TYPE_NON_SHORT){
    		shortConnect = connType;	
    	}
    }
    
    public int getConnectionType(){
    	return shortConnect;
    }

    public void setCheckInterval(int interval){
        // Intervals below 30000 ms are ignored and the current value, 120000 ms by default, is
        // kept.
        if (interval >= HsmPoolConstant.MIN_CHECK_INTERVAL){
            checkInterval = interval;
        }
    }
    
    public int getCheckInterval(){
        return checkInterval;
    }
    
    public void setmaxLifeCycleTime(int lifetime){
        // Lifetimes below 10000 ms are ignored. The default is 900000 ms, which is 15 minutes.
        if (lifetime >= HsmPoolConstant.MIN_LIFECYCLE_TIME){
            maxLifeCycleTime = lifetime;
        }
    }

    public int getmaxLifeCycleTime(){
        return maxLifeCycleTime;
    }

	public void initPool() {
    	// initPoolConn first calls destroyPool, which interrupts any checker threads already
    	// running, and only then does initPoolDeamon start new ones.
    	initPoolConn();
    	initPoolDeamon();
	}
    
	public void initPoolConn(){
		//先释放该池所有连接 	
        destroyPool();
        //检查最小的连接池连接数，并创建足量的新连接
        for (int k = 0 ; k < getMinConnections(); k++){
            // createNew returns null when the connect fails, and that pass then adds nothing. The
            // pool can therefore start with fewer than minConnection connections.
            Connection conn = createNew();
            if (conn != null){
                try{
                    addNew(conn);
                    PoolLog.info("->HsmPool:initialize,新增第"+k+"连接成功");
                }
                catch (ConnectionPoolException e){
                	PoolLog.error("->hsmPool连接池初始化(创建连接)失败",e);
                	// addNew refuses a connection when the pool is full or already holds it. The
                	// socket already opened is closed here instead of being dropped open.
                	release(conn);
                }
            }
        }
        PoolLog.info("->HsmPool连接池已经被装载成功");
	}
	
	/**
	 * 连接池后台巡检线程任务同步超过 maxLifeCycleTime 生命周期的或低于最小连接数的连接
	 * 
	 * @see CheckFreeTimeThread
	 * @see CheckMinConnThread
	 */
	public void initPoolDeamon(){
		int inter = getCheckInterval();
        // Both threads get the same interval and this pool. As daemon threads they do not keep the
        // JVM running, and destroyPool interrupts them.
        checkFreeConn = new Thread(new CheckFreeTimeThread(inter,this));
        checkFreeConn.setName("连接池空闲连接检查线程");
        checkFreeConn.setDaemon(true);
        checkFreeConn.start();
        checkMinConn = new Thread(new CheckMinConnThread(inter,this));
        checkMinConn.setName("连接池最小连接数检查线程");
        checkMinConn.setDaemon(true);
        checkMinConn.start();
	}
 
    /**
	 * 检查空闲连接，借用定时器执行，
	 * 空闲连接自创建起存活超过maxLifeCycleTime后，则立即物理销毁该连接
	 * 	 
	 * @see CheckFreeTimeThread
	 * @see CheckMinConnThread
	 */
	public synchronized void checkFreeTime(){
		try {
			PoolLog.info("空闲连接检查线程：确认当前使用和空闲连接分别为: 空闲:"+freeQueue.size()+" 使用:"+usedQueue.size()+"，如果有线程超过"+maxLifeCycleTime+"生存时间则将被销毁");
			// Age counts from creation, not from last use, and only free connections are checked.
			// For example, with a 900000 ms lifetime, a connection created 16 minutes ago is
			// closed on the next pass even if it was just returned.
			Iterator<Connection> freeQueueIterator = freeQueue.iterator();
            long now = System.currentTimeMillis();
            while (freeQueueIterator.hasNext()) {
            	Connection con = freeQueueIterator.next();
                //如果该连接存活时间过长，立刻销毁
                long creT = con.getCreateTime();
                if (now - creT > maxLifeCycleTime) {
                	// Removing through the queue while iterating does not throw, because
                	// ConcurrentLinkedQueue iterators are weakly consistent. Holding the pool lock
                	// stops turnToUsed from handing this connection out in between.
                	freeQueue.remove(con);
                    release(con);
                    con = null;
                    // Lowering the count frees the slot for isPoolLack and
                    // increaseTotalConnection.
                    totalConnection--;
                }
            }
		} catch (Exception e) {
			PoolLog.error("检查最小连接数异常"+e.toString(),e);
		}
	}
	
	/**
     * 取连接，如果无空闲连接,则等待timeout毫秒
     */
    public Connection turnToUsed(int timeout) throws java.lang.InterruptedException{
        Connection conn  = null;
        long begin = System.currentTimeMillis();
        int  leavetime = timeout;
        do{
            // A timeout of zero or less makes the method return null at once, without polling.
            if (leavetime <= 0) {
                break;
            }
            synchronized (freeQueue) {
                // Waking only means a connection may be available. Another caller can take it
                // first, so the loop polls again and keeps waiting for the remaining time. A
                // connection returned before the wait is taken without waiting.
                if (freeQueue.isEmpty()) {
                    freeQueue.wait(leavetime);
                }
            }
            long now = System.currentTimeMillis();
            // The remaining time is timeout minus elapsed time. For example, with timeout 5000, a
            // caller woken after 1200 ms that finds no connection gets leavetime 3800 and waits
            // again. Once leavetime reaches 0 or below, the loop ends with null.
            leavetime = timeout - (int) (now - begin);
            //把freeQueue中的第一个连接取出放到conn中
            conn = turnToUsed();
            if (conn != null) {
                break;
            }
        }while (true);
        return conn;
    }

    /**
     * 将connection从空闲区转换到使用区
     */
    public synchronized Connection turnToUsed(){
    	Connection conn = null;
        try {
			// The empty test, the poll and the add to usedQueue run under the pool lock. Other
			// synchronized methods therefore never see the connection missing from both queues.
			if (freeQueue.isEmpty()) {
			    conn = null;
			}
			else{
			    conn = freeQueue.poll();
			    usedQueue.add(conn);
			}
		} catch (Exception e) {
			PoolLog.error("连接从空闲状态转换为使用状态异常",e);
		}
        
        return conn;
    }

    /**
     * 将一个connection从使用的队列中移到空闲的队列中，并唤醒等待线程
     */
    public synchronized void turnToFree(Connection conn){
        //把conn从usedQueue移到freeQueue中，并notify
        usedQueue.remove(conn);
        // The connection is added before notify, so the woken waiter can find it, and one notify
        // matches the one connection freed. Lock order here is the pool, then freeQueue. The
        // waiter gives up freeQueue before it takes the pool lock in turnToUsed, so the two locks
        // are never held in reverse order.
        freeQueue.add(conn);
        synchronized (freeQueue) {
            //可能有线程正在等待
            freeQueue.notify();
        }
    }

    /**
     * 获取一个Connection<br>
     */
    public Connection getConnection() throws ConnectionTimeoutException, ConnectionPoolException, java.lang.InterruptedException {
    	//取空闲的
        Connection conn = turnToUsed();
        if (conn == null) {
        	//如果空闲区为空则取新的
            if (!increaseTotalConnection()) {
                // When the pool is full, the caller waits up to waittimeout (5000 ms by default)
                // for a connection that another caller releases.
                conn = turnToUsed(waittimeout);
                if (conn == null){
                	PoolLog.error("->ConnectionPool 连接池的连接数达到上限且无空闲连接,使用数["+usedQueue.size()+
                			"],空闲数["+freeQueue.size()+"],配置最大连接数["+getCurrentConnections()+"]");
                    throw new ConnectionPoolException("连接池中连接数已到最大连接，并且无空闲连接");
                }
            }else{
            	// The check and the reservation above are one step, so concurrent callers see the
            	// pool as fuller and cannot exceed maxConnection; the slot then counts the new
            	// connection.
            	conn = CreateConnectionThread.createConnection(waittimeout, this);
            	PoolLog.debug("->ConnectionPool 创建新的加密连接:"+conn);
            	if (conn == null){
            		// A failed connect gives the reserved slot back.
            		decreaseTotalConnection();
                	throw new ConnectionTimeoutException("同"+toString()+"不能正常建立连接");
                }
            	// A new connection goes straight to usedQueue. The reservation has already counted
            	// it, so addUsed, which would count it again, is not called.
            	usedQueue.add(conn);
            }
        }
        PoolLog.debug("->ConnectionPool 获取加密连接："+conn);
		return conn;	
	}

    /**
     * 用完释放，一共有三个动作
     *
     * 动作一，判断是否是短连接
     * 短连接正常结束无需监测，则直接释放该连接；
     *
     * 动作二,查看连接正常情况,不正常则直接释放该连接
     *
     * 动作三，用<code>turnToFree(conn)</code>将连接从使用区转移到空闲区
     */
    public void releaseConnection(Connection conn){
        if(conn != null){
            // In short mode every connection is marked abnormal and closed after one use, whatever
            // its state.
            if(this.shortConnect == HsmPoolConstant.SOCK_CONN_TYPE_SHORT){
                conn.setConnectAbnormal();
                releaseErrorConnection(conn);
                PoolLog.debug("->SignatureConnectionPool 释放连接，短连接用完接销毁掉");
                return;
            }
            // HsmConnection marks a connection abnormal after a failed send or receive. Such a
            // connection is closed here and is not reused.
            if(!conn.isConnectNormal()){
                releaseErrorConnection(conn);
                PoolLog.debug("->SignatureConnectionPool 释放连接，连接不正常直接销毁掉");
                return;
            }
            //把conn从usedQueue移到freeQueue中，并notify 置状态为出于空闲中
            turnToFree(conn);
            PoolLog.debug("->SignatureConnectionPool 释放连接，从使用池移动到空闲池");
        }
    }
    
    /**
     * 从使用区移除并物理销毁一个连接
     */
    public synchronized void releaseErrorConnection(Connection conn){
        //如果该连接存在于usedQueue,则物理和逻辑删除
        if (usedQueue.contains(conn)){
        	usedQueue.remove(conn);
        	release(conn);
        	conn = null;
        	totalConnection--;
        }
    }

    /**
     * 物理销毁一个连接
     */
    protected void release(Connection c){
		// A close that fails is only logged, so callers still drop the connection and adjust the
		// count.
		try {
			//加密连接的关闭
			c.close();
		} catch (Exception e) {
			PoolLog.error("释放连接失败",e);
		}
    }

    /**
     * 添加一个新的连接主机信息
     */
    private void addNewHost(HostInfo host) {
    	// HostInfo.equals finds duplicates, so a host shared by many connections is listed once.
    	// hostList must already be set, because nothing here creates it.
    	int s = hostList.size();
    	for(int i=0; i<s; i++) {
    		if (hostList.get(i).equals(host)) {
    			return;
    		}
    	}
		hostList.add(host);
	}
    
    /**
     * 添加一个新的connection到空闲区
     */
    public synchronized void addNew(Connection conn) throws ConnectionPoolException{
        // The fullness check comes first. For example, with a maximum of 10 and totalConnection at
        // 10, the add is rejected even if the connection is already in the pool.
        if (isPoolFull() ) {
            throw new ConnectionPoolException("连接池已满,新连接无法加入连接池:"+conn.getHostIp());
        }
        if(! freeQueue.contains(conn)) {
        	freeQueue.add(conn);
			synchronized (freeQueue) {
				freeQueue.notify();
			}
			// Registering the host lets getRandHost choose it for later creates.
			addNewHost(conn.getHostInfo());
			totalConnection++;
        }else {
        	throw new ConnectionPoolException("连接池中已经存在相同连接:"+conn.getCreateTime());
        }
    }

    /**
     * 判断连接池是否已满，即已经达到maxConnection
     */
    public boolean isPoolFull(){
        // The count includes slots reserved for connections still being created.
        return (totalConnection >= maxConnection);
    }
    
    /**
     * 选取一个随机的主机连接
     */
    public HostInfo getRandHost() {
    	int s = hostList.size();
    	Random r = new Random();
		// nextInt(s) returns a value from 0 to s-1, so each of 3 hosts is picked about a third of
		// the time. An empty hostList makes nextInt throw IllegalArgumentException.
		int randnum = r.nextInt(s); //生成随机数
		HostInfo host = hostList.get(randnum);
		return host;
	}
    
    /**
     * 通过connectionClass创建一个新的connection实体对象并连接随机选取的主机
     */
    public Connection createNew(){
        Connection conn = null;
        HostInfo host = getRandHost();
        try{
        	// Failures from here on, whether in instantiation, the cast or the connect, are logged
        	// and give null instead of an exception.
        	conn = (Connection)connectionClass.newInstance();
        	conn.setHostIp(host.getHostIp());
            conn.setPort(host.getPort());
            // 设置连接超时的时间
            conn.setTimeout(this.getSockTimeout());
            conn.connect();
        }catch(Exception e) {
            PoolLog.error("无法连接服务器"+host.getHostIp()+"端口号"+host.getPort(),e);
            conn = null;
        }
        return conn;
    }
    
    /**
     * 判断连接池是否达到配置要求
     */
	public boolean isPoolLack() {
        // The comparison counts used, free and reserved connections against minConnection.
        return (totalConnection < minConnection);
    }

    /**
     * 添加一个connection到使用区
     */
    public synchronized void addUsed(Connection conn){
        // This counts a connection that enters use outside getConnection. No check against
        // maxConnection is made here.
        usedQueue.add(conn);
        totalConnection++;
    }

    /**
     * 获得空闲区连接的数量，包括所有已创建的空间队列的长度
     */
    public synchronized int getFreeCount(){
        return freeQueue.size();
    }
    
    protected synchronized boolean increaseTotalConnection()
    {
        // The check and the increment happen under one lock. For example, with a maximum of 2 and
        // totalConnection at 1, the first caller gets true and raises the count to 2, and the next
        // caller gets false and waits.
        if (isPoolFull()) {
            return false;
        }
        totalConnection++;
        return true;
    }
    
    protected synchronized void decreaseTotalConnection()
    {
        // This gives back the slot reserved by increaseTotalConnection after a create fails.
        totalConnection--;
    }
    
    /**
     * 获得使用区conne的数量,包括所有已创建的忙碌队列的长度
     */
    public synchronized int getUsedCount(){
        return usedQueue.size();
    }
    
    /**
     * 释放所有的连接,包括空闲和忙碌的
     */
    public synchronized void releaseAll(){
        try{
            // A close that throws is logged by release and the remaining closes go on.
            while (!freeQueue.isEmpty()) {
            	// 从空闲队列中得到一个元素，清除其引用
            	Connection conn = freeQueue.poll();
            	release(conn);
            	conn = null;
            }
            while (!usedQueue.isEmpty()) {
            	// 从忙碌队列中得到一个元素，清除其引用
            	Connection conn = usedQueue.poll();
                release(conn);
                conn = null;
            }
            // The count is reset only after both queues are emptied. Connections still held by
            // callers are closed as well.
            totalConnection = 0;
        }catch (Exception e){
        	PoolLog.error("释放连接失败",e);
        }
    }
    
    /**
     * 释放所有的连接并终结后台
     */
	public void destroyPool() {
		releaseAll();
		// The null checks cover a pool whose threads were never started, as on the first call from
		// initPoolConn.
		if (checkFreeConn != null) {
			checkFreeConn.interrupt();
		}
		if (checkMinConn != null) {
			checkMinConn.interrupt();
		}
	}
	
	public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append("加载成功！");
		// Appends every registered host after a fixed prefix, which needs hostList to be set.
		Iterator<HostInfo> iterator = hostList.iterator();
		while (iterator.hasNext()){
			buf.append(iterator.next());
		}
		return buf.toString();
	}

	public List<HostInfo> getHostList() {
		return hostList;
	}

	public void setHostList(List<HostInfo> hostList) {
		this.hostList = hostList;
	}
	
}
