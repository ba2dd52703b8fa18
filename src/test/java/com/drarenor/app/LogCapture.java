package com.drarenor.app;

import java.util.Map;

import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * Collects the lines one logger writes, with the ThreadContext (MDC) values each line carried.
 */
public class LogCapture extends ListAppender<ILoggingEvent> {

	public static LogCapture of(Class<?> loggerType) {
		LogCapture capture = new LogCapture();
		capture.start();
		((Logger) LoggerFactory.getLogger(loggerType)).addAppender(capture);
		return capture;
	}

	@Override
	protected void append(ILoggingEvent event) {
		// the MDC is read lazily, so it is taken now, before the interceptor clears it
		event.prepareForDeferredProcessing();
		super.append(event);
	}

	public String message(int index) {
		return this.list.get(index).getFormattedMessage();
	}

	public Map<String, String> fields(int index) {
		return this.list.get(index).getMDCPropertyMap();
	}
}
