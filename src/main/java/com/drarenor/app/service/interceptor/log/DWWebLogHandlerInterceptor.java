/*
 * Logs each web API request and response for Spring MVC. preHandle copies tracing headers and a
 * module.service.method node id into the Log4j thread context, logs the request parameters or
 * body, and stores the start time in a thread-local. afterCompletion rebuilds the node id, logs
 * the elapsed time, the response size and optionally the body, then clears the whole thread
 * context. Both calls must run on the same thread in that order, because the start time passes
 * through the thread-local. Size and body come from the response only when it is a
 * ContentCachingResponseWrapper.
 */
package com.drarenor.app.service.interceptor.log;

import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.DWTargetAPI;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.util.ContentCachingResponseWrapper;

/**
 * Api日誌攔截器
 */
public class DWWebLogHandlerInterceptor implements HandlerInterceptor {

	private static final Logger logger = LoggerFactory.getLogger(DWWebLogHandlerInterceptor.class);
	private static final String WEB_PARAM_CONSOLE_ENABLE = "dw.log.web.param-console.enable";
	/**
	 * Holds the preHandle timestamp for the current request's thread until afterCompletion removes
	 * it.
	 */
	private final static ThreadLocal<Long> startTime = new ThreadLocal<>();

	private Environment environment;
	
	/**
	 * Api日誌攔截器
	 * @param environment  Spring環境變量
	 */
	public DWWebLogHandlerInterceptor(Environment environment) {
		this.environment = environment;
	}
	
	/**
	 * 打印請求日誌
	 */
	@Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {

        String pSpanID = request.getHeader("Pinpoint-pSpanID");
		String spanID = request.getHeader("Pinpoint-SpanID");
		// When the targetAPI attribute is absent the node id stays empty. Otherwise, for example,
		// module m, service s and method f give m.s.f.
		DWTargetAPI targetAPI = (DWTargetAPI)request.getAttribute("targetAPI");
		String nodeId = "";
		if(targetAPI != null) {
			String moduleName = targetAPI.getHeader().getModuleName();
			DWMethod dwMethod = targetAPI.getMethod();
			String serviceName = targetAPI.getHeader().getServiceName();
			String methodName = dwMethod.getMethodName();
			nodeId = moduleName + "." + serviceName + "." + methodName;
		}
		
		ThreadContext.put("pSpanID", pSpanID);
		ThreadContext.put("nodeType", "web");
		ThreadContext.put("type", "req");
		ThreadContext.put("nodeId", nodeId);
		ThreadContext.put("spanID", spanID);
		
		String console = environment.getProperty(WEB_PARAM_CONSOLE_ENABLE, "false");
		String requestParams ="true".equals(console)?getParams(request):"";
		// Counts bytes in the platform default charset, so "abc" gives 3, and an empty or disabled
		// body gives 0.
		String paramSize = String.valueOf(requestParams.getBytes().length);
		ThreadContext.put("paramSize", paramSize);
		ThreadContext.put("timeConsume", "");
		//需要去掉換行
		logger.info(requestParams.replaceAll("[\r\n]", ""));
		startTime.set(System.currentTimeMillis());
        return true;
    }
	
	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
		DWTargetAPI targetAPI = (DWTargetAPI)request.getAttribute("targetAPI");
		String nodeId = "";
		if(targetAPI != null) {
			String moduleName = targetAPI.getHeader().getModuleName();
			DWMethod dwMethod = targetAPI.getMethod();
			String serviceName = targetAPI.getHeader().getServiceName();
			String methodName = dwMethod.getMethodName();
			nodeId = moduleName + "." + serviceName + "." + methodName;	
		}

		ThreadContext.put("type", "resp");
		ThreadContext.put("nodeId", nodeId);
		ThreadContext.put("nodeType", "web");
		// startTime.get() is unboxed here, so preHandle must already have stored a time on this
		// thread.
		long elapsedTime = System.currentTimeMillis()-startTime.get();
		ThreadContext.put("timeConsume", String.valueOf(elapsedTime));
  		long responseSize = getResponseSize(response);
		String paramSize = String.valueOf(responseSize);
		ThreadContext.put("paramSize", paramSize);
		String console = environment.getProperty(WEB_PARAM_CONSOLE_ENABLE, "false");
		String responseBody = "true".equals(console)?getResponseBody(response):"";
		logger.info(responseBody);
		startTime.remove();
		// Clearing the whole context keeps values from this request out of the next request served
		// by the same pooled thread.
		ThreadContext.clearAll();
	}
	
	/**
	 * 獲取response長度
	 * @param response
	 * @return response長度
	 * @throws IOException
	 */
	private long getResponseSize(HttpServletResponse response) throws IOException {
		// Only the caching wrapper keeps a copy of the written bytes; any other response reports
		// size 0.
		if(!(response instanceof ContentCachingResponseWrapper)) {
			return 0L;
		}else {
			ContentCachingResponseWrapper cachedResponse = (ContentCachingResponseWrapper) response;
			byte[] content = cachedResponse.getContentAsByteArray();
			return content.length;
		}
	}
	
	/**
	 * 獲取post或put的body，若為get只能取得url中有的參數
	 * @param request
	 * @return 回傳參數
	 */
	private String getParams(HttpServletRequest request) {
		StringBuffer requestBody = new StringBuffer();
		try {
			Map<String, String[]> parameterMap = request.getParameterMap();
			// Form or query parameters take precedence over the body. Each value is an array, so
			// ?a=1&a=2 is logged as {"a":["1","2"]}.
			if (parameterMap != null && !parameterMap.isEmpty()) {
				ObjectMapper objectMapper = new ObjectMapper();
				requestBody.append(objectMapper.writeValueAsString(parameterMap));
			} else {
				if ("POST".equalsIgnoreCase(request.getMethod()) || "PUT".equalsIgnoreCase(request.getMethod())) {
					BufferedReader reader = request.getReader();
					String line;
					while ((line = reader.readLine()) != null) {
						// Each line is trimmed and joined with no separator, so line breaks and
						// indentation are dropped from the logged body.
						requestBody.append(line.trim());
					}
				}
			}
		} catch (Exception e) {
			// A parse failure only logs a warning, and whatever was appended before it is still
			// returned.
			logger.warn("入参解析异常");
		}
		return requestBody.toString();
	}
	
	/**
	 * 獲取回復body
	 * @param response
	 * @return 回復body
	 * @throws IOException
	 */
	private String getResponseBody(HttpServletResponse response) throws IOException {
		if(!(response instanceof ContentCachingResponseWrapper)) {
			return "";
		}else {
			ContentCachingResponseWrapper cachedResponse = (ContentCachingResponseWrapper) response;
			byte[] content = cachedResponse.getContentAsByteArray();
			// The cached bytes are decoded with the response's declared character encoding.
			return new String(content, cachedResponse.getCharacterEncoding());
		}

	}
}
