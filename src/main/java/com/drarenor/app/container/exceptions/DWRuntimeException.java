/*
 * Unchecked exception that keeps a message and its underlying cause.
 */
package com.drarenor.app.container.exceptions;

/**
 * 執行期例外
 */
public class DWRuntimeException extends RuntimeException {
    public DWRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
