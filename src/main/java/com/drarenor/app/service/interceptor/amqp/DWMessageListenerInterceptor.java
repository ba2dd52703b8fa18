/*
 * On the consuming side of AMQP, fills the service chain context from an incoming message's
 * headers before the listener runs, rather than writing headers for an outgoing call.
 */
package com.drarenor.app.service.interceptor.amqp;

import com.drarenor.app.service.DWServiceChainInfoStorage;
import com.drarenor.app.service.interceptor.DWCallOuterAPIBaseInterceptor;
import com.drarenor.app.service.utils.DWServiceChainUtils;

import org.springframework.amqp.core.Message;

public class DWMessageListenerInterceptor extends DWCallOuterAPIBaseInterceptor<Message> {

	@Override
	protected void beforeInvoke(Message targetArgument) {
		// Overriding beforeInvoke bypasses the parent's storage path, so getStorage is never
		// reached; header lookup is passed as a key-to-value function.
		DWServiceChainUtils.initContext(targetArgument.getMessageProperties().getHeaders()::get);
	}

	@Override
	protected DWServiceChainInfoStorage getStorage(Message targetArgument) {
		// Consumer端不負責服務的呼叫, 故這裡留null值即可
		return null;
	}

}
