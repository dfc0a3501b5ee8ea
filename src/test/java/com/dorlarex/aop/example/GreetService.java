/*
 * Returns "hi", the name, and the current method id; a null or empty name throws
 * IllegalArgumentException before any greeting is built.
 */
package com.dorlarex.aop.example;

import com.dorlarex.aop.log.LogAopFormat;
import com.dorlarex.aop.log.util.LogAnnotation;

/**
 * 示例业务类：没有接口，Spring代理其类，方法上的@LogAnnotation可见
 */
public class GreetService {

	@LogAnnotation(description = "问候")
	public String greet(String name) {
		if (name == null || "".equals(name)) {
			throw new IllegalArgumentException("name is empty");
		}
		return "hi " + name + " " + LogAopFormat.getLogMethodID();
	}
}
