/*
 * Gathers static values used in log lines: the local host address, the server port recorded by the
 * request filters, the server name system property, and the session attribute name read from the
 * logAop resource bundle.
 */
package com.dorlarex.aop.constant;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.ResourceBundle;

public class Constant{

	// 本地服务器IP
	public static String IP = null;
	// 本地端口
	public static int port = 0;
	// 域名
	public static final String DOMAIN = System.getProperty("weblogic.Name");
	// 本地web工程域名
	public static final String IPFLAG="ipflag";
	// 工程用户变量名
	public static final String userName = (ResourceBundle.getBundle("logAop",Locale.getDefault()).getString("loginName_Variable") == null) ? "" 
																	:ResourceBundle.getBundle("logAop",Locale.getDefault()).getString("loginName_Variable");
	// IP与域名
	public static final String IPANDDOMAIN ;

	static{
		if (IP == null) {
			try {
				IP = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		// Field initializers run in textual order before this block, so IP is resolved first and
		// this value is built once at class load as address:name.
		IPANDDOMAIN=IP+":"+DOMAIN;
	}
}
