/*
 * Post-processes RestTemplate beans: the bean's interceptor getter and setter, together with the
 * DWRestTemplateInterceptor type, go to a shared helper that can rewrite the interceptor list.
 */
package com.drarenor.app.service.processor.http;

import com.drarenor.app.service.interceptor.http.DWRestTemplateInterceptor;
import com.drarenor.app.service.processor.DWAbstractInvokerBeanProcessor;
import com.drarenor.app.service.processor.DWInvokerBeanContainerBeanProcessor;

import org.springframework.web.client.RestTemplate;

public class DWRestTemplateInvokerBeanProcessor extends DWAbstractInvokerBeanProcessor<RestTemplate> {

	@Override
	protected Object innerProcess(RestTemplate bean, String beanName) throws Exception {
		// The getter and setter let the helper read and replace the interceptor list.
		DWInvokerBeanContainerBeanProcessor.addValueIfNecessary(
				bean::getInterceptors,
				DWRestTemplateInterceptor.class,
				bean::setInterceptors);
		// The same instance is returned rather than a wrapper, so the container keeps the bean it
		// created.
		return bean;
	}

}
