/*
 * Before each Spring MVC handler runs, fills the service chain context from the incoming HTTP
 * request's headers.
 */
package com.drarenor.app.service.interceptor.http;

import com.drarenor.app.service.utils.DWServiceChainUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;

public class DWServiceChainHttpRequestHandler implements HandlerInterceptor {

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		DWServiceChainUtils.initContext(request::getHeader);
		// Always true, so request handling is never stopped here.
		return true;
	}

}
