/*
 * A MessagePostProcessor that runs every callback in the list supplied at construction, in list
 * order, against each message. Callbacks change the message in place, and the same message is
 * returned.
 */
package com.drarenor.app.service.processor.amqp.ex;

import com.drarenor.app.service.callback.amqp.DWAttachSpringAmqpMessageHeadersCallback;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessagePostProcessor;

/**
 * 用于设置消息发送时servicechain相关设置
 */
public class DWAttachRabbitTemplateMessageHeadersPostProcessor implements MessagePostProcessor {

    private static Log log = LogFactory.getLog(DWAttachRabbitTemplateMessageHeadersPostProcessor.class);

    /**
     * The list must not be null, because postProcessMessage iterates it without checking.
     */
    private List<DWAttachSpringAmqpMessageHeadersCallback> callbackList;

    public DWAttachRabbitTemplateMessageHeadersPostProcessor(List<DWAttachSpringAmqpMessageHeadersCallback> callbackList) {
        this.callbackList = callbackList;
    }

    @Override
    public Message postProcessMessage(Message message) throws AmqpException {

        // A callback that throws stops the callbacks after it, and the exception propagates out of
        // postProcessMessage.
        for (DWAttachSpringAmqpMessageHeadersCallback callback : callbackList) {
            callback.before(message);
        }

        return message;
    }

}
