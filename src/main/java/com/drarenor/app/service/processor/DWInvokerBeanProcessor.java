package com.drarenor.app.service.processor;

/**
 * 调用过程Bean对象处理器
 */
public interface DWInvokerBeanProcessor {

	/**
	 * 判断是否运行通过对象进行初始化
	 * @param bean
	 * @return
	 */
	boolean accept(Object bean);

	/**
	 * 处理对象初始化相关业务
	 * @param bean
	 * @param beanName
	 * @return
	 */
	Object process(Object bean, String beanName)throws Exception;

}
