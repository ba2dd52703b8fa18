/*
 * Lets service chain code write headers into each outgoing message before publish, then returns
 * the same message.
 */
package com.drarenor.app.service.processor.amqp;

import com.drarenor.app.service.utils.DWServiceChainUtils;

import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessagePostProcessor;

/**
 * 用于设置消息发送时servicechain相关设置
 */
public class DWRabbitTemplateMessageSendingPostProcessor implements MessagePostProcessor {

	@Override
	public Message postProcessMessage(Message message) throws AmqpException {

		// The headers map's put is passed, so every key and value the utility emits becomes a
		// header on this message.
		DWServiceChainUtils.beforeInvokeOutterAPI(message.getMessageProperties().getHeaders()::put);

		return message;
	}

}
