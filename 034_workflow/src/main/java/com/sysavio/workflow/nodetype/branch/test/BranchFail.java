/*
 * Exercises failure inside parallel branches. One test expects three child tokens under the root,
 * of which exactly one ends in ERROR and two in COMPLETED, and checks the variables written by the
 * surviving branches. The other expects a nacked message to give its branch token the NACK
 * category. Both rely on fixed sleeps for the branches to settle, and the two private helpers
 * select the root's child tokens by status.
 */
package com.sysavio.workflow.nodetype.branch.test;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.test.NormalTestBase;
import com.sysavio.workflow.test.util.ProcessUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.testng.annotations.Test;

public class BranchFail extends NormalTestBase
{
	@Test
	public void testBranchFail() throws Exception {
		WorkflowProcess wp = run("branch-fail-template");
		long id = wp.getId();
		assertTrue(ProcessUtils.sleepUntilStatus(id, 20000, ProcessStatus.BRANCHED));
		CustomToken root = ProcessUtils.get(id).getRootToken();
		assertEquals(root.getChildTokens().size(), 3);
		TimeUnit.SECONDS.sleep(10); // Allow time for tokens to do their work and perhaps fail or succeed.
		// The root and the process are fetched again because the earlier root holds the child
		// statuses from before the sleep.
		root = ProcessUtils.get(id).getRootToken();
		wp = ProcessUtils.get(id);
		assertEquals(failed(root).size(), 1);
		assertEquals(completed(root).size(), 2);
		// The first ten characters of the failed token's name identify which branch failed; a name
		// shorter than ten characters would throw here.
		assertEquals(failed(root).iterator().next().getName().substring(0, 10), "to branch2");
		assertEquals(ProcessUtils.getStringVariable(wp, "param1"), "branch 1");
		assertEquals(ProcessUtils.getStringVariable(wp, "param2"), "branch 3");
	}
	
	/**
	 * The action returns a nack.  We should record a nack error for the
	 * failed branch token.
	 */
	@Test
	public void testBranchNackFailure() throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		WorkflowProcess wp = run("branch-message-nack-template", params);
		assertTrue(ProcessUtils.sleepUntilStatus(wp.getId(), 60000, ProcessStatus.BRANCHED));
		Thread.sleep(10000);
		wp = ProcessUtils.get(wp.getId());
		Collection<CustomToken> collection = failed(wp.getRootToken());
		assertTrue(collection.size() > 0);
		CustomToken failedBranch = collection.iterator().next();
		assertTrue(failedBranch.getName().contains("to Nack"));
		assertEquals(failedBranch.getErrorDetails().getCategory(), ErrorCategory.NACK);
	}



	/**
	 * Returns a Guava filtered view of the child tokens, so each call to size or iterator tests
	 * every token's status again.
	 */
	private Collection<CustomToken> failed(CustomToken root) {
		Collection<CustomToken> tokens = root.getChildTokens();
		return Collections2.filter(tokens, new Predicate<CustomToken>() {

			@Override
			public boolean apply(CustomToken token) {
				return token.getStatus() == ProcessStatus.ERROR;
			}
		});
	}

	private Collection<CustomToken> completed(CustomToken root) {
		Collection<CustomToken> tokens = root.getChildTokens();
		return Collections2.filter(tokens, new Predicate<CustomToken>() {

			@Override
			public boolean apply(CustomToken token) {
				return token.getStatus() == ProcessStatus.COMPLETED;
			}
		});
	}
}
