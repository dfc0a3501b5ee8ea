/*
 * Servlet filter that, before passing each request down the chain, records the server port once.
 * It also stores, for the current thread, a ReqModel holding the session user, the client address
 * and the request URI, which the log classes read through AopThreadLocal.
 */
package com.dorlarex.aop.log.tool;

import com.dorlarex.aop.constant.AopThreadLocal;
import com.dorlarex.aop.constant.Constant;
import com.dorlarex.aop.log.model.ReqModel;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class RequestFilter implements Filter{
	
	public void init(FilterConfig filterConfig) throws ServletException {
	}
	
	public void destroy() {
	}

	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest)req;	
		 // The port is taken from the first request only; later requests keep that value.
		 if( Constant.port == 0 ){
			 Constant.port = req.getServerPort();
		}
		//线程变量，记录登录客户信息
		AopThreadLocal.setThreadLocalRequest(new ReqModel((request.getSession().getAttribute(Constant.userName) == null) ? "" 
															: request.getSession().getAttribute(Constant.userName).toString(),
															req.getRemoteAddr(), 
															request.getRequestURI()));

		chain.doFilter(req, res);
	}

}
