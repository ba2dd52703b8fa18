/*
 * A runnable Spring Boot web service that calls its own /chain endpoint over HTTP, so one request
 * turns into a chain of hops. main sets the application identity before Spring starts. The bean
 * processor adds chain propagation to the RestTemplate bean, and the two MVC interceptors read the
 * incoming chain and log each web call. Each /chain call answers with its own trace info and,
 * while hops is positive, appends the answer of a nested call made with hops one lower.
 */
package com.drarenor.app.example;

import com.drarenor.app.service.DWServiceChainContext;
import com.drarenor.app.service.interceptor.http.DWServiceChainHttpRequestHandler;
import com.drarenor.app.service.interceptor.log.DWWebLogHandlerInterceptor;
import com.drarenor.app.service.processor.DWInvokerBeanContainerBeanProcessor;
import com.drarenor.app.service.processor.http.DWRestTemplateInvokerBeanProcessor;
import com.drarenor.app.service.utils.DWServiceChainUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * A web service that calls itself over HTTP, so that the service chain can be followed hop by hop.
 */
@SpringBootApplication
@RestController
public class DWServiceChainExampleApplication implements WebMvcConfigurer {

	/**
	 * Passed to setIdentity and becomes the app part of the chain entries this service writes, as
	 * in "svc^id" in the tests.
	 */
	private static final String APP_NAME = "service-chain-example";

	@Autowired
	private Environment environment;

	@Autowired
	private RestTemplate restTemplate;

	/**
	 * Read from server.port so the nested call in chain reaches the port this instance listens on;
	 * 8080 when the property is unset.
	 */
	@Value("${server.port:8080}")
	private int port;

	public static void main(String[] args) {
		// Runs before SpringApplication.run, so the identity is set before any request can build a
		// chain context.
		DWServiceChainUtils.setIdentity(APP_NAME);
		SpringApplication.run(DWServiceChainExampleApplication.class, args);
	}

	@Bean
	public static DWInvokerBeanContainerBeanProcessor invokerBeanContainerBeanProcessor() {
		DWInvokerBeanContainerBeanProcessor processor = new DWInvokerBeanContainerBeanProcessor();
		processor.registerProcessor(new DWRestTemplateInvokerBeanProcessor());
		return processor;
	}

	@Bean
	public static RestTemplate restTemplate() {
		return new RestTemplate();
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		// Spring MVC calls preHandle in registration order, so the chain handler runs before the
		// log interceptor on each request.
		registry.addInterceptor(new DWServiceChainHttpRequestHandler());
		registry.addInterceptor(new DWWebLogHandlerInterceptor(this.environment));
	}

	/**
	 * Answers with this hop's trace info, followed by the answer of the next hop while hops is above 0.
	 */
	@GetMapping("/chain")
	public String chain(@RequestParam int hops) {
		String answer = DWServiceChainContext.getTraceInfo(true) + "\n";
		if (hops > 0) {
			// With hops=2 the answer has three lines: this hop, then the hop called with 1, then
			// the hop called with 0; a value of 0 or below stops the recursion.
			answer += this.restTemplate.getForObject("http://localhost:{port}/chain?hops={hops}", String.class, this.port, hops - 1);
		}
		return answer;
	}
}
