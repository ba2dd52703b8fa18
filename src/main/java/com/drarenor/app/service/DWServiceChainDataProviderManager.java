/*
 * Collects registered providers in a HashSet, so registering an equal provider twice keeps one
 * entry. The getter returns a read-only view of the live set, so later registrations still appear
 * through it.
 */
package com.drarenor.app.service;

import com.drarenor.app.service.callback.DWServiceChainDataProvider;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 負責註冊進來的 {@link DWServiceChainDataProvider} 管理的元件
 * 
 */
public class DWServiceChainDataProviderManager {
    private Set<DWServiceChainDataProvider> dataProviders = new HashSet<>();

    public void register(DWServiceChainDataProvider dataProvider) {
        this.dataProviders.add(dataProvider);
    }

    public Set<DWServiceChainDataProvider> getDataProviders() {
        return Collections.unmodifiableSet(this.dataProviders);
    }
}
