package com.drarenor.app.service.interceptor;

import com.drarenor.app.service.DWServiceChainInfoStorage;
import com.drarenor.app.service.utils.DWServiceChainUtils;

import java.lang.reflect.ParameterizedType;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 協助將所需的傳遞資料加入至HTTP header(控制器)<br>
 * 或是將所需要繼承的資料存入訊息, 用以生成服務
 * @param <T> - 目標類型
 */
public abstract class DWCallOuterAPIBaseInterceptor<T> implements MethodInterceptor {
	private static Log log = LogFactory.getLog(DWCallOuterAPIBaseInterceptor.class);
	
	// 目標類型
	private Class<T> targetArgumentType;

	public DWCallOuterAPIBaseInterceptor() {
		// Reads T from the direct superclass's type argument, so a subclass must extend this with
		// a concrete type. Otherwise the cast fails when the subclass is constructed.
		this.targetArgumentType = (Class<T>)((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}
	
	/**
	 * 調用服務前後會執行的改寫程式
	 */
	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		// 取得攔截點函式的輸入參數列表
		Object[] arguments = invocation.getArguments();
		
		// 先試著找出參數列表中, 存放HTTP header資料的HTTP 物件
		T targetArgument = this.getTargetArgument(arguments);
		
		// A missing target is only logged, and the intercepted call still proceeds without the
		// chain data.
		if (targetArgument == null) {
			// 無法找出含有HTTP header資料的HTTP物件時, 記錄異常
			log.error( 
				String.format("service chain target argument(type=%s) is null, can not deliver session info to next API!", 
							  this.targetArgumentType.getName())
						 );
		} else {
			// 如果有找到物件, 就交給子類將繼承資料寫入
			this.beforeInvoke(targetArgument);
		}

		// afterInvoke runs inside the try block, so an exception it throws also goes to
		// onException and is rethrown.
		try {
			// 攔截點函式呼叫後會回傳內容, 直接取得
			Object result = invocation.proceed();
			// 子類可藉此函式接續回傳後面的服務呼叫資料
			this.afterInvoke(result);
			
			return result;
		} catch (Throwable e) {
			// 拋出攔截點函式的異常(子類可實作)
			onException(e);
			// 同時也繼續拋出異常
			throw e;
		}
	}

	/**
	 * 找出參數列表內的目標類型
	 * @param arguments - 函式呼叫時的參數列表
	 * @return 目標類型
	 */
	protected T getTargetArgument(Object[] arguments) {
		// The first argument assignable to T wins, and null arguments are skipped. Returns null
		// when nothing matches or the array is empty.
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

	/**
	 * 呼叫攔截點函式(callOutterAPI)前要執行的程式, 子類可覆寫
	 * @param targetArgument - 首參數(應具有繼承服務呼叫資料)
	 */
	protected void beforeInvoke(T targetArgument) {
		// 取得可寫入服務呼叫資料的儲存體
		DWServiceChainInfoStorage storage = this.getStorage(targetArgument);
		// 將服務呼叫資料交給服務串的工具類處理
		DWServiceChainUtils.beforeInvokeOutterAPI(storage);
	}
	
	/**
	 * 取得對象可儲存服務呼叫資料的儲存體, 由子類實作
	 * @param targetArgument - 攔截點函式的首參數
	 * @return 服務呼叫資料儲存格式
	 */
	protected abstract DWServiceChainInfoStorage getStorage(T targetArgument);

	/**
	 * 紀錄Exception用的callback, 子類實作
	 * @param e - Exception物件
	 */
	protected void onException(Throwable e) {
	}

	/**
	 * 紀錄請求呼叫後的回傳資料用的callback, 如需記錄資料在此實作
	 * @param result - 請求呼叫後的回傳資料
	 */
	protected void afterInvoke(Object result) {
	}
	
}
