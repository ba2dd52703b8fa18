package com.drarenor.app.service.callback;

/**
 * 將其他註冊的內容加入到發送
 *
 * @param <T>
 */
public interface DWServiceChainCallback<T> {
    /**
     * 將其他註冊的內容加入到發送
     *
     * @param context 可改變輸出值
     */
    default void before(T context) {}

    /**
     * 取得回應結果做調整
     *
     * @param result 依需求調整回應
     */
    default void after(Object result) {}

    /**
     * 發生異常時會執行的方法
     *
     * @param e 例外資訊
     */
    default void onError(Throwable e) {}
}
