/*
 * Runs a list of initializers against the first argument of type T, then lets the intercepted
 * method proceed. Unlike the executor interceptor there is no after or error step, so initializers
 * only prepare state ahead of the call. T comes from the direct subclass's generic superclass and
 * must be a concrete class there.
 */
package com.drarenor.app.service.interceptor;

import com.drarenor.app.service.callback.DWServiceChainInitializer;

import java.lang.reflect.ParameterizedType;
import java.util.List;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 運行service chain initializer 的 interceptor
 * @param <T> initializer需要的資料類型
 * @param <C> initializer型態
 */
public abstract class DWServiceChainInitializerBaseInterceptor<T, C extends DWServiceChainInitializer<T>> implements MethodInterceptor {
	/**
	 * Registered under DWCallOuterAPIBaseInterceptor's name, so these messages appear in that
	 * class's log category.
	 */
	private static Log log = LogFactory.getLog(DWCallOuterAPIBaseInterceptor.class);
	
	// 此Interceptor所要執行的initializer目標類型
	private Class<T> targetArgumentType;
	// 要執行的initializer
	private List<C> initializerList;

	public DWServiceChainInitializerBaseInterceptor(List<C> initializerList) {
		this.targetArgumentType = (Class<T>)((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		this.initializerList = initializerList;
	}
	
	/**
	 * 攔截點函式被呼叫時會執行此函式
	 */
	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		// 取得攔截點函式的輸入參數列表
		Object[] arguments = invocation.getArguments();
		
		// 先試著找出參數列表中需要的資料對象
		T targetArgument = this.getTargetArgument(arguments);
		
		// If no argument matches, the error is logged and the method proceeds without any
		// initializer having run.
		if (targetArgument == null) {
			// 無法找出需要的資料對象時, 記錄異常
			log.error( 
				String.format("service chain initializer target argument(type=%s) is null, could not invoke init before method!", 
							  this.targetArgumentType.getName())
						 );
		} else {
			// 如果有找到物件, 就執行所有initializer
			for(C initializer : this.initializerList) {
				// Initializers run in list order; an exception from one skips the rest, and the
				// intercepted method is never called.
				initializer.init(targetArgument);
			}
		}

		// The method's return value and any exception it throws pass through unchanged.
		return invocation.proceed();
	}

	/**
	 * 找出參數列表內的目標類型
	 * @param arguments 函式呼叫時的參數列表
	 * @return 需要的資料類型
	 */
	protected T getTargetArgument(Object[] arguments) {
		// Same lookup as the executor interceptor: the first non-null argument assignable to T, or
		// null.
		T targetArgument = null;
		
		// 遍歷所有參數列表
		for(Object argument : arguments) {
			// 如果發現任一目標類型, 則取出並徑離遍歷
			if(argument != null && this.targetArgumentType.isAssignableFrom(argument.getClass())) {
				targetArgument = (T)argument;
				break;
			}
		}
		
		return targetArgument;
	}
	
}
