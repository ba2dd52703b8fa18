/*
 * Calls remove on the current DWServiceContext for each incoming AMQP message.
 */
package com.drarenor.app.service.callback.amqp;

import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.callback.DWServiceChainInitializer;

import org.springframework.amqp.core.Message;
import org.springframework.core.Ordered;

public class DWSpringAmqpServiceContextInitializer implements DWServiceChainInitializer<Message>, Ordered {
	@Override
	public void init(Message context) {
		DWServiceContext.getContext().remove();
	}

	@Override
	public int getOrder() {
		// HIGHEST_PRECEDENCE is Integer.MIN_VALUE, so this is MIN_VALUE + 10, which sorts ahead of
		// any Ordered object with a larger value.
		return Ordered.HIGHEST_PRECEDENCE + 10;
	}

}
