/*
 * Copies service chain values from an incoming AMQP message into the current DWServiceContext
 * request headers, once for each provider held by the manager, using the provider's source key
 * both to read the message header and to name the request header.
 */
package com.drarenor.app.service.callback.amqp;

import com.drarenor.app.service.DWServiceChainDataProviderManager;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.callback.DWServiceChainDataProvider;
import com.drarenor.app.service.callback.DWServiceChainInitializer;

import org.springframework.amqp.core.Message;

public class DWRestoreServiceContextRequestHeadersInitializer implements DWServiceChainInitializer<Message> {
	private DWServiceChainDataProviderManager dataProviderManager;
	
	public DWRestoreServiceContextRequestHeadersInitializer(DWServiceChainDataProviderManager dataProviderManager) {
		this.dataProviderManager = dataProviderManager;
	}

	@Override
	public void init(Message context) {
		for(DWServiceChainDataProvider dataProvider : this.dataProviderManager.getDataProviders()) {
			String key = dataProvider.getSourceKey();
			// The value keeps whatever type the message header carried; it is not converted to a
			// string.
			Object value = context.getMessageProperties().getHeaders().get(key);
			
			// Headers absent from the message or holding null are skipped, which leaves any value
			// already stored under that key untouched.
			if(value != null)
				DWServiceContext.getContext().getRequestHeader().put(dataProvider.getSourceKey(), value);
		}
	}

}
