/*
 * Holds one chain node as an appId and an id, written by toString as "appId^id" and read back by
 * parse. The protected constructor gives a new node a random UUID, while the public no-arg one
 * leaves both fields null for parse to fill.
 */
package com.drarenor.app.pojo;

import java.util.UUID;

/**
 * 當前執行的服務鏈相關資料內容
 */
public class DWServiceChainTraceElement implements Cloneable {
    protected String id;
    protected String appId;

    public DWServiceChainTraceElement() {
    }

    protected DWServiceChainTraceElement(String appId) {
        this.appId = appId;
        this.id = UUID.randomUUID().toString();
    }

    public String getAppId() {
        return appId;
    }

    public String getId() {
        return this.id;
    }

    @Override
    public String toString() {
        return String.format("%s^%s", this.appId, this.id);
    }

    /**
     * Splits on the caret: "A^x" gives appId A and id x, "A" leaves id null, and extra parts after
     * the second are ignored. A null input returns null.
     */
    public static DWServiceChainTraceElement parse(String rawString) {
        if (rawString == null) return null;

        DWServiceChainTraceElement element = null;
        String[] data = rawString.split("\\^");
        if (data.length >= 1) {
            element = new DWServiceChainTraceElement();
            element.appId = data[0];
            if (data.length >= 2) {
                element.id = data[1];
            }
        }
        return element;
    }

    @Override
    public DWServiceChainTraceElement clone() throws CloneNotSupportedException {
        // A shallow copy is enough here because both fields are immutable Strings.
        return (DWServiceChainTraceElement) super.clone();
    }
}
