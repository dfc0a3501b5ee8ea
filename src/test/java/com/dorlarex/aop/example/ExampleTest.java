/*
 * Starts the example server on a free port and checks the lines written to the AOPLOG logger,
 * which are captured by an in-memory appender and cleared before each test. The HTTP tests read
 * the method and service ids back from the response body and match them against the bracketed log
 * format, with and without a session user and on failure. Other tests call WebAopFilter directly
 * with a proxied request, run the example-around.xml config, and render the %ipDomain layout word.
 */
package com.dorlarex.aop.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorlarex.aop.constant.AopThreadLocal;
import com.dorlarex.aop.constant.Constant;
import com.dorlarex.aop.log.LogAopFormat;
import com.dorlarex.aop.log.tool.WebAopFilter;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Scanner;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * 通过示例的Jetty、Spring AOP、logback测试各项功能
 */
public class ExampleTest {

	private static Server server;

	/**
	 * prepareForDeferredProcessing fixes each event's formatted message and MDC map when it is
	 * appended, so assertions can still read ipflag after the thread's MDC has changed.
	 */
	private static ListAppender<ILoggingEvent> aopLog = new ListAppender<ILoggingEvent>() {
		protected void append(ILoggingEvent event) {
			event.prepareForDeferredProcessing();
			super.append(event);
		}
	};

	@BeforeClass
	public static void start() throws Exception {
		aopLog.start();
		((Logger) LoggerFactory.getLogger("AOPLOG")).addAppender(aopLog);
		// Port 0 lets Jetty pick a free port; get reads it back from the first connector.
		server = Example.start(0);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Before
	public void clear() {
		aopLog.list.clear();
	}

	private HttpURLConnection get(String query, String cookie) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + "/greet?" + query).openConnection();
		if (cookie != null) {
			conn.setRequestProperty("Cookie", cookie);
		}
		return conn;
	}

	private String read(InputStream in) {
		// The \A delimiter makes next return the whole stream as one token.
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next().trim();
	}

	private String line(int i) {
		return aopLog.list.get(i).getFormattedMessage();
	}

	@Test
	public void logsRequestAndMethodWithLoginUser() throws Exception {
		// This request logs in as erin; only the name=value part of Set-Cookie is kept, so the
		// next request carries the same session.
		String cookie = get("login=erin&name=erin", null).getHeaderField("Set-Cookie").split(";")[0];
		aopLog.list.clear();
		String[] body = read(get("name=erin", cookie).getInputStream()).split(" ");
		// The body splits on spaces as hi, name, method id, service id; for example "hi erin M S"
		// gives methodId M and serviceId S.
		String methodId = body[2], serviceId = body[3];
		// Expects the method-level line first and the request-level line second.
		assertEquals(2, aopLog.list.size());
		assertTrue(line(0), line(0).matches("\\[" + serviceId + "\\] \\[" + methodId
				+ "\\] \\[erin\\] \\[com\\.dorlarex\\.aop\\.example\\.GreetService\\.greet\\] \\[问候\\] \\[\\d+\\]"));
		assertEquals(Constant.IP + "-" + Constant.DOMAIN, aopLog.list.get(0).getMDCPropertyMap().get("ipflag"));
		// The request-level line has its own 36-character hex-and-dash id in the second field, not
		// the method id.
		assertTrue(line(1), line(1).matches("\\[" + serviceId + "\\] \\[[-0-9a-f]{36}\\] \\[erin\\] \\[/greet\\] \\[\\d+\\]"));

		aopLog.list.clear();
		// Without the cookie there is no session user, so the user field is empty and a different
		// service id is issued.
		String otherServiceId = read(get("name=bob", null).getInputStream()).split(" ")[3];
		assertNotEquals(serviceId, otherServiceId);
		assertTrue(line(0), line(0).startsWith("[" + otherServiceId + "] [") && line(0).contains("] [] [com.dorlarex"));
		assertTrue(line(1), line(1).matches("\\[" + otherServiceId + "\\] \\[[-0-9a-f]{36}\\] \\[\\] \\[/greet\\] \\[\\d+\\]"));
	}

	@Test
	public void logsMethodFailure() throws Exception {
		HttpURLConnection conn = get("name=", null);
		assertEquals(400, conn.getResponseCode());
		assertEquals("name is empty", read(conn.getErrorStream()));
		assertTrue(line(0), line(0).endsWith("[com.dorlarex.aop.example.GreetService.greet] [问候] [方法运行异常] [name is empty]"));
		// The second captured event has no ipflag, so the value present for the method line is
		// gone by then.
		assertNull(aopLog.list.get(1).getMDCPropertyMap().get("ipflag"));
	}

	@Test
	public void requestFailureEndsServiceId() throws Exception {
		// The request is a dynamic proxy: every int-returning method gives 80 and every other
		// method gives null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> method.getReturnType() == int.class ? 80 : null);
		try {
			// The chain obtains a service id and then fails; the exception must reach the caller
			// and the thread-local service id must be cleared afterwards.
			new WebAopFilter().doFilter(request, null, (req, res) -> {
				LogAopFormat.getLogServiceID();
				throw new ServletException("down");
			});
			fail();
		} catch (ServletException e) {
		}
		assertNull(AopThreadLocal.getAopServiceid());
	}

	@Test
	public void aroundReturnsResultAndLogsOnce() {
		// greet runs once successfully and once with an empty name, yet only one AOPLOG line is
		// expected, and no method id or ipflag may remain on the thread.
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("example-around.xml");
		String result = context.getBean(GreetService.class).greet("erin");
		try {
			context.getBean(GreetService.class).greet("");
			fail();
		} catch (IllegalArgumentException e) {
		}
		context.close();
		assertNull(LogAopFormat.getLogMethodID());
		assertNull(MDC.get("ipflag"));
		assertEquals(1, aopLog.list.size());
		// The method id is the second bracketed field: "[S] [M] [...]" splits into "[S", "M", … so
		// the greeting must end with M.
		String methodId = line(0).split("\\] \\[")[1];
		assertEquals("hi erin " + methodId, result);
		assertTrue(line(0), line(0).contains("] [com.dorlarex.aop.example.GreetService.greet] [问候] ["));
	}

	@Test
	public void logIpPrintsAddressAndDomain() throws Exception {
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		PatternLayout layout = new PatternLayout();
		layout.setContext(context);
		layout.setPattern("%ipDomain");
		layout.start();
		Logger logger = context.getLogger("test");
		String out = layout.doLayout(new LoggingEvent("test", logger, Level.INFO, "m", null, null));
		// %ipDomain must render the local host address, a colon, and example.
		assertEquals(InetAddress.getLocalHost().getHostAddress() + ":example", out);
	}
}
