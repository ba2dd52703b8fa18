/*
 * Logs the handling of a consumed RabbitMQ message around the listener method. It tags the Log4j
 * thread context as a consumer request and takes the queue and delivery tag from the message
 * argument. It then logs a start line, runs the listener, switches the context to a response with
 * the elapsed milliseconds, and logs a finish line. If the listener throws, only the start line is
 * written.
 */
package com.drarenor.app.service.interceptor.log;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.core.env.Environment;

public class DWRabbitmqConsumerLogInterceptor implements MethodInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(DWRabbitmqConsumerLogInterceptor.class);
    private Environment environment;

    public DWRabbitmqConsumerLogInterceptor(Environment environment) {
        this.environment = environment;
    }

    @Override
    public Object invoke(MethodInvocation methodInvocation) throws Throwable {

        // nodeId is not set here, so whatever nodeId this thread's context already holds appears
        // on both lines.
        ThreadContext.put("nodeType", "amqp-consumer");
        ThreadContext.put("type", "amqp-consumer-req");
        ThreadContext.put("paramSize", "");
        ThreadContext.put("timeConsume", "");

        // 获取所有参数的实际值
        Object[] arguments = methodInvocation.getArguments();
        String deliveryTag = "";
        String queue = "";
        // Every argument is checked with no break, so with several Message arguments the last one
        // supplies the values. With none, both values stay empty in the log lines.
        for (Object arg : arguments) {
            // 遍历参数，找到 Message 类型的参数
            if (arg instanceof Message) {
                Message message = (Message) arg;
                queue = message.getMessageProperties().getConsumerQueue();
                deliveryTag = String.valueOf(message.getMessageProperties().getDeliveryTag());
            }
        }

        logger.info("Start process message with deliveryTag: {}, queue: {}", deliveryTag, queue);
        // 调用实际的方法
        long startTime = System.currentTimeMillis();
        Object result = methodInvocation.proceed();
        // 执行后的方法
        long endTime = System.currentTimeMillis();
        long executionTime = endTime - startTime;

        ThreadContext.put("type", "amqp-consumer-resp");
        ThreadContext.put("timeConsume", String.valueOf(executionTime));
        logger.info("Finish process message with deliveryTag: {}, queue: {}", deliveryTag, queue);
        return result;
    }
}
