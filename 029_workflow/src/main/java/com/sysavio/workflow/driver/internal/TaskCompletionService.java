/*
 * Submits task save and task end work for a token to the recoverable distributed scheduler and
 * returns that scheduler's future. It uses the same registry name, distributed-scheduler, as the
 * process manager's token operations, so both kinds of work reach the same scheduler service.
 * Start and stop do nothing, and the scheduler is looked up only when the first task is submitted.
 */
package com.sysavio.workflow.driver.internal;

import com.ericsson.cms.neptune.cluster.service.IDistributedSchedulerService;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.internal.callable.EndTaskInstance;
import com.sysavio.workflow.driver.internal.callable.SaveTaskInstance;
import com.sysavio.workflow.driver.internal.callable.TokenCallable;
import com.sysavio.workflow.driver.service.ITaskCompletionService;

import java.util.Map;
import java.util.concurrent.Future;

import org.jbpm.taskmgmt.exe.TaskInstance;

public class TaskCompletionService implements ITaskCompletionService {
  /**
   * Stays null until the first submission, then is kept for the following ones.
   */
  private IDistributedSchedulerService<CustomToken> recoverableDistributedScheduler;

  @Override
  public String getServiceName() {
    return "task-completion-service";
  }

  @Override
  public void start() {
  }

  @Override
  public void stop() {
  }

  @Override
  public Future<CustomToken> saveTask(CustomToken token, TaskInstance ti, Map<String, Object> values) {
    return call(new SaveTaskInstance(token, ti, values));
  }

  @Override
  public Future<CustomToken> endTask(CustomToken token, TaskInstance ti, Map<String, Object> values) {
    // Same path as saveTask; only the callable differs.
    return call(new EndTaskInstance(token, ti, values));
  }

  private Future<CustomToken> call(TokenCallable callable) {
    return getRecoverableDistributedScheduler().schedule(callable);
  }

  private IDistributedSchedulerService<CustomToken> getRecoverableDistributedScheduler() {
    // Resolved from the default registry by name on first use.
    if (recoverableDistributedScheduler == null) {
      recoverableDistributedScheduler = (IDistributedSchedulerService)ServiceRegistry.
              getDefault().lookup("distributed-scheduler");
    }
    return recoverableDistributedScheduler;
  }
}
