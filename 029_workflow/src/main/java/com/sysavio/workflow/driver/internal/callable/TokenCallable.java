/*
 * Base for serializable tasks that act on one workflow token. Only the process id, token id and
 * process key are kept. Each call reloads the process through the persistence service, finds the
 * token in it and hands the subclass's inner callable to the process manager's scheduler. Service
 * access goes through ServiceLookup and fails with IllegalStateException while the process manager
 * service is absent.
 */
package com.sysavio.workflow.driver.internal.callable;

import com.ericsson.cms.neptune.cluster.task.DistributedCallable;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.driver.ProcessFinder;
import com.sysavio.workflow.driver.internal.ProcessPersistenceService;
import com.sysavio.workflow.driver.internal.ServiceLookup;
import com.sysavio.workflow.driver.monitor.IProcessCounter;
import com.sysavio.workflow.driver.monitor.IStatistics;
import com.sysavio.workflow.driver.service.IProcessManagerService;

import java.io.Serializable;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.springframework.util.Assert;

public abstract class TokenCallable implements Serializable, DistributedCallable<CustomToken> {

	private static final long serialVersionUID = 7600678204063487453L;
	protected long pid;
	protected long tokenId;
	/**
	 * Taken from ProcessFinder.getKey for the process and returned by getKey.
	 */
	protected Serializable key;

	private static final Logger LOGGER = Logger.getLogger(TokenCallable.class);

	protected TokenCallable() {}

	public TokenCallable(CustomToken token) {
		this.pid = token.getProcessInstance().getId();
		this.tokenId = token.getId();
		this.key = ProcessFinder.getKey(token.getProcessInstance());
	}

	public Object getKey() {
		return key;
	}

	protected long getPid() {
		return pid;
	}

	@Override
	public CustomToken call() throws Exception {
		CustomToken token = null;
		try {
			token = findToken();
			schedule(innerCallable(token));
		} catch (Throwable t) {
			LOGGER.error("Could not run Token[" + getPid() + ":" + tokenId + "]", t);
		}
		return token;
	}
	protected abstract Callable<CustomToken> innerCallable(CustomToken token);

	protected void schedule(Callable<CustomToken> tokenCallable) {
		getScheduler().schedule(tokenCallable);
	}

	protected <T> CustomToken findToken() {
		// The lookup runs through ServiceLookup.forceExecute with 30000L and 1000L; a null
		// process, or a token id absent from it, makes Spring's Assert throw
		// IllegalArgumentException.
		WorkflowProcess process = ServiceLookup.forceExecute(findProcess(), "find Process by Id:"+pid, 30000L, 1000L);
		Assert.notNull(process, "Cannot find Process by Id:"+pid);
		CustomToken token = process.findToken(tokenId);
		Assert.notNull(token, "Cannot find Token by id:"+tokenId);
		return token;
	}

	private Callable<WorkflowProcess> findProcess() {
		return new Callable<WorkflowProcess>() {
			@Override
			public WorkflowProcess call() throws Exception {
				return ServiceLookup.findProcessPersistenceService().get(pid);
			}
		};
	}

	/**
	 * Fails the token with the infinite loop category, passing the error along.
	 */
	protected void handleStackOverflowError(CustomToken token, Throwable e) {
		LOGGER.warn(token +" overflowed stack");
		token.fail(ErrorCategory.INFINITE_LOOP, e);	
	}
	protected IProcessManagerService getProcessManagerService() {
		IProcessManagerService service=ServiceLookup.findProcessManagerService();
		if (service==null) {
			String msg="ProcessManagerService is not ready yet, fail to execute the current Token["+tokenId+"]";
			LOGGER.error(msg);
			throw new IllegalStateException(msg);
		}
		return service;
	}

	protected ProcessPersistenceService getProcessPersistenceService() {
		return ServiceLookup.findProcessPersistenceService();
	}

	protected ISchedulerService<CustomToken> getScheduler() {
		return getProcessManagerService().getScheduler();
	}

	protected IProcessCounter counter(){
		// The cumulative statistics object must also be an IProcessCounter, or the cast throws
		// ClassCastException.
		IStatistics stats = getProcessManagerService().getStatistics();
		return IProcessCounter.class.cast(stats.getCumulativeStatistics());
	}
}
