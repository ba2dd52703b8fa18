/*
 * For each RabbitTemplate, adds a sending post-processor before publish and a receiving
 * post-processor after receive. Each step adds its processor only when no instance of that class
 * is present, and writes the result back through the template's setter.
 */
package com.drarenor.app.service.processor.amqp;

import com.drarenor.app.service.processor.DWAbstractInvokerBeanProcessor;
import com.drarenor.app.service.processor.DWInvokerBeanContainerBeanProcessor;

import org.springframework.amqp.core.MessagePostProcessor;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

/**
 * RabbitTemplate服务链处理器，用于调用过程的服务链管理
 */
public class DWRabbitTemplateInvokerBeanProcessor extends DWAbstractInvokerBeanProcessor<RabbitTemplate> {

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

		// The field names passed here must match the RabbitTemplate's own fields, because they are
		// found by reflection.
		MessagePostProcessor[] sendingMessagePostProcessors = DWInvokerBeanContainerBeanProcessor.getFieldArrayValue(
				bean, "beforePublishPostProcessors", MessagePostProcessor.class, DWRabbitTemplateMessageSendingPostProcessor.class);

		// Null means a DWRabbitTemplateMessageSendingPostProcessor is already there, so the setter
		// is skipped.
		if (sendingMessagePostProcessors != null) {
			bean.setBeforePublishPostProcessors(sendingMessagePostProcessors);
		}

		MessagePostProcessor[] afterReceivePostProcessors = DWInvokerBeanContainerBeanProcessor.getFieldArrayValue(
				bean, "afterReceivePostProcessors", MessagePostProcessor.class, DWRabbitTemplateMessageReceivingPostProcessor.class);

		// This is checked on its own, so the receiving processor can be added even when the
		// sending one was already present.
		if (afterReceivePostProcessors != null) {
			bean.setAfterReceivePostProcessors(afterReceivePostProcessors);
		}

		return bean;
	}

}
