/*
 * Provides AspectJ advice that times intercepted methods and writes one line per call to the
 * AOPLOG logger. For each thread it keeps a nesting depth in threadNum. Each entry into the advice
 * raises the depth and stores a fresh UUID and a start time under the key threadId|depth, so
 * nested calls on one thread get separate ids and timings. Exit paths log, then drop those keys
 * and lower the depth, removing it at zero. The service id lives in AopThreadLocal and is reused
 * across calls on a thread until WebAopFilter clears it.
 */
package com.dorlarex.aop.log;

import com.dorlarex.aop.constant.AopThreadLocal;
import com.dorlarex.aop.constant.Constant;
import com.dorlarex.aop.log.util.LogAnnotation;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.safehaus.uuid.UUIDGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class LogAopFormat {

	private static Logger aopLog = LoggerFactory.getLogger( "AOPLOG" );

	private static Map<String,String> threadData = new ConcurrentHashMap<String,String>();

	private static Map<String,Integer> threadNum = new ConcurrentHashMap<String,Integer>();

	private static Map<String,Long> threadTime = new ConcurrentHashMap<String,Long>();


	/**
	 * 前置通知(Before)：在目标方法被调用之前调用通知功能；
	 * @param JoinPoint
	 */
	public void beforeMethod( JoinPoint jointPoint ) {
		// Adds the host-and-server tag to the MDC for log patterns only when it is absent or
		// empty.
		if(MDC.get(Constant.IPFLAG)==null||"".equals(MDC.get(Constant.IPFLAG))){
			MDC.put(Constant.IPFLAG,Constant.IP+"-"+Constant.DOMAIN);
		}
		beforeThreadNum( jointPoint );
		// The start time is stored after the depth is raised, so its key matches the one
		// afterMethod reads; for example, a second nested call on thread 12 uses key 12|2.
		threadTime.put( getThreadId() + "|" + threadNum.get( getThreadId() ), System.currentTimeMillis() );
	}

	/**
	 * 返回通知(AfterReturning)：在目标方法正常完成后调用通知；
	 * @param JoinPoint
	 */
	public void afterMethod( JoinPoint jointPoint ) {
		long endTime = System.currentTimeMillis();

		// Reads the start time under the current depth, so it must run before afterThreadNum
		// lowers the depth and removes the key.
		long times = endTime - threadTime.get( getThreadId() + "|" + threadNum.get( getThreadId() ) );

		logPrint( jointPoint," [" + times + "]" );

		afterThreadNum( jointPoint );

		MDC.remove(Constant.IPFLAG);
	}

	/**
	 * 环绕通知(Around)：将通知织入到目标方法的两头；
	 * @param ProceedingJoinPoint
	 */
	public Object aroundMethod(ProceedingJoinPoint jointPoint) throws Throwable{
		Object result = null;
		try{
			beforeMethod( jointPoint );
			result = jointPoint.proceed();
			// afterMethod runs only when proceed returns normally; it logs the elapsed time and
			// unwinds the depth.
			afterMethod( jointPoint );
		} catch (Throwable e) {
			// On any throwable, the depth and keys are unwound and the MDC tag is dropped without
			// logging a line, then the same throwable is rethrown.
			e.printStackTrace();
			afterThreadNum( jointPoint );
			MDC.remove(Constant.IPFLAG);
			throw e;
		}
		return result;
	}

	/**
	 * 异常通知(AfterThrowing)：在方法号抛出异常时，将通知织入；
	 * @param JoinPoint
	 * @param ex
	 */
	public void afterThrowing( JoinPoint jointPoint, Exception ex ) {
		// Logs the exception message in place of an elapsed time.
		logPrint(jointPoint," [方法运行异常] [" + ex.getMessage() + "]");

		afterThreadNum( jointPoint );

		MDC.remove(Constant.IPFLAG);
	}

	

	/**
	 * 取注解的description字段值
	 * @param JoinPoint
	 * @return
	 */
	private String getDescription( JoinPoint jointPoint ){

		Method method = getMethod(jointPoint);

		LogAnnotation ann = method.getAnnotation(LogAnnotation.class);

		if( ann != null ){
			return ann.description();
		}

		// Methods without LogAnnotation are logged with the description NONE.
		return "NONE";
	}

	/**
	 * 记录方法ID
	 * @return
	 */
	private static String getMethodId(){

		String threadID = getThreadId();

		// Returns the UUID of the innermost active call on this thread, or null when the thread
		// has no depth entry.
		return threadData.get(threadID + "|" +  threadNum.get(threadID) );

	}

	/**
	 * 取线程ID
	 * @return
	 */
	private static String getThreadId(){
		return String.valueOf( Thread.currentThread().getId() );
	}

	/**
	 * 取类名
	 * @param JoinPoint
	 * @return ClassName
	 */
	private String getClassName(JoinPoint jointPoint) {
		return jointPoint.getSignature().getDeclaringTypeName();
	}

	/**
	 * 取方法名
	 * @param JoinPoint
	 * @return methodName
	 */
	private String getMethodName(JoinPoint jointPoint) {
		return jointPoint.getSignature().getName();
	}

	/**
	 * 生成UUID
	 * @return
	 */
	private static String getUuid(){
		return UUIDGenerator.getInstance().generateRandomBasedUUID().toString();
	}

	private static String getServiceId(){
		String serviceID = null;

		// The service id is created lazily by the first log line on a thread and stored, so later
		// lines on that thread share it.
		if(AopThreadLocal.getAopServiceid()!=null){
			serviceID = AopThreadLocal.getAopServiceid();
		}else{
			serviceID =getUuid();
			AopThreadLocal.setAopServiceid(serviceID);
		}

		return serviceID;
	}


	/**
	 * 线程管理
	 * @param JoinPoint
	 */
	private void afterThreadNum( JoinPoint jointPoint ){

		if( threadNum == null ){
			return;
		}

		String threadID = getThreadId();

		// Keys are removed using the depth before it is decremented, which matches the keys
		// beforeThreadNum wrote.
		threadData.remove( threadID + "|" + threadNum.get(threadID) );

		threadTime.remove( threadID + "|" + threadNum.get(threadID) );

		Integer  itg = threadNum.get( threadID );

		if( itg != null ){

			// Depth 1 means the outermost call is finishing, so the entry is removed rather than
			// kept at 0.
			if ( threadNum.get( threadID ).intValue() == 1 ){
				threadNum.remove( threadID );
			}else{
				threadNum.put( threadID , threadNum.get(threadID) -1 );
			}
		}
	}

	/**
	 * 线程管理
	 * @param JoinPoint
	 */
	private void beforeThreadNum( JoinPoint jointPoint ){

		String threadID = getThreadId();

		if( threadNum.get( threadID ) == null ){
			threadNum.put( threadID , 1 );
		}else{
			threadNum.put( threadID , threadNum.get( threadID ) + 1 );
		}

		// Each call gets its own UUID, which logPrint prints as the method id.
		threadData.put(threadID + "|" +  threadNum.get(threadID) , getUuid());
	}

	/**
	 * 日志打印
	 * @param JoinPoint
	 * @param message
	 */
	private void logPrint( JoinPoint jointPoint, String message ){
		//打印AOP_LOG格式日志
		aopLog.info("[" + getServiceId() + "] [" + getMethodId() + "] [" + getLoginUser() +"] [" + getClassName( jointPoint ) + "." +
												getMethodName(jointPoint) + "] [" + getDescription( jointPoint ) + "]" + message );
	}

	/**
	 * Exposes the current method and service ids so other code on the same thread can tag its own
	 * output with them.
	 */
	public static String getLogMethodID(){

		return getMethodId();
	}

	public static String getLogServiceID(){

		return getServiceId();
	}

	public static String getLoginUser(){

		// Returns null when no ReqModel has been set for this thread, for example by
		// RequestFilter.
		if( AopThreadLocal.getThreadLocalRequest() !=null){
			return AopThreadLocal.getThreadLocalRequest().getUser();
		}else{
			return null;
		}
	}

	/**
	 * 取方法
	 * @param JoinPoint
	 */
	private Method getMethod( JoinPoint jointPoint ){

		// The cast requires advice bound to method join points; the Method obtained lets
		// getDescription read its annotation.
		MethodSignature signature = (MethodSignature)jointPoint.getSignature();

		return signature.getMethod();
	}

	public static String getIpAndDDomain(){
		return Constant.IPANDDOMAIN;
	}
}
