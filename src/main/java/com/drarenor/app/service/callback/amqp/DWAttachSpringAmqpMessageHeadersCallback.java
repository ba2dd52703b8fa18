/*
 * Supplies the header check and header write that DWAttachRequiredHeadersCallback calls, so
 * service chain values it is given can be attached to the headers of an outgoing Spring AMQP
 * Message.
 */
package com.drarenor.app.service.callback.amqp;

import com.drarenor.app.service.callback.DWAttachRequiredHeadersCallback;
import com.drarenor.app.service.callback.DWServiceChainDataProvider;

import java.util.Set;

import org.springframework.amqp.core.Message;

/**
 * add service chain data to spring amqp message header
 */
public class DWAttachSpringAmqpMessageHeadersCallback extends DWAttachRequiredHeadersCallback<Message> {
	public DWAttachSpringAmqpMessageHeadersCallback(Set<DWServiceChainDataProvider> dataProviders) {
		super(dataProviders);
	}
	
	@Override
	public void before(Message context) {
		super.before(context);
	}

	@Override
	protected boolean contains(Message context, String headerKey) {
		// Checks the raw header map, so a key stored with a null value still counts as present.
		return context.getMessageProperties().getHeaders().containsKey(headerKey);
	}
	
	@Override
	protected void put(Message context, String headerKey, Object headerValue) {
		// setHeader replaces any value already stored under the same key.
		context.getMessageProperties().setHeader(headerKey, headerValue);
	}
}
