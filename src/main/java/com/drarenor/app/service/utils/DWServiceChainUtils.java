/*
 * Static helpers that carry service-chain trace data across API calls through request headers.
 * Setting an identity switches the chain on. For an incoming request, initContext reads the chain
 * string from the normal or the callback header, initializes the thread's DWServiceChainContext,
 * puts its id into the logging MDC and logs it. Before an outgoing call, beforeInvokeOutterAPI
 * increases the invocation count and saves the context's session info under one of two header
 * keys. The identity and the printer are static and shared by all threads, while the auto-attach
 * header providers live in the current DWServiceContext.
 */
package com.drarenor.app.service.utils;

import com.drarenor.app.service.DWServiceChainContext;
import com.drarenor.app.service.DWServiceChainInfoProvider;
import com.drarenor.app.service.DWServiceChainInfoStorage;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.callback.DWServiceChainDataProvider;
import com.drarenor.app.service.callback.DWServiceChainDefaultHeaderProvider;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.slf4j.MDC;

public class DWServiceChainUtils {
	
	/** 預設從Header攜帶SerivceChain資訊的Key */
	public static String HEADER_KEY_SERVICE_CHAIN_INFO = "digi-dap-service-chain-info";	
	
	/** 預設從Header攜帶SerivceChain目標ID的Key */
	public static String HEADER_KEY_SERVICE_CHAIN_TARGET_ID = "digi-dap-service-chain-target-id";
	
	/** EAI call Back時去攜帶的SerivceChain資訊的Key */
	public static String HEADER_KEY_EAI_CALLBACK_SRV_CHAIN_INFO = "digi-callback-dap-service-chain-info";
	
	private static Log log = LogFactory.getLog(DWServiceChainUtils.class);
	
	/** 自身AppId資訊 */
	private static String identity;
	
	/**
	 * Any non-null id makes isServiceChainEnabled return true. initContext and
	 * recoveryFromChildInfo pass this value on, so it should be set before they run.
	 */
	public static void setIdentity(String id) {
		identity = id;
	}
	
	public static String getIdentity() {
		return identity;
	}
	
	/**
	 * Only "full" (any case) switches to fullInfoPrinter. Any other value, null included, leaves
	 * the current printer in place, so this cannot switch back to standardPrinter.
	 */
	public static void setPrinterType(String type){
		if("full".equalsIgnoreCase(type))
			receivedPrinter = DWServiceChainUtils::fullInfoPrinter;
	}
	
	/**
	 * Used by initContext only for non-root contexts.
	 */
	private static Consumer<DWServiceChainContext> receivedPrinter = DWServiceChainUtils::standardPrinter;
	
	/**
	 * 使用者自訂自動攜帶於下一跳API呼叫中的額外資料設定
	 */
	public static final String CONTEXT_OPTION_ATTACHED_DATA_PROVIDERS = 
			"dap.service-chain.attached-data.providers";
	
	public static boolean isServiceChainEnabled() {
		return identity != null;
	}
	
	/**
	 * 呼叫外部API之前，紀錄鏈跟踪資訊
	 * @param sessionInfoStorage
	 */
	public static void beforeInvokeOutterAPI(
			DWServiceChainInfoStorage sessionInfoStorage) {
		beforeInvokeOutterAPI(false, sessionInfoStorage);
	}
	
	public static void beforeInvokeEAICallbackAPI(
			Map<String, Object> requestHeaderMap) {
		//清除舊header參數
		cleanSessionInfo(requestHeaderMap);
				
		// With true the info is saved under the callback key, so after the removal above the map
		// holds chain info only under that key.
		beforeInvokeOutterAPI(true, requestHeaderMap::put);
	}
	
	private static void cleanSessionInfo(Map<String, Object> requestHeaderMap) {
		// A map that rejects removal, such as an unmodifiable one, only causes a warning, and the
		// caller still goes on to save.
		try {
			requestHeaderMap.remove(HEADER_KEY_SERVICE_CHAIN_INFO);
		}catch(Throwable e) {
			log.warn("Can not clean session info!");
		}
	}
	
	/**
	 * 呼叫外部API之前，紀錄鏈跟踪資訊
	 * @param isCallbackRequest 是否為callback request
	 * @param sessionInfoStorage
	 */
	public static void beforeInvokeOutterAPI(
			boolean isCallbackRequest,
			DWServiceChainInfoStorage sessionInfoStorage) {
		DWServiceChainContext context = 
				DWServiceChainContext.getContext();
		// The count goes up before the null check, so it also counts calls whose info could not be
		// passed on.
		context.increaseInvocationCount();
		
		if(sessionInfoStorage == null) {
			log.warn("beforeInvokeOutterAPI sessionInfoStorage is null, "
					+ "can not pass session info to next API!");
		}else {
			String sessionInfo = context.getSessionInfo();
			sessionInfoStorage.save(
					isCallbackRequest ? 
							HEADER_KEY_EAI_CALLBACK_SRV_CHAIN_INFO : 
								HEADER_KEY_SERVICE_CHAIN_INFO, 
					sessionInfo);
		}
	}

	/**
	 * Runs recoveryFromChildInfo on a sample string. With no identity set, null is passed as the
	 * identity.
	 */
	public static void main(String[] args) throws Exception{
		String sessionInfo = "1,1:crusc^a5f0a809-008b-436b-97f8-37d58bbe5ea3,crusc^fcf04ef1-b111-45b1-a77c-3bf9b1f38405";
		
		recoveryFromChildInfo(sessionInfo);
	}
	
	/**
	 * 從子節點回傳的ServiceChain資訊字串還原現行上下文
	 * @param childSessionInfoString ServiceChain資訊攜帶字串
	 */
	public static void recoveryFromChildInfo(String childSessionInfoString){
		DWServiceChainContext context = 
				DWServiceChainContext.getContext();
		// identity is null here unless setIdentity was called first.
		context.recoveryFromChildInfo(identity, childSessionInfoString);
		
		//init log context information
		MDC.put("sessionId", context.getId());
	}
	
	/**
	 * 接受外部API之後，取出Service Chain資訊
	 * @param sessionInfoProvider 資訊攜帶物件
	 */
	public static void initContext(DWServiceChainInfoProvider sessionInfoProvider){
		String sessionInfoString = null;
		// With a null provider the context is initialized from a null string.
		if(sessionInfoProvider != null) {
			Object result = 
					sessionInfoProvider.get(HEADER_KEY_SERVICE_CHAIN_INFO);
			// The callback key is read only when the normal key is absent, so the normal key wins
			// if both are present.
			if(result == null) {
				result = 
					sessionInfoProvider.get(HEADER_KEY_EAI_CALLBACK_SRV_CHAIN_INFO);
			}
			
			if(result != null) {
				// toString accepts any header value type, not only String.
				sessionInfoString = result.toString();
			}
		}		
		DWServiceChainContext context = 
				DWServiceChainContext.getContext();
		context.initialize(identity, sessionInfoString);
		
		//init log context information
		MDC.put("sessionId", context.getId());
		
		// A root has no parent fields to show, so only its id is logged.
		if(context.isRoot()) {
			log.info(String.format("root invocation> %s", 
					context.getId()));
		}else {
			//發印診斷資料簡訊
			receivedPrinter.accept(context);
		}
	}
	
	private static void standardPrinter(DWServiceChainContext context) {
		log.info(String.format("trace info> "
						+ "me: %s, layer=%s from parent> %s (appId=%s seq=%s)", 
						context.getId(), 
						context.getLayer(),
						context.getParentId(),
						context.getParentAppId(),
						context.getTraceElement().getSeq()));
	}
	
	private static void fullInfoPrinter(DWServiceChainContext context) {
		log.info(context.getTraceElement().getTraceInfo(true));
	}
	
	/**
	 * 設定從上一跳接收過來的HTTP Header資料，在下一跳送出時自動攜帶，不需要再人為使用addHeader
	 * 此方法適用於天生會攜帶業務資料的Header資料
	 * @param headers 攜帶的Header名稱列表
	 */
	public static void setAutoAttachHeadersToContext(String... headers) {
		// Only an explicit null array clears the option; calling with no arguments stores an empty
		// set instead.
		if(headers == null) {
			clearAutoAttachHeadersToContext();
		}else {
			Set<DWServiceChainDataProvider> providers = new HashSet<>();
			for(String header : headers) {
				providers.add(new DWServiceChainDefaultHeaderProvider(header));
			}
			
			// Replaces any earlier set entirely rather than merging with it.
			DWServiceContext.getContext().set(CONTEXT_OPTION_ATTACHED_DATA_PROVIDERS, providers);
		}
	}
	
	/**
	 * 清空自動攜帶HTTP Header資料清單，在下一跳送出時不會自動攜帶未說明清單中的Header資料
	 */
	public static void clearAutoAttachHeadersToContext() {
		DWServiceContext.getContext().remove(CONTEXT_OPTION_ATTACHED_DATA_PROVIDERS);
	}
	
	/**
	 * 取得目前會自動攜帶的資料清單
	 * @return 自動攜帶的資料清單
	 */
	@SuppressWarnings("unchecked")
	public static Set<DWServiceChainDataProvider> getAutoAttachHeadersFromContext(){
		// The cast is unchecked: the value under this key is assumed to be the set written by
		// setAutoAttachHeadersToContext.
		return (Set<DWServiceChainDataProvider>) DWServiceContext.getContext().get(CONTEXT_OPTION_ATTACHED_DATA_PROVIDERS);
	}
	
}
