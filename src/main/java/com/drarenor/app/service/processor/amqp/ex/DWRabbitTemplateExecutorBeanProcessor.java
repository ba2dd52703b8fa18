/*
 * Adds a shared before-publish processor and a shared after-receive processor to each
 * RabbitTemplate through the template's own add methods, instead of through reflection.
 */
package com.drarenor.app.service.processor.amqp.ex;

import com.drarenor.app.service.processor.DWAbstractInvokerBeanProcessor;

import org.springframework.amqp.core.MessagePostProcessor;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

/**
 * RabbitTemplate服务链处理器，用于调用过程的服务链管理
 */
public class DWRabbitTemplateExecutorBeanProcessor extends DWAbstractInvokerBeanProcessor<RabbitTemplate> {

    private DWAttachRabbitTemplateMessageHeadersPostProcessor beforePublishPostProcessor;
    private DWReceiveSpringAmqpMessageHeadersPostProcessor afterReceivePostProcessor;

    /**
     * Both instances are shared by every template this processor handles.
     */
    public DWRabbitTemplateExecutorBeanProcessor(DWAttachRabbitTemplateMessageHeadersPostProcessor beforePublishPostProcessor,
                                                 DWReceiveSpringAmqpMessageHeadersPostProcessor afterReceivePostProcessor) {
        this.beforePublishPostProcessor = beforePublishPostProcessor;
        this.afterReceivePostProcessor = afterReceivePostProcessor;
    }

    /**
     * 对RabbitTemplate进行servicechain相关内容进行监听
     *
     * @param bean
     * @param beanName
     * @return
     * @throws Exception
     */
    @Override
    protected Object innerProcess(RabbitTemplate bean, String beanName) throws Exception {

        // Unlike the reflective helpers, this makes no check for an existing instance of either
        // type before adding.
        bean.addBeforePublishPostProcessors(new MessagePostProcessor[]{beforePublishPostProcessor});
        // The receive processor is added even when adding the publish processor changed nothing.
        bean.addAfterReceivePostProcessors(new MessagePostProcessor[]{afterReceivePostProcessor});

        return bean;
    }

}
