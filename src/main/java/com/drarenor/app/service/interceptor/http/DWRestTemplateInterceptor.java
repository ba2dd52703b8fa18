/*
 * Adds service chain data as headers to each RestTemplate request just before it is sent.
 */
package com.drarenor.app.service.interceptor.http;

import com.drarenor.app.service.utils.DWServiceChainUtils;

import java.io.IOException;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class DWRestTemplateInterceptor implements ClientHttpRequestInterceptor {
	@Override
	public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
		// Uses add rather than set, so an existing header gains an extra value instead of being
		// replaced; this must come before execute, which sends the request.
		DWServiceChainUtils.beforeInvokeOutterAPI(request.getHeaders()::add);
		return execution.execute(request, body);
	}
}
