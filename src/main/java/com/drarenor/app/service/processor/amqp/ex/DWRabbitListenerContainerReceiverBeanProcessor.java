/*
 * Adds a shared, injected receive post-processor to each listener container factory's
 * after-receive post-processors. It is added only when no instance of its class is there yet.
 */
package com.drarenor.app.service.processor.amqp.ex;

import com.drarenor.app.service.processor.DWAbstractInvokerBeanProcessor;
import com.drarenor.app.service.processor.DWInvokerBeanContainerBeanProcessor;

import org.springframework.amqp.core.MessagePostProcessor;
import org.springframework.amqp.rabbit.config.AbstractRabbitListenerContainerFactory;

/**
 * AbstractRabbitListenerContainerFactory服务链处理器，用于调用过程的服务链管理
 */
public class DWRabbitListenerContainerReceiverBeanProcessor extends DWAbstractInvokerBeanProcessor<AbstractRabbitListenerContainerFactory> {

    private DWReceiveSpringAmqpMessageHeadersPostProcessor afterReceivePostProcessor;

    /**
     * The same instance is added to every accepting factory, so its state is shared across all of
     * them.
     */
    public DWRabbitListenerContainerReceiverBeanProcessor(DWReceiveSpringAmqpMessageHeadersPostProcessor afterReceivePostProcessor) {
        this.afterReceivePostProcessor = afterReceivePostProcessor;
    }

    @Override
    protected Object innerProcess(AbstractRabbitListenerContainerFactory factory, String beanName) throws Exception {

        // The match uses the injected instance's class, so any existing element of that class, or
        // of a subclass, blocks the add.
        MessagePostProcessor[] afterReceivePostProcessors =
                DWInvokerBeanContainerBeanProcessor.getFieldArrayValueWithNecessaryInstance(
                        factory, "afterReceivePostProcessors", MessagePostProcessor.class, afterReceivePostProcessor);

        // Null means it is already present. Otherwise the array has the old processors followed by
        // the new one.
        if (afterReceivePostProcessors != null) {
            factory.setAfterReceivePostProcessors(afterReceivePostProcessors);
        }

        return factory;
    }

}
