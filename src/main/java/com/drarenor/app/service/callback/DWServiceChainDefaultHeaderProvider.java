package com.drarenor.app.service.callback;

import com.drarenor.app.service.DWServiceContext;

/**
 * 負責將收到上層請求的 Header 轉發至下層
 */
public class DWServiceChainDefaultHeaderProvider implements DWServiceChainDataProvider {

    private String sourceKey;
    private String targetKey;

    /**
     * 將收到上層請求的 Header key = 轉發至下層的 Header key
     *
     * @param sourceKey 欲放入的 Key 名稱
     */
    public DWServiceChainDefaultHeaderProvider(String sourceKey) {
        this(sourceKey, null);
    }

    /**
     * @param sourceKey 收到上層請求的 key ，會自動從當前 {@link DWServiceContext} 的 request header 取得
     * @param targetKey 欲傳遞至下層的 key，若沒有指定則與 sourceKey 相同
     */
    public DWServiceChainDefaultHeaderProvider(String sourceKey, String targetKey) {
        // sourceKey is both the lookup key and the fallback target key, so it cannot be empty.
        if (sourceKey == null || sourceKey.isEmpty()) {
            throw new IllegalArgumentException("sourceKey can not be null or empty!");
        }
        this.sourceKey = sourceKey;
        this.targetKey = targetKey;
    }

    /**
     * 取得當前執行緒的服務內容的 rquest header 的內容
     *
     * @return 當前執行緒的服務內容的 rquest header sourceKey 所對應的內容
     */
    @Override
    public Object getAttachedValue() {
        // Read on each call, so the value follows the request context current at send time, not at
        // construction.
        return DWServiceContext.getContext().getRequestHeader().get(this.sourceKey);
    }

    /**
     * 欲放入的 Key 名稱
     * @return 欲放入的 Key 名稱
     */
    @Override
    public String getAttachedKey() {
        // A null or empty targetKey forwards the header under its source name.
        if (targetKey != null && !targetKey.isEmpty()) {
            return targetKey;
        } else {
            return sourceKey;
        }
    }

    /**
     * 欲從哪個 Key 取得對應的值，從服務鏈的 request 寫入的 Header 中取
     * @return 欲從哪個 Key 取得對應的值，從服務鏈的 request 寫入的 Header 中取
     */
    @Override
    public String getSourceKey() {
        return sourceKey;
    }
}
