/*
 * A MessagePostProcessor that passes each received message to every initializer in the
 * constructor's list, in list order, and then returns the same message.
 */
package com.drarenor.app.service.processor.amqp.ex;

import com.drarenor.app.service.callback.DWServiceChainInitializer;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessagePostProcessor;

/**
 * 用于设置消息接收时servicechain相关设置
 */
public class DWReceiveSpringAmqpMessageHeadersPostProcessor implements MessagePostProcessor {

    private static Log log = LogFactory.getLog(DWReceiveSpringAmqpMessageHeadersPostProcessor.class);

    /**
     * The list must not be null, because postProcessMessage iterates it without checking.
     */
    private List<DWServiceChainInitializer<Message>> initializerList;

    public DWReceiveSpringAmqpMessageHeadersPostProcessor(List<DWServiceChainInitializer<Message>> initializerList) {
        this.initializerList = initializerList;
    }

    @Override
    public Message postProcessMessage(Message message) throws AmqpException {

        // An initializer that throws stops the initializers after it, and the exception propagates
        // out of postProcessMessage.
        for (DWServiceChainInitializer<Message> initializer : initializerList) {
            initializer.init(message);
        }

        return message;
    }

}
