/*
 * Tests the static helpers that build, restore and copy the thread's chain context. These cover
 * writing the callback header, recovering a context from a child's session info, parsing session
 * info strings, and carrying the context into a task run on another thread. setUp makes this
 * thread a root of app "A".
 */
package com.drarenor.app.service.utils;

import static com.drarenor.app.service.utils.DWServiceChainUtils.HEADER_KEY_EAI_CALLBACK_SRV_CHAIN_INFO;
import static com.drarenor.app.service.utils.DWServiceChainUtils.HEADER_KEY_SERVICE_CHAIN_INFO;
import static org.assertj.core.api.Assertions.assertThat;

import com.drarenor.app.pojo.DWServiceChainCurrentElement;
import com.drarenor.app.service.DWServiceChainContext;
import com.drarenor.app.service.utils.spring.DWServiceChainContextCloneTaskDecorator;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

class DWServiceChainUtilsTest {

	@BeforeEach
	void setUp() {
		DWServiceChainUtils.setIdentity("A");
		DWServiceChainUtils.initContext(null);
	}

	@Test
	void eaiCallbackHeaderAndRecovery() throws Exception {
		Map<String, Object> headers = new HashMap<>();
		headers.put(HEADER_KEY_SERVICE_CHAIN_INFO, "stale");
		String id = DWServiceChainContext.getContext().getId();
		// The forward header "stale" is removed, and the callback header receives this root's
		// info: layer 0, count 1.
		DWServiceChainUtils.beforeInvokeEAICallbackAPI(headers);
		assertThat(headers).containsOnly(Map.entry(HEADER_KEY_EAI_CALLBACK_SRV_CHAIN_INFO, "0,1:A^" + id));

		// Recovering from "2,3:A^x,B^y" takes the first entry as this context's own id x at layer
		// 2, with y as parent, and keeps the whole string as session info.
		DWServiceChainUtils.recoveryFromChildInfo("2,3:A^x,B^y");
		DWServiceChainContext context = DWServiceChainContext.getContext();
		assertThat(context.getId()).isEqualTo("x");
		assertThat(context.getLayer()).isEqualTo(2);
		assertThat(context.getParentId()).isEqualTo("y");
		assertThat(context.getSessionInfo()).isEqualTo("2,3:A^x,B^y");

		// A single entry at layer 0 recovers a root.
		DWServiceChainUtils.recoveryFromChildInfo("0,1:A^x");
		assertThat(context.isRoot()).isTrue();
		assertThat(context.getSessionInfo()).isEqualTo("0,1:A^x");

		// main is expected to leave a context with the constant id below, at layer 1, after one
		// invocation.
		DWServiceChainUtils.main(new String[0]);
		assertThat(context.getId()).isEqualTo("a5f0a809-008b-436b-97f8-37d58bbe5ea3");
		assertThat(context.getLayer()).isEqualTo(1);
		assertThat(context.getTraceElement().getInvocationCount()).isEqualTo(1);
	}

	@Test
	void asyncTaskSeesACloneOfTheChain() throws Exception {
		ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
		// The decorator hands each task a clone of the submitting thread's chain context.
		executor.setTaskDecorator(new DWServiceChainContextCloneTaskDecorator());
		executor.initialize();
		// The header reader answers only for the forward header, so the context starts as a child
		// of B^y.
		DWServiceChainUtils.initContext(name -> HEADER_KEY_SERVICE_CHAIN_INFO.equals(name) ? "1,2:B^y,C^z" : null);
		String sessionInfo = DWServiceChainContext.getContext().getSessionInfo();
		try {
			String seen = executor.submit(() -> {
				String info = DWServiceChainContext.getContext().getSessionInfo();
				DWServiceChainContext.getContext().increaseInvocationCount();
				return info;
			}).get();
			// The task sees the same session info, and its count increase leaves the caller's
			// session info unchanged.
			assertThat(seen).isEqualTo(sessionInfo);
			assertThat(DWServiceChainContext.getContext().getSessionInfo()).isEqualTo(sessionInfo);
		} finally {
			executor.shutdown();
		}
	}

	@Test
	void sessionInfoParsing() {
		// Parent layer 1 gives layer 2 and seq 3; B, the first entry, is the parent app and x, the
		// last entry, is the root; getParent(2) is null since there are only two entries.
		DWServiceChainCurrentElement child = new DWServiceChainCurrentElement("C", "1,3:B^y,A^x");
		assertThat(child.getLayer()).isEqualTo(2);
		assertThat(child.getSeq()).isEqualTo(3);
		assertThat(child.getParentAppId()).isEqualTo("B");
		assertThat(child.getRootId()).isEqualTo("x");
		assertThat(child.getParent(2)).isNull();

		// The recovering form reads the first entry as its own id x, takes one less than its layer
		// as the parent layer, and counts one invocation.
		DWServiceChainCurrentElement recovered = new DWServiceChainCurrentElement("A", true, "2,1:A^x,B^y");
		assertThat(recovered.getId()).isEqualTo("x");
		assertThat(recovered.getParentLayer()).isEqualTo(1);
		assertThat(recovered.getInvocationCount()).isEqualTo(1);

		// without ":" the failure is logged; what was read before it stays
		DWServiceChainCurrentElement noColon = new DWServiceChainCurrentElement("A", true, "A^x");
		// "A^x" without counts still yields id x, with layer 0 and no invocations; as a child,
		// "B^y" alone still gives parent y.
		assertThat(noColon.getId()).isEqualTo("x");
		assertThat(noColon.getLayer()).isZero();
		assertThat(noColon.getInvocationCount()).isZero();
		assertThat(new DWServiceChainCurrentElement("C", "B^y").getParentId()).isEqualTo("y");
	}
}
