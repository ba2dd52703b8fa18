/*
 * Reads each received message's headers to set up the service chain context, then returns the same
 * message.
 */
package com.drarenor.app.service.processor.amqp;

import com.drarenor.app.service.utils.DWServiceChainUtils;

import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessagePostProcessor;

/**
 * 用于设置消息接收时servicechain相关设置
 */
public class DWRabbitTemplateMessageReceivingPostProcessor implements MessagePostProcessor {

	@Override
	public Message postProcessMessage(Message message) throws AmqpException {

		// The headers map's get is passed as a lookup function, so initContext reads header values
		// by key.
		DWServiceChainUtils.initContext(message.getMessageProperties().getHeaders()::get);

		return message;
	}

}
