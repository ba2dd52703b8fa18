/*
 * Logs a database call around the intercepted method. Before the call it fills the Log4j thread
 * context with db markers and logs the SQL argument. After the call it records the elapsed
 * milliseconds and logs either the result or an empty message. Context keys are overwritten but
 * never cleared here, so later lines on the same thread still carry them. If the call throws, the
 * exception passes through and only the request line is logged.
 */
package com.drarenor.app.service.interceptor.log;

import java.lang.reflect.Parameter;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

/**
 * DB指令記錄攔輓器
 */
public class DWDbLogMehodInterceptor implements MethodInterceptor {

	private static final Logger logger = LoggerFactory.getLogger(DWDbLogMehodInterceptor.class);
	private Environment environment;
	
	/**
	 * DB日誌攔截器
	 * @param environment  Spring環境變量
	 */
	public DWDbLogMehodInterceptor(Environment environment) { 
		this.environment = environment;
	}
	
	/**
	 * 進行DB指令記錄
	 */
	@Override
	public Object invoke(MethodInvocation methodInvocation) throws Throwable {
		//-----log-----//
		ThreadContext.put("nodeType", "db");
		ThreadContext.put("paramSize", "");
		ThreadContext.put("timeConsume", "");

		//標記SQL指令
		Parameter[] parameters = methodInvocation.getMethod().getParameters();
		// Parameter names are real only when the class was compiled with parameter names kept.
		// Otherwise no name matches "sql", and index 0, the first argument, is logged as the SQL.
		int sqlIndex = 0;
		for(int i=0; i<parameters.length; i++) {
			String paramName = parameters[i].getName();
			if("sql".equals(paramName)) {
				sqlIndex = i;
				break;
			}
		}
		
		//獲取方法執行的參數
		Object[] arg = methodInvocation.getArguments();
		
		//-----log-----//
		ThreadContext.put("type", "db-req");

		String sql = (String)arg[sqlIndex];
		logger.info(sql);
		
		/** 執行欲攔截的方法 */
		long startTime = System.currentTimeMillis();
		Object result = methodInvocation.proceed();
		//執行後的方法
		long endTime = System.currentTimeMillis();
		long executionTime = endTime - startTime;
		//-----log-----//
			ThreadContext.put("type", "db-resp");
			ThreadContext.put("timeConsume", String.valueOf(executionTime));
			//-----執行結果-----//
			String console = environment.getProperty("dw.log.db.param-console.enable", "false");
			if("true".equals(console)) {
				logger.info("{}",result);
			}else {
				logger.info("");
			}
		
		return result;
	}
}
