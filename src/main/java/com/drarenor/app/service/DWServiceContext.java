package com.drarenor.app.service;

import java.util.HashMap;
import java.util.Map;

/**
 * 當前執行緒的服務內容，保存收到請求的 Header 與自訂的屬性
 */
public class DWServiceContext {
    private static ThreadLocal<DWServiceContext> _currentContext = new ThreadLocal<>();

    private Map<String, Object> requestHeader = new HashMap<>();

    private Map<String, Object> attributes = new HashMap<>();

    /**
     * 取得當前執行緒對應的服務內容，若無資料會初始化並回傳
     *
     * @return 當前執行緒對應的服務內容
     */
    public static DWServiceContext getContext() {
        DWServiceContext context = _currentContext.get();
        if (context == null) {
            context = new DWServiceContext();
            _currentContext.set(context);
        }
        return context;
    }

    /**
     * 取得收到請求的 Header
     *
     * @return 收到請求的 Header
     */
    public Map<String, Object> getRequestHeader() {
        return this.requestHeader;
    }

    /**
     * 設定屬性
     *
     * @param key   屬性名稱
     * @param value 屬性值
     */
    public void set(String key, Object value) {
        this.attributes.put(key, value);
    }

    /**
     * 取得屬性
     *
     * @param key 屬性名稱
     * @return 屬性值，若無則為 null
     */
    public Object get(String key) {
        return this.attributes.get(key);
    }

    /**
     * 移除屬性
     *
     * @param key 屬性名稱
     */
    public void remove(String key) {
        this.attributes.remove(key);
    }

    /**
     * 移除當前執行緒的服務內容，下次 getContext 會重新建立
     */
    public void remove() {
        _currentContext.remove();
    }
}
