/*
 * Logs a RabbitMQ send around the intercepted method. The Log4j thread context is tagged as a
 * producer request with the method name as node id, and a start line is logged. After the call,
 * the context becomes a response carrying the elapsed milliseconds and a finish line is logged.
 * The result itself is never logged, and an exception from the call skips the finish line.
 */
package com.drarenor.app.service.interceptor.log;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

public class DWRabbitmqProducerLogInterceptor implements MethodInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(DWRabbitmqProducerLogInterceptor.class);
    private Environment environment;

    public DWRabbitmqProducerLogInterceptor(Environment environment) {
        this.environment = environment;
    }

    /**
     * 記錄rabbitmq指令
     */
    @Override
    public Object invoke(MethodInvocation methodInvocation) throws Throwable {
        ThreadContext.put("nodeType", "rabbitmq-producer");
        ThreadContext.put("type", "rabbitmq-producer-req");
        ThreadContext.put("paramSize", "");
        ThreadContext.put("timeConsume", "");

        String methodName = methodInvocation.getMethod().getName();
        ThreadContext.put("nodeId", methodName);
        logger.info("Start send rabbitmq message, execution method: {}", methodName);

        // Timing uses wall-clock milliseconds, so a send that takes under a millisecond records 0.
        long startTime = System.currentTimeMillis();
        Object result = methodInvocation.proceed();
        long endTime = System.currentTimeMillis();
        long executionTime = endTime - startTime;

        ThreadContext.put("type", "rabbitmq-producer-resp");
        ThreadContext.put("timeConsume", String.valueOf(executionTime));
        logger.info("Finish send rabbitmq message");
        return result;
    }
}
