package com.drarenor.app.service.callback;

/**
 * 準備將收到的內容 header 欲從哪個 Key 取得對應的值，從服務鏈的 request 寫入的 Header 中取
 * @param <T>
 */
public interface DWServiceChainInitializer<T> {
    /**
     * 準備將收到的內容寫入到服務中
     *
     * @param context 欲從哪個 Key 取得對應的值，從服務鏈的 request 寫入的 Header 中取
     */
    void init(T context);
}
