/*
 * Adds service chain data to an outgoing Apache HttpClient request by handing the parent a storage
 * that writes each entry onto the request.
 */
package com.drarenor.app.service.interceptor.http;

import com.drarenor.app.service.DWServiceChainInfoStorage;
import com.drarenor.app.service.interceptor.DWCallOuterAPIBaseInterceptor;

import org.apache.http.client.methods.HttpUriRequest;

public class DWHttpClientInterceptor extends DWCallOuterAPIBaseInterceptor<HttpUriRequest> {

	@Override
	protected DWServiceChainInfoStorage getStorage(HttpUriRequest targetArgument) {
		// setHeader replaces any existing header of that name.
		return targetArgument::setHeader;
	}

}
