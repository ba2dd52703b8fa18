package com.drarenor.app.service;

/**
 * 供接收服務鏈 ID 的方法
 */
@FunctionalInterface
public interface DWServiceChainInfoProvider {
    /**
     * 取得服務鏈 ID
     *
     * @param taskId 任務 ID
     * @return 服務鏈 ID
     */
    Object get(String taskId);
}
