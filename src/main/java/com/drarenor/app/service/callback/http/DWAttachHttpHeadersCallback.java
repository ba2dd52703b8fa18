/*
 * Lets the header-attaching callback target an Apache HttpClient request, checking and setting
 * headers directly on the request object.
 */
package com.drarenor.app.service.callback.http;

import com.drarenor.app.service.callback.DWAttachRequiredHeadersCallback;
import com.drarenor.app.service.callback.DWServiceChainDataProvider;

import java.util.Set;

import org.apache.http.client.methods.HttpUriRequest;

public class DWAttachHttpHeadersCallback extends DWAttachRequiredHeadersCallback<HttpUriRequest> {
	public DWAttachHttpHeadersCallback(Set<DWServiceChainDataProvider> dataProviders) {
		super(dataProviders);
	}
	
	@Override
	protected boolean contains(HttpUriRequest context, String headerKey) {
		return context.containsHeader(headerKey);
	}
	
	@Override
	protected void put(HttpUriRequest context, String headerKey, Object headerValue) {
		// HTTP headers are text, so the value is stored in its toString form, and a null value
		// throws here; setHeader overwrites any header with the same name.
		context.setHeader(headerKey, headerValue.toString());
	}
}
