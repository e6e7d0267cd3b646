/*
 * Resumes a token's work. Each active child token is resumed on the scheduler and counted as
 * resumed. A sub process started from the token is resumed through its root token on the
 * distributed scheduler. No future is awaited, so the handler returns before the resumes finish
 * and never sees their failures.
 */
package com.sysavio.workflow.exe.token;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.driver.internal.callable.LocalResumeToken;
import com.sysavio.workflow.driver.monitor.IProcessCounter;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.jbpm.graph.exe.ExecutionContext;

/**
 * Action handler triggered when the process gets resumed.
 * 
 */
public class Resume extends AbstractTokenHandler {

  private static final long serialVersionUID = 1728915939307974048L;

  @Override
  public void execute(ExecutionContext context) throws Exception {
    CustomToken token = CustomToken.class.cast(context.getToken());
    
    for (CustomToken child : token.getActiveChildTokens()) {
      resume(child);
    }

    WorkflowProcess child = token.getSubProcessInstance();
    if (child != null) {
      call(new LocalResumeToken(child.getRootToken()));
    }
  }

  private Future<CustomToken> resume(final CustomToken token) {
    // The counter is looked up in the calling thread, and the task counts the token only after
    // token.resume returns.
    final IProcessCounter counter = (IProcessCounter) getService().getStatistics().getCumulativeStatistics();
    return getScheduler().schedule(new Callable<CustomToken>() {
      
      @Override
      public CustomToken call() throws Exception {
        token.resume();
        counter.resumed(token);
        return token;
      }
    });
  }

}
