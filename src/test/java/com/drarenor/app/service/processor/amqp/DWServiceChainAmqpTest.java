/*
 * Tests how the service chain and chosen business headers travel through RabbitMQ messages. Bean
 * processors are expected to add post-processors to a RabbitTemplate and a listener container
 * factory. The tests run those post-processors by hand on messages, with no broker: first the
 * publish side, then the receive side on the same thread, with the identity switched in between to
 * act as the receiver. setUp starts each test from a fresh root chain as app "sender".
 */
package com.drarenor.app.service.processor.amqp;

import static com.drarenor.app.service.utils.DWServiceChainUtils.HEADER_KEY_SERVICE_CHAIN_INFO;
import static org.assertj.core.api.Assertions.assertThat;

import com.drarenor.app.service.DWServiceChainContext;
import com.drarenor.app.service.DWServiceChainDataProviderManager;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.callback.DWServiceChainDefaultHeaderProvider;
import com.drarenor.app.service.callback.amqp.DWAttachSpringAmqpMessageHeadersCallback;
import com.drarenor.app.service.callback.amqp.DWRestoreServiceContextRequestHeadersInitializer;
import com.drarenor.app.service.callback.amqp.DWSpringAmqpServiceContextInitializer;
import com.drarenor.app.service.interceptor.amqp.DWMessageListenerInterceptor;
import com.drarenor.app.service.processor.DWInvokerBeanContainerBeanProcessor;
import com.drarenor.app.service.processor.amqp.ex.DWAttachRabbitTemplateMessageHeadersPostProcessor;
import com.drarenor.app.service.processor.amqp.ex.DWRabbitTemplateExecutorBeanProcessor;
import com.drarenor.app.service.processor.amqp.ex.DWReceiveSpringAmqpMessageHeadersPostProcessor;
import com.drarenor.app.service.utils.DWServiceChainUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessagePostProcessor;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.config.SimpleRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.test.util.ReflectionTestUtils;

class DWServiceChainAmqpTest {

	@BeforeEach
	void setUp() {
		DWServiceChainUtils.setIdentity("sender");
		DWServiceChainUtils.initContext(null);
		DWServiceContext.getContext().remove();
	}

	/**
	 * Feeds the message through each post-processor in turn, each one's output becoming the next
	 * one's input.
	 */
	static Message apply(Collection<MessagePostProcessor> postProcessors, Message message) {
		for (MessagePostProcessor postProcessor : postProcessors) {
			message = postProcessor.postProcessMessage(message);
		}
		return message;
	}

	@Test
	void publishedMessageCarriesTheChainAndReceiverBecomesItsChild() {
		RabbitTemplate template = new RabbitTemplate();
		SimpleRabbitListenerContainerFactory factory = new SimpleRabbitListenerContainerFactory();
		DWInvokerBeanContainerBeanProcessor container = new DWInvokerBeanContainerBeanProcessor();
		container.registerProcessor(new DWRabbitTemplateInvokerBeanProcessor());
		container.registerProcessor(new DWRabbitListenerContainerFactoryInvokerBeanProcessor());
		// After processing, the template's before-publish and after-receive lists and the
		// factory's after-receive post-processors hold the chain hooks used below.
		container.postProcessAfterInitialization(template, "rabbitTemplate");
		container.postProcessAfterInitialization(factory, "rabbitListenerContainerFactory");

		String senderId = DWServiceChainContext.getContext().getId();
		Message sent = apply(template.getBeforePublishPostProcessors(), new Message(new byte[0], new MessageProperties()));
		// The first message from a root carries layer 0, count 1, and the sender's app and id.
		assertThat(sent.getMessageProperties().<String>getHeader(HEADER_KEY_SERVICE_CHAIN_INFO)).isEqualTo("0,1:sender^" + senderId);

		// Same thread, new identity: reading the message now acts as the receiving application.
		DWServiceChainUtils.setIdentity("receiver");
		apply(template.getAfterReceivePostProcessors(), sent);
		DWServiceChainContext context = DWServiceChainContext.getContext();
		assertThat(context.getParentId()).isEqualTo(senderId);
		// The receiver becomes a child of the sender's context at layer 1, one below the sender's
		// layer 0.
		assertThat(context.getLayer()).isEqualTo(1);
		assertThat(context.getAppId()).isEqualTo("receiver");

		// Cleared so that the listener path below must set the parent again on its own.
		DWServiceChainContext.getContext().clear();
		// Read by reflection from the factory's afterReceivePostProcessors field, since the test
		// has no other handle on them.
		MessagePostProcessor[] listenerPostProcessors = (MessagePostProcessor[]) ReflectionTestUtils.getField(factory, "afterReceivePostProcessors");
		apply(List.of(listenerPostProcessors), sent);
		assertThat(DWServiceChainContext.getContext().getParentId()).isEqualTo(senderId);
	}

	@Test
	void listenerInterceptorStartsTheReceiverContext() {
		Message message = new Message(new byte[0], new MessageProperties());
		// Layer 2 in the header gives the receiver layer 3, and B^y, the first entry, becomes its
		// parent.
		message.getMessageProperties().setHeader(HEADER_KEY_SERVICE_CHAIN_INFO, "2,1:B^y,A^x");
		AtomicReference<String> parentSeen = new AtomicReference<>();
		// The target records the parent it sees while the interceptor is active, which shows the
		// context is set up before the listener body runs.
		ProxyFactory proxyFactory = new ProxyFactory((Consumer<Message>) m -> parentSeen.set(DWServiceChainContext.getContext().getParentId()));
		proxyFactory.addAdvice(new DWMessageListenerInterceptor());
		((Consumer<Message>) proxyFactory.getProxy()).accept(message);
		assertThat(parentSeen.get()).isEqualTo("y");
		assertThat(DWServiceChainContext.getContext().getLayer()).isEqualTo(3);
	}

	@Test
	void businessHeadersAreForwardedAndRestored() {
		// Built with only one name, so the same tenant key is used both in the context and on the
		// message, as the expectations below show.
		DWServiceChainDefaultHeaderProvider tenant = new DWServiceChainDefaultHeaderProvider("tenant");
		DWServiceChainDataProviderManager manager = new DWServiceChainDataProviderManager();
		manager.register(tenant);
		DWAttachRabbitTemplateMessageHeadersPostProcessor attach = new DWAttachRabbitTemplateMessageHeadersPostProcessor(
				List.of(new DWAttachSpringAmqpMessageHeadersCallback(Set.of(tenant))));
		DWReceiveSpringAmqpMessageHeadersPostProcessor receive = new DWReceiveSpringAmqpMessageHeadersPostProcessor(
				List.of(new DWSpringAmqpServiceContextInitializer(), new DWRestoreServiceContextRequestHeadersInitializer(manager)));
		RabbitTemplate template = new RabbitTemplate();
		DWInvokerBeanContainerBeanProcessor container = new DWInvokerBeanContainerBeanProcessor();
		container.registerProcessor(new DWRabbitTemplateExecutorBeanProcessor(attach, receive));
		container.postProcessAfterInitialization(template, "rabbitTemplate");

		DWServiceContext.getContext().getRequestHeader().put("tenant", "t1");
		Message sent = apply(template.getBeforePublishPostProcessors(), new Message(new byte[0], new MessageProperties()));
		assertThat(sent.getMessageProperties().<String>getHeader("tenant")).isEqualTo("t1");
		Message preset = new Message(new byte[0], new MessageProperties());
		preset.getMessageProperties().setHeader("tenant", "mine");
		// A header already present on the message keeps its value.
		assertThat(apply(template.getBeforePublishPostProcessors(), preset).getMessageProperties().<String>getHeader("tenant")).isEqualTo("mine");

		// The stale entry must be gone after receiving, so the request headers are replaced rather
		// than merged, leaving only the message's tenant.
		DWServiceContext.getContext().getRequestHeader().put("stale", "old");
		apply(template.getAfterReceivePostProcessors(), preset);
		assertThat(DWServiceContext.getContext().getRequestHeader()).containsOnly(Map.entry("tenant", "mine"));
	}
}
