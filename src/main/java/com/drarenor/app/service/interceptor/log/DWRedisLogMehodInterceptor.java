/*
 * Logs each Redis command around the intercepted method. It finds the key argument and builds a
 * node id from the method name and the key. It logs that as a Redis request in the Log4j thread
 * context, runs the call, then logs the elapsed milliseconds and, when enabled, the result.
 */
package com.drarenor.app.service.interceptor.log;

import java.lang.reflect.Parameter;
import java.util.Arrays;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

/**
 * Redis指令記錄攔輓器
 */
public class DWRedisLogMehodInterceptor implements MethodInterceptor {

	private static final Logger logger = LoggerFactory.getLogger(DWRedisLogMehodInterceptor.class);
	private Environment environment;
	
	/**
	 * Redis日誌攔截器
	 * @param environment  Spring環境變量
	 */
	public DWRedisLogMehodInterceptor(Environment environment) { 
		this.environment = environment;
	}
	
	/**
	 * 進行Redis指令記錄
	 */
	@Override
	public Object invoke(MethodInvocation methodInvocation) throws Throwable {
		
		ThreadContext.put("nodeType", "redis");
		ThreadContext.put("paramSize", "");
		ThreadContext.put("timeConsume", "");

		//標記Key指令
		Parameter[] parameters = methodInvocation.getMethod().getParameters();
		// If no parameter is literally named "key", or parameter names were not compiled in, index
		// 0 stays in place. The first argument is then treated as the key.
		int keyIndex = 0;
		for(int i=0; i<parameters.length; i++) {
			String paramName = parameters[i].getName();
			if("key".equals(paramName)) {
				keyIndex = i;
				break;
			}
		}
		
		//獲取方法執行的參數
		Object[] arg = methodInvocation.getArguments();
		String methodName = methodInvocation.getMethod().getName();
		Object key = arg[keyIndex];
		String keyStr = "";
		
		//判斷key的類型，可能為String、Object[]或其他
		if(key instanceof String) {
			keyStr = (String)key;
		}else if(key instanceof Object[]){
			keyStr = Arrays.toString((Object[])key);			
		}else {
			keyStr = String.valueOf(key);			
		}
		
		// For example, method get with key user:1 gives get.user:1. An Object[] key {a, b} on del
		// gives del.[a, b], and a null key becomes the text null.
		String nodeId = methodName+"."+keyStr;
		
		ThreadContext.put("type", "redis-req");
		ThreadContext.put("nodeId", nodeId);
		logger.info("execute " + nodeId);
		
		//執行前的方法
		long startTime = System.currentTimeMillis();
		
		/** 執行欲攔截的方法 */
		Object result = methodInvocation.proceed();
		//執行後的方法
		long endTime = System.currentTimeMillis();
		long executionTime = endTime - startTime;
		//-----log-----//
			ThreadContext.put("type", "redis-resp");
			ThreadContext.put("timeConsume", String.valueOf(executionTime));
			
			//-----執行結果-----//
			String console = environment.getProperty("dw.log.redis.param-console.enable", "false");
			// Only the exact property value "true" logs the result. Anything else logs an empty
			// message so the response line is still written.
			if("true".equals(console)) {
				logger.info("{}", result);
			}else {
				logger.info("");
			}
		return result;
	}
}
