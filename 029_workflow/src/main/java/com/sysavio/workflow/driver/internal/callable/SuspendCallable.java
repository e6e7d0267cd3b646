/*
 * Halts the driver and pauses the work it owns. It first stores the halted flag, so tokens started
 * afterwards are suspended rather than started. It then gathers active processes from the search
 * service and the local process cache into one map keyed by process id. For each process that
 * allows pausing and for which ProcessFinder.isOwner is true, a task is scheduled that suspends
 * its root token and counts it as paused; call returns without waiting for these tasks.
 */
package com.sysavio.workflow.driver.internal.callable;

import com.ericsson.cms.neptune.cluster.task.DistributedCallable;
import com.google.common.collect.Maps;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.driver.ProcessFinder;
import com.sysavio.workflow.driver.monitor.IProcessCounter;
import com.sysavio.workflow.driver.process.WorkflowProcessCache;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.IProcessSearchService;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class SuspendCallable implements DistributedCallable<Void>, Serializable {

	private static final long serialVersionUID = 882656670124527786L;

	public Object getKey() {
		return null;
	}

	@Override
	public Void call() throws Exception {
		Logger.getLogger(SuspendCallable.class).info("Suspending...");
		setIsHalted(true);
		// Keying by id merges a process found by both sources; the cache copy is put last and so
		// replaces the searched one.
		Map<Long, WorkflowProcess> pendingToPause = Maps.newHashMap();
		List<WorkflowProcess> processes = getSearchService().findAllByStatus(ProcessStatus.getActiveSet());
		for(WorkflowProcess p : processes) {
			pendingToPause.put(p.getId(), p);
		}
		WorkflowProcessCache cache = getCache();
		IProcessManagerService service = getService();
		for(Serializable id : cache.getLocalCache().getKeys()) {
			WorkflowProcess p = cache.get(id);
			pendingToPause.put(p.getId(), p);
		}
		ISchedulerService<CustomToken> scheduler = getScheduler();
		IProcessCounter counter = (IProcessCounter) service.getStatistics().getCumulativeStatistics();
		pendingToPause.forEach((id, process) -> { 
			CustomToken token = process.getRootToken(); 
			// The root token is read for every process, but only pausable, owned processes get a
			// scheduled task.
			if(process.getCanBePaused() && ProcessFinder.isOwner(process)) { 
				scheduler.schedule(() -> { 
					token.suspend(); 
					counter.paused(token);
				return token; 
				}); 
			}
		});

		return null;
	}

	protected ISchedulerService<CustomToken> getScheduler() {
		return getService().getScheduler();
	}

	protected WorkflowProcessCache getCache() {
		return (WorkflowProcessCache)(ServiceRegistry.getDefault().lookup("Process Cache"));
	}
	protected IProcessManagerService getService() {
		return ServiceRegistry.getDefault().lookup(IProcessManagerService.class);
	}
	protected IProcessSearchService getSearchService() {
		return ServiceRegistry.getDefault().lookup(IProcessSearchService.class);
	}

	/**
	 * The property is changed in memory before storing; if storing throws, the failure is logged
	 * as a warning and the in-memory flag stays set.
	 */
	protected void setIsHalted(boolean isHalted) {
        IProcessManagerService service = getService();
        Properties properties = service.getProperties();
        properties.setProperty("isDriverHalted", Boolean.toString(isHalted));
        try {
        properties.store((OutputStream) null, null);
        } catch (Exception e) {
        Logger.getLogger(SuspendCallable.class).warn("Failed to save the halted state", e);
        }
      }
}
