/*
 * Wraps an intercepted method so that a list of callbacks runs around it. Each callback's before
 * gets the first argument of type T, after gets the method's return value, and onError gets the
 * thrown error with InvocationTargetException unwrapped. T is read from the subclass's generic
 * superclass, so a concrete subclass must bind T directly.
 */
package com.drarenor.app.service.interceptor;

import com.drarenor.app.service.callback.DWServiceChainCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.util.List;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 運行service chain callback 的 interceptor
 * @param <T> callback需要的資料類型
 * @param <C> callback型態
 */
public abstract class DWServiceChainExecutorBaseInterceptor<T, C extends DWServiceChainCallback<T>> implements MethodInterceptor {
	/**
	 * Registered under DWCallOuterAPIBaseInterceptor's name, so these messages land in that
	 * class's log category.
	 */
	private static Log log = LogFactory.getLog(DWCallOuterAPIBaseInterceptor.class);
	
	// 此Interceptor所要執行的callback目標類型
	private Class<T> targetArgumentType;
	// 要執行的callback
	private List<C> callbackList;

	public DWServiceChainExecutorBaseInterceptor(List<C> callbackList) {
		// Works only when the class directly extending this one fixes T to a concrete class, as in
		// extends DWServiceChainExecutorBaseInterceptor<Message, X>; a deeper or still-generic
		// subclass makes this cast throw ClassCastException.
		this.targetArgumentType = (Class<T>)((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		this.callbackList = callbackList;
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
		
		// A missing argument is only logged: the method still proceeds, and the after callbacks
		// still run.
		if (targetArgument == null) {
			// 無法找出需要的資料對象時, 記錄異常
			log.error( 
				String.format("service chain executor target argument(type=%s) is null, could not invoke callback before method!", 
							  this.targetArgumentType.getName())
						 );
		} else {
			// 如果有找到物件, 就執行所有callback
			for(C callback : this.callbackList) {
				callback.before(targetArgument);
			}
		}

		try {
			// 攔截點函式呼叫後會回傳內容, 直接取得
			Object result = invocation.proceed();

			// Runs only on normal return, in list order, and passes null for a void method.
			for(C callback : this.callbackList) {
				callback.after(result);
			}
			
			return result;
		} catch (Throwable e) {
			// An exception thrown by an after callback also lands here, so onError runs for it as
			// well.
			Throwable error = e;
			// 若為 InvocationTargetException, 取出原本的 exception 再丟出去
			if(error instanceof InvocationTargetException)
				error = ((InvocationTargetException)error).getTargetException();

			// Callbacks and the caller see the original cause, not the reflective wrapper.
			for(C callback : this.callbackList) {
				callback.onError(error);
			}
			throw error;
		}
	}

	/**
	 * 找出參數列表內的目標類型
	 * @param arguments 函式呼叫時的參數列表
	 * @return 需要的資料類型
	 */
	protected T getTargetArgument(Object[] arguments) {
		// Returns the first non-null argument whose runtime class is T or a subtype of it; later
		// matches are ignored, and with no match the result is null.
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
