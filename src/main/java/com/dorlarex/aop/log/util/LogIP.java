/*
 * Logback pattern converter that writes the host address and server name, computed once in
 * Constant, into each log event.
 */
package com.dorlarex.aop.log.util;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.dorlarex.aop.constant.Constant;

/**
 * 日志打印工具
 * logback转换器，输出本机IP及域名
 */
public class LogIP extends ClassicConverter {
    public String convert(ILoggingEvent event) {
		return Constant.IPANDDOMAIN;
	}
}
