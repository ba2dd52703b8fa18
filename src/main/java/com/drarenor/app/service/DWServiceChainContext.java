package com.drarenor.app.service;

import com.drarenor.app.pojo.DWServiceChainCurrentElement;
import com.drarenor.app.service.utils.DWServiceChainUtils;

/**
 * 負責管理服務鏈資訊
 */
public class DWServiceChainContext {
    /**
     * One context per thread. It is never removed, so a reused thread keeps it until initialize,
     * recoveryFromChildInfo or clear replaces the element.
     */
    private static ThreadLocal<DWServiceChainContext> _currentContext = new ThreadLocal<>();

    private DWServiceChainCurrentElement traceElement;

    /**
     * 取得當前執行緒對應的服務鏈資訊
     *
     * @return 當前執行緒對應的服務鏈資訊
     */
    public static DWServiceChainContext getContext() {
        DWServiceChainContext context = _currentContext.get();
        if (context == null) {
            context = new DWServiceChainContext();
            _currentContext.set(context);
        }
        return context;
    }

    /**
     * 初始化
     *
     * @param selfAppId         應用程式 ID
     * @param sessionInfoString 服務鏈資訊字串
     */
    public void initialize(String selfAppId, String sessionInfoString) {
        // 因服務已重複使用，所以先清空 或是發生忘記清空執行緒資料
            this.clear();
        // 透過 selfAppId 與 sessionInfoString 來初始化資料
        this.traceElement = new DWServiceChainCurrentElement(selfAppId, sessionInfoString);
    }

    /**
     * 還原服務資訊
     *
     * @param selfAppId         應用程式 ID
     * @param childSessInfoString 服務鏈資訊字串
     */
    public void recoveryFromChildInfo(String selfAppId, String childSessInfoString) {
        // 因服務已重複使用，所以先清空 或是發生忘記清空執行緒資料
        this.clear();
        // 透過 selfAppId 與 childSessInfoString 來初始化資料
        this.traceElement = new DWServiceChainCurrentElement(selfAppId, true, childSessInfoString);
    }

    /**
     * 還原服務資訊
     *
     * @param sourceContext 原內容
     * @throws CloneNotSupportedException 複製服務鏈資訊失敗時
     */
    public static void recovery(DWServiceChainContext sourceContext) throws CloneNotSupportedException {
        // A null source leaves the current thread's element untouched.
        if (sourceContext == null) return;
        DWServiceChainContext currentContext = getContext();
        
        // Cloned so the two threads do not share one element or stack. Reading the source may also
        // create a root element on it.
        currentContext.traceElement = sourceContext.getTraceElement().clone();
    }

    /**
     * 取得當前執行緒對應的陳述層服務鏈資訊，若無資料會初始化並回傳
     *
     * @return 當前執行緒對應的陳述層服務鏈資訊
     */
    public DWServiceChainCurrentElement getTraceElement() {
        if (this.traceElement == null) {
            // A null header makes a root: empty ancestors, layer 0 and a new random id.
            this.traceElement = new DWServiceChainCurrentElement(DWServiceChainUtils.getIdentity(), null);
        }

        return this.traceElement;
    }

    /**
     * 取得父節點 ID，若自己是根節點，則回傳 null
     *
     * @return 父節點 ID
     */
    public String getParentId() {
        return this.getTraceElement().getParentId();
    }

    /**
     * 取得父節點 AppId，若自己是根節點，則回傳 null
     *
     * @return 父節點 AppId
     */
    public String getParentAppId() {
        return this.getTraceElement().getParentAppId();
    }

    /**
     * 取得自己服務的 ID
     *
     * @return 自己服務的 ID
     */
    public String getId() {
        return this.getTraceElement().getId();
    }

    /**
     * 取得自己服務的 AppId
     *
     * @return 自己服務的 AppId
     */
    public String getAppId() {
        return this.getTraceElement().getAppId();
    }

    /**
     * 取得自己的服務鏈層級 {@link DWServiceChainCurrentElement#getLayer()}
     *
     * @return 自己的服務鏈層級
     */
    public int getLayer() {
        return this.getTraceElement().getLayer();
    }

    /**
     * 取得自己的服務鏈中的排行 {@link DWServiceChainCurrentElement#getSeq()}
     *
     * @return 自己的服務鏈中的排行
     */
    public int getSeq() {
        return this.getTraceElement().getSeq();
    }

    /**
     * 透過是否有父節點來判斷自己是否為 根 {@link DWServiceChainCurrentElement#isRoot()}
     *
     * @return True 為 根
     */
    public boolean isRoot() {
        return this.getTraceElement().isRoot();
    }

    /**
     * 取得目前服務鏈資訊，通常是要 Send 至請求端所使用
     *
     * @return 目前服務鏈資訊
     */
    public String getSessionInfo() {
        // Sent onward and parsed by the receiver's initialize, so its format must stay in step
        // with DWServiceChainCurrentElement.toString.
        return this.getTraceElement().toString();
    }

    /**
     * 取得服務鏈資訊，用於印出
     *
     * @return 服務鏈資訊
     */
    public static String getTraceInfo(boolean includeSelf) {
        // Always reads the calling thread's context.
        return getContext().getTraceElement().getTraceInfo(includeSelf);
    }
    
    /**
     * 使同服務呼叫次數後 + 1;
     * @return 同服務第幾次被呼叫
     */
    public int increaseInvocationCount() {
        return this.getTraceElement().increaseInvocationCount();
    }

    /**
     * 清除服務鏈相關資訊
     */
    public void clear() {
        // The next getTraceElement call then creates a new root with a new id.
        this.traceElement = null;
    }

}
