/*
 * Holds the module and service names of a target API, both set once at construction.
 */
package com.drarenor.app.container;

/**
 * 目標 API 所屬的模組與服務
 */
public class DWHeader {
    private String moduleName;
    private String serviceName;

    public DWHeader(String moduleName, String serviceName) {
        this.moduleName = moduleName;
        this.serviceName = serviceName;
    }

    public String getModuleName() {
        return this.moduleName;
    }

    public String getServiceName() {
        return this.serviceName;
    }
}
