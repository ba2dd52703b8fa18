package com.drarenor.app.service;

/**
 * 儲存服務鏈資訊的方法
 */
@FunctionalInterface
public interface DWServiceChainInfoStorage {
    /**
     * 儲存服務鏈資訊的方法
     *
     * @param taskId 任務 ID
     * @param sessionInfo 服務鏈資訊
     */
    void save(String taskId, String sessionInfo);
}
