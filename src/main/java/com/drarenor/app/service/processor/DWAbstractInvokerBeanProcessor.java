/*
 * Base processor that accepts only beans of the class given as the subclass's type argument, and
 * passes them to innerProcess already cast.
 */
package com.drarenor.app.service.processor;

import java.lang.reflect.ParameterizedType;

/**
* 调用过程Bean对象处理器抽象类
*
* @param <T> 对象的类型
*/
public abstract class DWAbstractInvokerBeanProcessor<T> implements DWInvokerBeanProcessor {

	private Class<T> targetBeanType;

	@SuppressWarnings("unchecked")
	public DWAbstractInvokerBeanProcessor() {
		// This only works when the concrete class directly extends this one with a concrete type
		// argument; a deeper subclass gets a plain Class here and the cast fails.
		ParameterizedType type = (ParameterizedType) this.getClass().getGenericSuperclass();
		targetBeanType = (Class<T>) type.getActualTypeArguments()[0];
	}

	@Override
	public boolean accept(Object bean) {
		if(bean == null) {
			return false;
		}
		// Subclasses match too, so any subclass of RabbitTemplate passes when T is RabbitTemplate.
		return targetBeanType.isAssignableFrom(bean.getClass());
	}

	@Override
	public final Object process(Object bean, String beanName) throws Exception {
		// The unchecked cast depends on accept having returned true for this bean first.
		return this.innerProcess((T)bean, beanName);
	}

	/**
	 * 处理对象实际执行的方法
	 * @param bean
	 * @param beanName
	 * @return
	 * @throws Exception
	 */
	protected abstract Object innerProcess(T bean, String beanName) throws Exception;
	
}
