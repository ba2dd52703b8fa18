/*
 * Puts a DWRabbitTemplateMessageReceivingPostProcessor into every listener container factory's
 * after-receive post-processors, unless one is already there.
 */
package com.drarenor.app.service.processor.amqp;

import com.drarenor.app.service.processor.DWAbstractInvokerBeanProcessor;
import com.drarenor.app.service.processor.DWInvokerBeanContainerBeanProcessor;

import org.springframework.amqp.core.MessagePostProcessor;
import org.springframework.amqp.rabbit.config.AbstractRabbitListenerContainerFactory;

/**
 * RabbitListener服务链处理器，用于调用过程的服务链管理
 */
public class DWRabbitListenerContainerFactoryInvokerBeanProcessor extends DWAbstractInvokerBeanProcessor<AbstractRabbitListenerContainerFactory> {

    @Override
    protected Object innerProcess(AbstractRabbitListenerContainerFactory bean, String beanName) throws Exception {

		// This reads the factory's afterReceivePostProcessors field by reflection, so the name
		// must match a field in the factory's class hierarchy.
		MessagePostProcessor[] afterReceivePostProcessors = DWInvokerBeanContainerBeanProcessor.getFieldArrayValue(
				bean, "afterReceivePostProcessors", MessagePostProcessor.class, DWRabbitTemplateMessageReceivingPostProcessor.class);

		// Null means a receiving processor is already present, and the factory's processors are
		// left unchanged.
		if (afterReceivePostProcessors != null) {
			bean.setAfterReceivePostProcessors(afterReceivePostProcessors);
		}

		return bean;
    }
    
}
