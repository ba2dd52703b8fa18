/*
 * Tests the logging interceptors for web, HttpClient, database, Redis, MongoDB and RabbitMQ calls.
 * Each test runs an interceptor around an in-memory target and reads back the captured log lines
 * together with their ThreadContext fields. The tests expect a request line and then a response
 * line, carrying fields such as nodeType, type, nodeId and paramSize, with timeConsume on the
 * response. The non-web interceptors are wrapped around a MemoryStore through a Spring AOP proxy,
 * so the name and arguments of each Store call are what they log.
 */
package com.drarenor.app.service.interceptor.log;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.drarenor.app.LogCapture;
import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.DWTargetAPI;
import com.drarenor.app.service.callback.DWServiceChainCallback;
import com.drarenor.app.service.interceptor.DWServiceChainExecutorBaseInterceptor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.apache.http.HttpRequest;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.ThreadContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.util.ContentCachingResponseWrapper;

class DWLogInterceptorTest {

	/** A caller's data access methods, as the interceptors are wrapped around them. */
	interface Store {
		/**
		 * The argument shapes matter to the assertions: query's second argument is logged as the
		 * statement, and the key of get or mget becomes part of the Redis nodeId.
		 */
		String query(String table, String sql);

		String get(String key);

		String mget(Object[] key);

		String find(String collection);

		void convertAndSend(String exchange, Object payload);

		void onMessage(Message message);
	}

	static class MemoryStore implements Store {
		/**
		 * The constant results here become the logged response bodies, such as "row of users" for
		 * the query.
		 */
		public String query(String table, String sql) { return "row of " + table; }
		public String get(String key) { return "v"; }
		public String mget(Object[] key) { return "v"; }
		public String find(String collection) { return "doc"; }
		public void convertAndSend(String exchange, Object payload) { }
		public void onMessage(Message message) { }
	}

	private final MockEnvironment environment = new MockEnvironment();

	@BeforeEach
	void setUp() {
		// ThreadContext is held per thread across tests, so fields left by one test would
		// otherwise show up in the next test's captured lines.
		ThreadContext.clearAll();
	}

	private Store store(MethodInterceptor interceptor) {
		ProxyFactory factory = new ProxyFactory(new MemoryStore());
		factory.addAdvice(interceptor);
		return (Store) factory.getProxy();
	}

	@Test
	void webApiCallIsLogged() throws Exception {
		// Turns on parameter logging for web calls; the request line's message is then the JSON of
		// the request parameters.
		environment.setProperty("dw.log.web.param-console.enable", "true");
		DWWebLogHandlerInterceptor interceptor = new DWWebLogHandlerInterceptor(environment);
		LogCapture log = LogCapture.of(DWWebLogHandlerInterceptor.class);
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api");
		request.setParameter("id", "7");
		// The target API under the "targetAPI" attribute yields nodeId "m.s.get": module, service
		// and method joined by dots.
		request.setAttribute("targetAPI", new DWTargetAPI(new DWHeader("m", "s"), new DWMethod("get")));
		// The content-caching wrapper lets the interceptor read the body "ok" after it has been
		// written.
		ContentCachingResponseWrapper response = new ContentCachingResponseWrapper(new MockHttpServletResponse());

		interceptor.preHandle(request, response, null);
		response.getWriter().write("ok");
		response.flushBuffer();
		interceptor.afterCompletion(request, response, null, null);

		// paramSize 12 is the length of the text {"id":["7"]}, and the response's 2 is the length
		// of "ok".
		assertThat(log.message(0)).isEqualTo("{\"id\":[\"7\"]}");
		assertThat(log.fields(0)).contains(Map.entry("nodeType", "web"), Map.entry("type", "req"),
				Map.entry("nodeId", "m.s.get"), Map.entry("paramSize", "12"));
		assertThat(log.message(1)).isEqualTo("ok");
		assertThat(log.fields(1)).contains(Map.entry("type", "resp"), Map.entry("nodeId", "m.s.get"), Map.entry("paramSize", "2"))
				.containsKey("timeConsume");
		// After completion the interceptor has left the ThreadContext empty.
		assertThat(ThreadContext.getContext()).isEmpty();
	}

	@Test
	void httpClientCallIsLoggedAndCallerFieldsComeBackOnError() throws Exception {
		environment.setProperty("dw.log.httpclient.param-console.enable", "true");
		HttpClient target = mock(HttpClient.class);
		BasicHttpResponse pong = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		pong.setEntity(new InputStreamEntity(new ByteArrayInputStream("pong".getBytes())));
		BasicHttpResponse noContent = new BasicHttpResponse(HttpVersion.HTTP_1_1, 204, "No Content");
		// Plain execute returns a 200 with body "pong", then a 204, and then throws; execute with
		// a response handler returns "handled".
		when(target.execute(any(HttpUriRequest.class))).thenReturn(pong, noContent).thenThrow(new IOException("refused"));
		when(target.execute(any(HttpUriRequest.class), any(ResponseHandler.class))).thenReturn("handled");
		ProxyFactory factory = new ProxyFactory();
		factory.setTarget(target);
		factory.setInterfaces(HttpClient.class);
		// The log callback is attached through the generic executor interceptor; the anonymous
		// subclass sets its type arguments.
		factory.addAdvice(new DWServiceChainExecutorBaseInterceptor<HttpRequest, DWServiceChainCallback<HttpRequest>>(
				List.of(new DWHttpClientLogCallback(environment))) {});
		HttpClient client = (HttpClient) factory.getProxy();
		LogCapture log = LogCapture.of(DWHttpClientLogCallback.class);

		HttpPost post = new HttpPost("http://localhost/a?x=1");
		post.setEntity(new StringEntity("ping"));
		// the logged response body is still there for the caller
		assertThat(EntityUtils.toString(client.execute(post).getEntity())).isEqualTo("pong");
		// The request message is the body and the query string joined by "|", and paramSize 8 is
		// the length of "ping|x=1".
		assertThat(log.message(0)).isEqualTo("ping|x=1");
		assertThat(log.fields(0)).contains(Map.entry("nodeType", "http"), Map.entry("type", "req"),
				Map.entry("nodeId", "http://localhost/a?x=1"), Map.entry("paramSize", "8"));
		// paramSize 4 is the length of "pong".
		assertThat(log.message(1)).isEqualTo("pong");
		assertThat(log.fields(1)).contains(Map.entry("type", "resp"), Map.entry("paramSize", "4")).containsKey("timeConsume");
		// The 204 response comes back as the very same object.
		assertThat(client.execute(post)).isSameAs(noContent);
		// A call with a response handler still reaches the target and returns the target's result.
		assertThat(client.execute(post, new BasicResponseHandler())).isEqualTo("handled");

		// These play the fields of an enclosing web call; after the failing call nodeId and type
		// must hold the caller's values again.
		ThreadContext.put("pSpanID", "p1");
		ThreadContext.put("nodeId", "m.s.get");
		ThreadContext.put("type", "req");
		assertThatThrownBy(() -> client.execute(post)).hasMessage("refused");
		assertThat(ThreadContext.get("nodeId")).isEqualTo("m.s.get");
		assertThat(ThreadContext.get("type")).isEqualTo("req");
	}

	@Test
	void dbStatementIsLogged() {
		// The statement, query's second argument, is the request message, and the returned row is
		// the response message.
		environment.setProperty("dw.log.db.param-console.enable", "true");
		LogCapture log = LogCapture.of(DWDbLogMehodInterceptor.class);
		store(new DWDbLogMehodInterceptor(environment)).query("users", "select * from users");
		assertThat(log.message(0)).isEqualTo("select * from users");
		assertThat(log.fields(0)).contains(Map.entry("nodeType", "db"), Map.entry("type", "db-req"));
		assertThat(log.message(1)).isEqualTo("row of users");
		assertThat(log.fields(1)).containsEntry("type", "db-resp").containsKey("timeConsume");
	}

	@Test
	void redisCommandIsLogged() {
		LogCapture log = LogCapture.of(DWRedisLogMehodInterceptor.class);
		Store store = store(new DWRedisLogMehodInterceptor(environment));
		store.get("user:1");
		store.mget(new Object[] {"a", "b"});
		// nodeId joins the method name and the key with a dot, so get("user:1") gives
		// "get.user:1".
		assertThat(log.fields(0)).contains(Map.entry("nodeType", "redis"), Map.entry("type", "redis-req"), Map.entry("nodeId", "get.user:1"));
		assertThat(log.fields(1)).containsEntry("type", "redis-resp");
		// Index 2 is mget's request line, after get's request and response; its array key prints
		// as "[a, b]".
		assertThat(log.fields(2)).containsEntry("nodeId", "mget.[a, b]");
	}

	@Test
	void mongoCallIsLoggedUnderItsOwnName() {
		LogCapture log = LogCapture.of(DWMongoTemplateInterceptor.class);
		store(new DWMongoTemplateInterceptor(environment)).find("orders");
		// The request message names the method, which is also the nodeId; the types use the
		// "mongdb" prefix.
		assertThat(log.message(0)).isEqualTo("execute find");
		assertThat(log.fields(0)).contains(Map.entry("nodeId", "find"), Map.entry("type", "mongdb-req"));
		assertThat(log.fields(1)).containsEntry("type", "mongdb-resp");
	}

	@Test
	void rabbitPublishAndConsumeAreLogged() {
		LogCapture producerLog = LogCapture.of(DWRabbitmqProducerLogInterceptor.class);
		// Publishing logs a request line with the method name as nodeId, and a finish message as
		// the response.
		store(new DWRabbitmqProducerLogInterceptor(environment)).convertAndSend("ex", "hello");
		assertThat(producerLog.fields(0)).contains(Map.entry("type", "rabbitmq-producer-req"), Map.entry("nodeId", "convertAndSend"));
		assertThat(producerLog.message(1)).isEqualTo("Finish send rabbitmq message");
		assertThat(producerLog.fields(1)).containsEntry("type", "rabbitmq-producer-resp");

		LogCapture consumerLog = LogCapture.of(DWRabbitmqConsumerLogInterceptor.class);
		MessageProperties properties = new MessageProperties();
		properties.setConsumerQueue("orders");
		// The queue and delivery tag from the message properties appear in both the start and
		// finish messages.
		properties.setDeliveryTag(42);
		store(new DWRabbitmqConsumerLogInterceptor(environment)).onMessage(new Message(new byte[0], properties));
		assertThat(consumerLog.message(0)).isEqualTo("Start process message with deliveryTag: 42, queue: orders");
		assertThat(consumerLog.message(1)).isEqualTo("Finish process message with deliveryTag: 42, queue: orders");
		assertThat(consumerLog.fields(1)).containsEntry("type", "amqp-consumer-resp");
	}
}
