package com.drarenor.app.service.interceptor.log;

import com.drarenor.app.service.callback.DWServiceChainCallback;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

/**
 * HttpClient日誌攔截器
 */
public class DWHttpClientLogCallback implements DWServiceChainCallback<HttpRequest> {

	private static final Logger logger = LoggerFactory.getLogger(DWHttpClientLogCallback.class);
	private static final String HTTP_PARAM_CONSOLE_ENABLE = "dw.log.httpclient.param-console.enable";
	/**
	 * Per-thread state passed from before() to after() or onError(). Both must run on the thread
	 * that ran before(); without a start time there they log nothing.
	 */
	private static final ThreadLocal<Map<String, Object>> logInfoMap = new ThreadLocal<>();
	private static final ThreadLocal<Long> startTimeHttp = new ThreadLocal<>();

	private Environment environment;
	
	/**
	 * Http日誌攔截器
	 * @param environment  Spring環境變量
	 */
	public DWHttpClientLogCallback(Environment environment) { 
		this.environment = environment;
	}
	
	@Override
	public void before(HttpRequest context) {
		// Saves the caller's nodeId and type so they can be restored once this outbound call is
		// logged.
		Map<String,Object> mapInfo = new HashMap<>();
		String nodeIdOld = ThreadContext.get("nodeId");
        String typeOld = ThreadContext.get("type");
        mapInfo.put("nodeId",nodeIdOld);
        mapInfo.put("type",typeOld);
        logInfoMap.set(mapInfo);

		//-----log-----//
		ThreadContext.put("nodeType", "http");
		ThreadContext.put("type", "req");
		ThreadContext.put("timeConsume", "");
		
		//-----log-----//
		String requestBody = "";
		String paramSize = "";
		String nodeId = "";
		String console = environment.getProperty(HTTP_PARAM_CONSOLE_ENABLE, "false");
		if("true".equals(console)) {
			if(context instanceof HttpEntityEnclosingRequest) {
				HttpEntityEnclosingRequest request = (HttpEntityEnclosingRequest)context;
				nodeId = request.getRequestLine().getUri();
				try {
					URI uri = new URI(nodeId);
					String queryParam = uri.getQuery();
					//获取body体与post参数
					// buffered first, so that the request still sends its body once it is read here
					request.setEntity(new BufferedHttpEntity(request.getEntity()));
					requestBody = EntityUtils.toString(request.getEntity(), "UTF-8") + "|" + queryParam;
		        } catch (Exception e) {
		        	requestBody = "";
		        }
		    	
			}
			else if(context instanceof HttpUriRequest) {
				HttpUriRequest httpUriRequest=(HttpUriRequest)context;
				
				//获取get参数
				String query = httpUriRequest.getURI().getQuery();
				requestBody = query != null ? query : "";
				nodeId = httpUriRequest.getURI().toString();
			}
		}
		// Byte count of the logged text in the platform default charset, so it is 0 when console
		// logging is off.
		paramSize = String.valueOf(requestBody.getBytes().length);
		ThreadContext.put("nodeId", nodeId);
		ThreadContext.put("paramSize", paramSize);
		logger.info(requestBody);
		//-----log-----//
		
		startTimeHttp.set(System.currentTimeMillis());
    }
	
	@Override
	public void after(Object result) {
		// the executor skips before() when the call has no request, e.g. getConnectionManager()
		if(startTimeHttp.get() == null) {
			return;
		}
		// a call with a ResponseHandler returns the handler's result instead of the response
		HttpResponse response = result instanceof HttpResponse ? (HttpResponse)result : null;
		String responseBody = "";
		String console = environment.getProperty(HTTP_PARAM_CONSOLE_ENABLE, "false");
		// a response without a body, such as 204, has no entity
		if("true".equals(console) && response != null && response.getEntity() != null) {
			try {
				// buffered first, so that the caller can still read the body once it is read here
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
				responseBody = EntityUtils.toString(response.getEntity(),"UTF-8");
			} catch (IOException e) {
				responseBody = "";
			}
		}
		String paramSize = String.valueOf(responseBody.getBytes().length);  
		ThreadContext.put("paramSize", paramSize);
		//-----log-----//
		long elapsedTimeHttp = System.currentTimeMillis() - startTimeHttp.get();
		ThreadContext.put("timeConsume", String.valueOf(elapsedTimeHttp));
		ThreadContext.put("type", "resp");

		logger.info(responseBody);
		// Restores the nodeId and type saved in before().
		String nodeId = logInfoMap.get().get("nodeId")!=null?logInfoMap.get().get("nodeId").toString():"";
		String type = logInfoMap.get().get("type")!=null?logInfoMap.get().get("type").toString():"";
		ThreadContext.put("nodeId", nodeId);
		ThreadContext.put("type", type);
		logInfoMap.remove();
		startTimeHttp.remove();
		
		//無pSpanID時清空日誌上下文
		String pSpanID = ThreadContext.get("pSpanID");
		// The web interceptor stores pSpanID. Without it, this call ran outside a web request, so
		// the whole context is cleared to keep its values from reaching the next task on this
		// thread.
		if(pSpanID==null || "".equals(pSpanID)) {
			ThreadContext.clearAll();
		}
		
	}
	
	@Override
	public void onError(Throwable e) {
		if(startTimeHttp.get() == null) {
			return;
		}
		//-----log-----//
		long elapsedTimeHttp = System.currentTimeMillis() - startTimeHttp.get();
		ThreadContext.put("timeConsume", String.valueOf(elapsedTimeHttp));
		logger.info("");
		String nodeId = logInfoMap.get().get("nodeId")!=null?logInfoMap.get().get("nodeId").toString():"";
		String type = logInfoMap.get().get("type")!=null?logInfoMap.get().get("type").toString():"";
		ThreadContext.put("nodeId", nodeId);
		ThreadContext.put("type", type);
		logInfoMap.remove();
		startTimeHttp.remove();
		
		//無pSpanID時清空日誌上下文
		String pSpanID = ThreadContext.get("pSpanID");
		if(pSpanID==null || "".equals(pSpanID)) {
			ThreadContext.clearAll();
		}
		
	}
}
