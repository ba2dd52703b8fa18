/*
 * Logs each MongoDB template call, using the invoked method name as the node id in the Log4j
 * thread context. It logs a start line, runs the call, then records the elapsed milliseconds and
 * logs the result or an empty message. Context keys are overwritten, not cleared, so later log
 * lines on the thread still carry them.
 */
package com.drarenor.app.service.interceptor.log;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

/**
 * MongoDB指令記錄攔輓器
 */
public class DWMongoTemplateInterceptor implements MethodInterceptor {

	private static final Logger logger = LoggerFactory.getLogger(DWMongoTemplateInterceptor.class);
	private Environment environment;
	
	/**
	 * MongoDB日誌攔截器
	 * @param environment  Spring環境變量
	 */
	public DWMongoTemplateInterceptor(Environment environment) { 
		this.environment = environment;
	}
	
	/**
	 * 進行MongoDB指令記錄
	 */
	@Override
	public Object invoke(MethodInvocation methodInvocation) throws Throwable {
		
				//-----log-----//
				ThreadContext.put("nodeType", "MongoDB");
				ThreadContext.put("paramSize", "");
				ThreadContext.put("timeConsume", "");
		
		//獲取方法名稱
		String methodName = methodInvocation.getMethod().getName();
		ThreadContext.put("type", "mongdb-req");
		ThreadContext.put("nodeId", methodName);
		logger.info("execute "+ methodName);
		
		//執行前的方法
		long startTime = System.currentTimeMillis();

		/** 執行欲攔截的方法 */
		Object result = methodInvocation.proceed();
		//執行後的方法
		long endTime = System.currentTimeMillis();
		long executionTime = endTime - startTime;
		//-----log-----//
			ThreadContext.put("type", "mongdb-resp");
			ThreadContext.put("timeConsume", String.valueOf(executionTime));
			//-----執行結果-----//
			String console = environment.getProperty("dw.log.mongdb.param-console.enable", "false");
			// Only the exact string "true" enables result logging, which prints the result through
			// its toString. Any other value, including "TRUE", logs an empty message instead.
			if("true".equals(console)) {
				logger.info("{}", result);
			}else {
				logger.info("");
			}
		return result;
	}
}
