package com.drarenor.app.service.utils.spring;

import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.service.DWServiceChainContext;

import org.springframework.core.task.TaskDecorator;

/**
 * {@link TaskDecorator} for clone current thread {@link DWServiceChainContext} into
 * new thread that may visit/change the data by recovery.
 */
public class DWServiceChainContextCloneTaskDecorator implements TaskDecorator {

    /**
     * Decorate {@link Runnable} that it will recovery the same {@link DWServiceChainContext}
     * as current thread.
     *
     * @param runnable original {@link Runnable} object
     * @return Decorated {@link Runnable} that will recovery current thread {@link DWServiceChainContext}
     */
    @Override
    public Runnable decorate(final Runnable runnable) {
    	// The context is captured on the submitting thread when decorate is called, not when the
    	// task runs.
    	DWServiceChainContext sourceContext = 
    			DWServiceChainContext.getContext();

        return () -> {
            try {
            	// The worker thread restores the captured context before the task runs. The
            	// checked clone failure is wrapped because Runnable cannot throw it.
            	DWServiceChainContext.recovery(sourceContext);
            } catch (CloneNotSupportedException e) {
            	throw new DWRuntimeException("clone DWServiceChainContext failed!", e);
            }
            runnable.run();
        };
    }

}
