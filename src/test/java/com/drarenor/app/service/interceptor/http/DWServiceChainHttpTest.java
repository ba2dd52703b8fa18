/*
 * Tests how the service chain crosses HTTP. It covers the MVC request handler starting or
 * continuing a chain from incoming headers, the HttpClient and RestTemplate hooks writing the
 * chain header on outgoing calls, and the callback that forwards chosen request headers. Outgoing
 * calls go through an AOP proxy around a mocked HttpClient, so the request objects can be
 * inspected after execute. The expected header values take the form "layer,count:app^id", such as
 * "0,1:svc^id" for the first call from a root.
 */
package com.drarenor.app.service.interceptor.http;

import static com.drarenor.app.service.utils.DWServiceChainUtils.HEADER_KEY_EAI_CALLBACK_SRV_CHAIN_INFO;
import static com.drarenor.app.service.utils.DWServiceChainUtils.HEADER_KEY_SERVICE_CHAIN_INFO;
import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import com.drarenor.app.LogCapture;
import com.drarenor.app.service.DWServiceChainContext;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.callback.DWServiceChainDefaultHeaderProvider;
import com.drarenor.app.service.callback.http.DWAttachHttpHeadersCallback;
import com.drarenor.app.service.interceptor.DWServiceChainExecutorBaseInterceptor;
import com.drarenor.app.service.processor.DWInvokerBeanContainerBeanProcessor;
import com.drarenor.app.service.processor.http.DWRestTemplateInvokerBeanProcessor;
import com.drarenor.app.service.utils.DWServiceChainUtils;

import java.util.List;
import java.util.Set;

import org.aopalliance.intercept.MethodInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

class DWServiceChainHttpTest {

	@BeforeEach
	void setUp() {
		// The identity and the thread's contexts outlive a test, so they are reset here; each test
		// then starts as app "svc" at layer 0 with no calls counted, which the "0,1:" and "0,2:"
		// expectations rely on.
		DWServiceChainUtils.setIdentity("svc");
		DWServiceChainUtils.initContext(null);
		DWServiceContext.getContext().remove();
	}

	/**
	 * Wraps the client in a JDK interface proxy whose advice is the given interceptor, so each
	 * execute passes through it before reaching the mock; the mock returns null, and the tests
	 * only inspect the headers set on the request.
	 */
	static HttpClient proxy(HttpClient client, MethodInterceptor interceptor) {
		ProxyFactory factory = new ProxyFactory();
		factory.setTarget(client);
		factory.setInterfaces(HttpClient.class);
		factory.addAdvice(interceptor);
		return (HttpClient) factory.getProxy();
	}

	@Test
	void incomingRequestStartsOrContinuesTheChain() throws Exception {
		DWServiceChainHttpRequestHandler handler = new DWServiceChainHttpRequestHandler();
		LogCapture log = LogCapture.of(DWServiceChainUtils.class);

		// A request with no chain headers is let through and makes this thread a root at layer 0.
		assertThat(handler.preHandle(new MockHttpServletRequest(), new MockHttpServletResponse(), null)).isTrue();
		DWServiceChainContext context = DWServiceChainContext.getContext();
		assertThat(context.isRoot()).isTrue();
		assertThat(context.getLayer()).isZero();
		String rootId = context.getId();

		MockHttpServletRequest request = new MockHttpServletRequest();
		// "1,3:B^y,A^x" makes this service a child of B^y: layer 2 (the header's 1 plus one), seq
		// 3, and a new id that replaces the root one.
		request.addHeader(HEADER_KEY_SERVICE_CHAIN_INFO, "1,3:B^y,A^x");
		handler.preHandle(request, new MockHttpServletResponse(), null);
		assertThat(context.getId()).isNotEqualTo(rootId);
		assertThat(context.getParentId()).isEqualTo("y");
		assertThat(context.getParentAppId()).isEqualTo("B");
		assertThat(context.getLayer()).isEqualTo(2);
		assertThat(context.getSeq()).isEqualTo(3);
		assertThat(log.message(1)).startsWith("trace info> me: " + context.getId() + ", layer=2");

		// The full printer type switches the logged line to the "me: app^id, seq=n <<
		// parentApp^parentId" form checked below; the setting is static.
		DWServiceChainUtils.setPrinterType("full");
		MockHttpServletRequest callback = new MockHttpServletRequest();
		// With only the callback header present, its "0,1:C^z" makes z the parent, at layer 1.
		callback.addHeader(HEADER_KEY_EAI_CALLBACK_SRV_CHAIN_INFO, "0,1:C^z");
		handler.preHandle(callback, new MockHttpServletResponse(), null);
		assertThat(context.getParentId()).isEqualTo("z");
		assertThat(context.getLayer()).isEqualTo(1);
		assertThat(log.message(2)).isEqualTo("trace info: me: svc^" + context.getId() + ", seq=1 << C^z");
	}

	@Test
	void forwardHeaderWinsOverCallbackHeader() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// With both headers present, the test expects the forward header's parent x, not the
		// callback's z.
		request.addHeader(HEADER_KEY_SERVICE_CHAIN_INFO, "0,1:A^x");
		request.addHeader(HEADER_KEY_EAI_CALLBACK_SRV_CHAIN_INFO, "0,1:C^z");
		new DWServiceChainHttpRequestHandler().preHandle(request, new MockHttpServletResponse(), null);
		assertThat(DWServiceChainContext.getContext().getParentId()).isEqualTo("x");
	}

	@Test
	void httpClientCallCarriesTheChain() throws Exception {
		HttpClient client = proxy(mock(HttpClient.class), new DWHttpClientInterceptor());
		// The context's own id behind the identity set in setUp.
		String self = "svc^" + DWServiceChainContext.getContext().getId();

		HttpGet first = new HttpGet("http://localhost/a");
		client.execute(first);
		HttpGet second = new HttpGet("http://localhost/b");
		client.execute(second);

		// Each outgoing call raises the invocation count: the second request carries 2 where the
		// first carried 1, with the same layer 0 and id.
		assertThat(first.getFirstHeader(HEADER_KEY_SERVICE_CHAIN_INFO).getValue()).isEqualTo("0,1:" + self);
		assertThat(second.getFirstHeader(HEADER_KEY_SERVICE_CHAIN_INFO).getValue()).isEqualTo("0,2:" + self);
	}

	@Test
	void restTemplateCallCarriesTheChainOnce() {
		RestTemplate restTemplate = new RestTemplate();
		DWInvokerBeanContainerBeanProcessor container = new DWInvokerBeanContainerBeanProcessor();
		container.registerProcessor(new DWRestTemplateInvokerBeanProcessor());
		// Processing the same bean twice must still leave a single interceptor, so the header is
		// not written twice.
		container.postProcessAfterInitialization(restTemplate, "restTemplate");
		container.postProcessAfterInitialization(restTemplate, "restTemplate");
		assertThat(restTemplate.getInterceptors()).hasSize(1);

		// The mock server replaces the template's request factory and checks that the outgoing
		// header holds exactly one value.
		MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate).build();
		String expected = "0,1:svc^" + DWServiceChainContext.getContext().getId();
		server.expect(requestTo("http://localhost/next"))
				.andExpect(request -> assertThat(request.getHeaders().get(HEADER_KEY_SERVICE_CHAIN_INFO)).containsExactly(expected))
				.andRespond(withSuccess());
		restTemplate.getForObject("http://localhost/next", String.class);
		server.verify();
	}

	@Test
	void chosenHeadersAreForwardedUnlessAlreadySet() throws Exception {
		// Values stored as if they came with the current request; only tenant is named by the
		// provider below, and it is sent as the outgoing x-tenant header.
		DWServiceContext.getContext().getRequestHeader().put("tenant", "t1");
		DWServiceContext.getContext().getRequestHeader().put("lang", "en");
		DWAttachHttpHeadersCallback callback = new DWAttachHttpHeadersCallback(
				Set.of(new DWServiceChainDefaultHeaderProvider("tenant", "x-tenant")));
		HttpClient client = proxy(mock(HttpClient.class),
				new DWServiceChainExecutorBaseInterceptor<HttpUriRequest, DWAttachHttpHeadersCallback>(List.of(callback)) {});

		HttpGet plain = new HttpGet("http://localhost/a");
		client.execute(plain);
		assertThat(plain.getFirstHeader("x-tenant").getValue()).isEqualTo("t1");

		HttpGet preset = new HttpGet("http://localhost/b");
		// A header the caller has already set keeps its value, with no second value added.
		preset.setHeader("x-tenant", "mine");
		client.execute(preset);
		assertThat(preset.getHeaders("x-tenant")).extracting("value").containsExactly("mine");

		// After lang is named for auto-attach, lang is forwarded and x-tenant no longer is, so the
		// test expects this setting to take the place of the provider set given to the callback.
		DWServiceChainUtils.setAutoAttachHeadersToContext("lang");
		HttpGet overridden = new HttpGet("http://localhost/c");
		client.execute(overridden);
		assertThat(overridden.getFirstHeader("lang").getValue()).isEqualTo("en");
		assertThat(overridden.containsHeader("x-tenant")).isFalse();
	}
}
