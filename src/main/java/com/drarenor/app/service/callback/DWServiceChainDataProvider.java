package com.drarenor.app.service.callback;

/**
 * 註冊方法的內容，目前可指定 key 以及 值的來源是由當前服務的 Header 來取得或是自定義方法
 *
 */
public interface DWServiceChainDataProvider {
    /**
     * 同時支援方法與內容
     *
     * @return 執行結果數值
     */
    Object getAttachedValue();

    /**
     * 欲放入的 Key 名稱
     * @return 欲放入的 Key 名稱
     */
    String getAttachedKey();

    /**
     * 欲從哪個 Key 取得對應的值，從服務鏈的 request 寫入的 Header 中取
     * @return 欲從哪個 Key 取得對應的值，從服務鏈的 request 寫入的 Header 中取
     */
    String getSourceKey();
}
