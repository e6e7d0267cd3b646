package com.sysavio.workflow.exe.token;

import com.ericsson.cms.neptune.cluster.service.IDistributedSchedulerService;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.driver.internal.callable.TokenCallable;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.driver.service.IProcessManagerService;

import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ActionHandler;

/**
 * An abstraction of jBPM {@link ActionHandler} that offers basic functionality required by all implementations.
 */
public abstract class AbstractTokenHandler implements ActionHandler {

  private static final Logger LOGGER = Logger.getLogger(AbstractTokenHandler.class);
  private static final long serialVersionUID = 5114384755308608790L;
  
  private IDistributedSchedulerService<CustomToken> recoverableDistributedScheduler;
  private IDistributedSchedulerService<CustomToken> distributedScheduler;
  /**
   * Constructor. Must be invoked by implementers.
   */
  protected AbstractTokenHandler() { }
  
  /**
   * Schedules the callable on the distributed scheduler and returns its future
   */
  protected Future<CustomToken> call(TokenCallable callable) {
    return getDistributedScheduler().schedule(callable);
  }
  
  /**
   * Schedules the callable on the one-shot distributed scheduler and returns its future
   */
  protected Future<CustomToken> callAndForget(TokenCallable callable) {
    return getOneShotDistributedScheduler().schedule(callable);
  }
  
  /**
   * Returns a reference to the distributed scheduler, looking it up on first use.
   */
  protected IDistributedSchedulerService<CustomToken> getDistributedScheduler() {
    // Looked up on first use and kept in the field. A null lookup result is not stored, so the
    // lookup runs again on the next call.
    if (recoverableDistributedScheduler == null) {
      recoverableDistributedScheduler = (IDistributedSchedulerService<CustomToken>) ServiceRegistry.getDefault().lookup("distributed-scheduler");
    }
    return recoverableDistributedScheduler;
  }
  
  protected IDistributedSchedulerService<CustomToken> getOneShotDistributedScheduler() {
    // Same lazy lookup, but for the "one-shot-distributed-scheduler" entry, kept in its own field.
    if (distributedScheduler == null) {
        distributedScheduler = (IDistributedSchedulerService<CustomToken>) ServiceRegistry.getDefault().lookup("one-shot-distributed-scheduler");
    }
    return distributedScheduler;
  }
  
  /**
   * Returns a reference to the scheduler. Do NOT cache the returned value! 
   */
  protected ISchedulerService<CustomToken> getScheduler() {
    // Each call goes through a fresh registry lookup via getService, never through a field.
    return getService().getScheduler();
  }
  
  /**
   * Returns a reference to the Process Manager. Do NOT cache the returned value! 
   */
  protected IProcessManagerService getService() {
    return ServiceRegistry.getDefault().lookup(IProcessManagerService.class);
  }
  
  /**
   * Returns the super process token, or <code>null</code> if there is none, the parent has completed or the
   * parent is no longer linked to a sub process.
   */
  protected CustomToken getSuperProcessToken(CustomToken token) {
    // The link held by this process instance may be out of date, so the parent is checked against
    // persistence before it is returned.
    CustomToken superProcessToken = token.getProcessInstance().getSuperProcessToken();
    if (superProcessToken == null) {
      return null;
    }
    // A null process for the parent id is read as the parent having completed.
    IPersistenceService service = ServiceRegistry.getDefault().lookup(IPersistenceService.class);
    WorkflowProcess process = service.get(superProcessToken.getProcessInstance().getId());
    if (process == null) {
      LOGGER.info(token + ", parent " + superProcessToken + " has already completed");
      return null;
    }
    // Swaps in the token instance from the loaded process. If that process has no token with this
    // id, the result is null.
    superProcessToken = process.findToken(superProcessToken.getId());
    // A parent token that no longer points at a sub process is not waiting for this child, so it
    // is treated the same as having no parent.
    if (superProcessToken != null && superProcessToken.getSubProcessInstance() == null) {
      LOGGER.warn(token + ", parent " + token.getProcessInstance().getSuperProcessToken() + " forgot about me :(");
      return null;
    }
    return superProcessToken;
  }
  
}
