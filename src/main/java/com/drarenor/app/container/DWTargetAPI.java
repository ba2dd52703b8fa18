/*
 * Pairs a module/service header with a method to name one requested target API; both are set at
 * construction.
 */
package com.drarenor.app.container;

/**
 * 請求的目標 API
 */
public class DWTargetAPI {
    private DWHeader header;
    private DWMethod method;

    public DWTargetAPI(DWHeader header, DWMethod method) {
        this.header = header;
        this.method = method;
    }

    public DWHeader getHeader() {
        return this.header;
    }

    public DWMethod getMethod() {
        return this.method;
    }
}
