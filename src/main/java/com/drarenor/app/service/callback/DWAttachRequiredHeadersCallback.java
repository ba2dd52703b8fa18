package com.drarenor.app.service.callback;

import com.drarenor.app.service.utils.DWServiceChainUtils;

import java.util.Collections;
import java.util.Set;

/**
 * 將當前服務的需接續轉發的 Header 加入前往下層傳遞
 *
 */
public abstract class DWAttachRequiredHeadersCallback<T> implements DWServiceChainCallback<T> {
    private Set<DWServiceChainDataProvider> dataProviders;

    public DWAttachRequiredHeadersCallback(Set<DWServiceChainDataProvider> dataProviders) {
        // A null set is treated as empty, so before adds nothing unless the chain context supplies
        // providers.
        if (dataProviders == null) dataProviders = Collections.emptySet();
        this.dataProviders = dataProviders;
    }

    @Override
    public void before(T context) {
        // 預設使用建構時傳入的資料
        Set<DWServiceChainDataProvider> dataProviders = this.dataProviders;
        // 從服務鏈中取得是否有自訂的服務屬性
        Set<DWServiceChainDataProvider> customDataProviders = DWServiceChainUtils.getAutoAttachHeadersFromContext();
        // A non-null set from the context replaces the constructor set entirely, even when it is
        // empty; the two sets are not merged.
        if (customDataProviders != null) dataProviders = customDataProviders;

        // 取得 dataProvider 的所提供的新值來依序取代對應的 key
        for (DWServiceChainDataProvider dataProvider : dataProviders) {
            Object value = dataProvider.getAttachedValue();
            // Null values are skipped so no key is put without a value, and a key that the context
            // already contains keeps its own value.
            if (value != null && !this.contains(context, dataProvider.getAttachedKey())) {
                this.put(context, dataProvider.getAttachedKey(), value);
            }
        }
    }

    /**
     * 判斷 Http Header 中是否已包含指定的 key
     *
     * @param context 執行方法所需內容
     * @param key     欲設定的 key
     * @return True 表示包含，不需新增
     */
    protected abstract boolean contains(T context, String key);

    /**
     * 將指定的 key 與值放入 Http Header 中
     *
     * @param context 執行方法所需內容
     * @param key 欲設定的 key
     * @param value key 對應的值
     */
    protected abstract void put(T context, String key, Object value);
}
