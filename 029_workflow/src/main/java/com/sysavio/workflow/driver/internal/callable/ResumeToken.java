/*
 * Resumes a token through the TokenCallable wrapper. First it takes ownership of the process when
 * this node is not the owner or the process has none. It then resumes the token and records the
 * resume in the counter.
 */
package com.sysavio.workflow.driver.internal.callable;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.driver.ProcessFinder;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class ResumeToken extends TokenCallable {

	private static final long serialVersionUID = 1419483303521779562L;

	public ResumeToken(CustomToken token) {
		super(token);
	}

	@Override 
	protected Callable<CustomToken> innerCallable(final CustomToken token) {
		return new Callable<CustomToken>() {

			@Override
			public CustomToken call() throws Exception {
				try { 
                    WorkflowProcess process = token.getProcessInstance();
                    if (ProcessFinder.isOwner(process) == false || ProcessFinder.hasOwner(process) == false) {
                        ProcessFinder.updateOwner(process);
                    }
                    
					token.resume();
					counter().resumed(token);
				} catch (StackOverflowError e) {
					handleStackOverflowError(token, e);
				} catch (Throwable t) {
					Logger.getLogger(ResumeToken.class).error(token, t);
				}
				return token;
			}
		};
	}
}
