/*
 * Holds two per-thread values, the current request's ReqModel and a service id, so the filters and
 * the log advice running on the same thread can share them without passing arguments.
 */
package com.dorlarex.aop.constant;

import com.dorlarex.aop.log.model.ReqModel;

public class AopThreadLocal {

	private static ThreadLocal<ReqModel> threadLocalRequest = new ThreadLocal<ReqModel>();
	private static ThreadLocal<String> aopServiceid = new ThreadLocal<String>();

	public static ReqModel getThreadLocalRequest() {
		return threadLocalRequest.get();
	}

	public static void setThreadLocalRequest(ReqModel requestModel) {
		AopThreadLocal.threadLocalRequest.set(requestModel);
	}

	public static String getAopServiceid() {
		return aopServiceid.get();
	}

	public static void setAopServiceid(String serviceid) {
		AopThreadLocal.aopServiceid.set(serviceid);
	}

}
