/*
 * Starts an embedded Jetty server whose one servlet calls a GreetService taken from the Spring
 * context in example-aop.xml. Each GET request passes through RequestFilter and then WebAopFilter.
 * The servlet may store the login parameter as the session user, then writes the greeting followed
 * by the current service id. An IllegalArgumentException from the service becomes a 400 response
 * carrying its message.
 */
package com.dorlarex.aop.example;

import com.dorlarex.aop.constant.Constant;
import com.dorlarex.aop.log.LogAopFormat;
import com.dorlarex.aop.log.tool.RequestFilter;
import com.dorlarex.aop.log.tool.WebAopFilter;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 示例web应用：Jetty中注册RequestFilter、WebAopFilter，Spring AOP织入LogAopFormat
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// With no argument the server listens on 8080; join blocks until the server stops.
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).join();
	}

	/**
	 * 启动服务，端口为0时取空闲端口
	 * @param port
	 * @return
	 */
	public static Server start(int port) throws Exception {
		final GreetService service = new ClassPathXmlApplicationContext("example-aop.xml").getBean(GreetService.class);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addFilter(RequestFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		// Registration order puts RequestFilter ahead of WebAopFilter in each request's chain.
		context.addFilter(WebAopFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(new ServletHolder(new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
				if (req.getParameter("login") != null) {
					req.getSession().setAttribute(Constant.userName, req.getParameter("login"));
				}
				try {
					res.getWriter().println(service.greet(req.getParameter("name")) + " " + LogAopFormat.getLogServiceID());
				} catch (IllegalArgumentException e) {
					res.setStatus(400);
					res.getWriter().println(e.getMessage());
				}
			}
		}), "/*");
		Server server = new Server(port);
		server.setHandler(context);
		server.start();
		return server;
	}
}
