/*
 * Servlet filter that times each request through the rest of the chain and writes one AOPLOG line
 * with the service id, a per-pass UUID, the session user, the URI and the elapsed milliseconds. It
 * keeps its own per-thread depth and UUID maps, separate from LogAopFormat's and keyed
 * threadId|depth, so re-entering the filter on the same thread gets its own id. When the outermost
 * pass ends it clears the service id in AopThreadLocal, so the next request on that thread gets a
 * new one.
 */
package com.dorlarex.aop.log.tool;

import com.dorlarex.aop.constant.AopThreadLocal;
import com.dorlarex.aop.constant.Constant;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.safehaus.uuid.UUIDGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebAopFilter implements Filter{
	
	private static Logger aopLog = LoggerFactory.getLogger( "AOPLOG" );
	
	private static Map<String,String> threadData = new ConcurrentHashMap<String,String>(); 
	
	private static Map<String,Integer> threadNum = new ConcurrentHashMap<String,Integer>(); 

	public void init(FilterConfig filterConfig) throws ServletException {
		
	}
	
	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {
		
		HttpServletRequest request = (HttpServletRequest)req;	
		 if( Constant.port == 0 ){
			 Constant.port = req.getServerPort();
		}
		 
		beforeThreadNum();
		long startTime = System.currentTimeMillis();
		try{
			chain.doFilter(req, res);
		}catch(Throwable e){
			// If the chain throws, the depth and UUID are unwound without logging, then the
			// throwable is rethrown.
			afterThreadNum();
			throw e;
		}
		long endTime = System.currentTimeMillis();
		long times = endTime - startTime;//执行时间
		
		// Logged before afterThreadNum so getMethodId still finds this pass's UUID; getServiceId
		// reuses an id set during the request, such as one from LogAopFormat, or creates one here.
		aopLog.info("["+ getServiceId()+"] ["+getMethodId() + "] [" + WebAopFilter.getLoginUser()+ "] [" + request.getRequestURI()+ "]" + " ["+ times + "]");
		
		afterThreadNum();
	}
	
	public void destroy() {
		
	}
	
	
	/**
	 * 线程管理
	 */
	private void beforeThreadNum(){
		String threadID = getThreadId();
		if( threadNum.get( threadID ) == null ){
			threadNum.put( threadID , 1 );
		}else{
			threadNum.put( threadID , threadNum.get( threadID ) + 1 );
		}
		// Each pass stores a new UUID under threadId|depth.
		threadData.put(threadID + "|" +  threadNum.get(threadID) , getUuid());
	}
	
	/**
	 * 线程管理
	 */
	private void afterThreadNum(){
		String threadID = getThreadId();
		threadData.remove( threadID + "|" + threadNum.get(threadID) );
		// Depth 1 marks the outermost pass; removing it and nulling the service id makes the next
		// request on this thread start fresh.
		if ( threadNum.get( threadID ).intValue() == 1 ){
			threadNum.remove( threadID );
			AopThreadLocal.setAopServiceid(null);
		}else{
			threadNum.put( threadID , threadNum.get(threadID) -1 );
		}
	}
	
	/**
	 * 记录方法ID
	 * @return
	 */
	private static String getMethodId(){
		
		String threadID = getThreadId();
		
		return threadData.get(threadID + "|" +  threadNum.get(threadID) );
		
	}
	
	/**
	 * 记录登录人
	 * @return
	 */
	public static String getLoginUser(){
		if( AopThreadLocal.getThreadLocalRequest() !=null){
			return AopThreadLocal.getThreadLocalRequest().getUser();
		}else{
			return null;
		}
	}
	/**
	 * 取线程ID
	 * @return
	 */
	private static String getThreadId(){
		return String.valueOf( Thread.currentThread().getId() );
	}
	
	/**
	 * 取服务ID，没有时生成UUID
	 * @return
	 */
	private static String getServiceId(){
		String serviceID = null;
		if(AopThreadLocal.getAopServiceid()!=null){
			serviceID = AopThreadLocal.getAopServiceid();
		}else{
			serviceID =getUuid();
			AopThreadLocal.setAopServiceid(serviceID);
		}
		return serviceID;
	}
	
	/**
	 * 生成UUID
	 * @return
	 */
	private static String getUuid(){
		return UUIDGenerator.getInstance().generateRandomBasedUUID().toString();
	}
}
