/*
 * Holds the target API's method name, set once at construction.
 */
package com.drarenor.app.container;

/**
 * 目標 API 的方法
 */
public class DWMethod {
    private String methodName;

    public DWMethod(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return this.methodName;
    }
}
