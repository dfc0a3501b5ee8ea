/*
 * Holds the login user, client address and request URI given at construction; only the user has a
 * getter.
 */
package com.dorlarex.aop.log.model;

/**
 * 请求信息：登录人、客户端IP、请求URI
 */
public class ReqModel {

	private String user;

	private String remoteAddr;

	private String requestURI;

	public ReqModel(String user, String remoteAddr, String requestURI) {
		this.user = user;
		this.remoteAddr = remoteAddr;
		this.requestURI = requestURI;
	}

	public String getUser() {
		return user;
	}

}
