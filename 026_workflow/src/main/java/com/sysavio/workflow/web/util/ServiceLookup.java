/*
 * Static accessors that fetch workflow services from the default ServiceRegistry on every call, by
 * interface class or, for the process cache, by the name "Process Cache", and cast the result to
 * the expected type. Nothing is held between calls, so each call sees the registry's current
 * entry.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.cache.ICacheService;
import com.sysavio.workflow.driver.internal.IWorkOrderLoader;
import com.sysavio.workflow.driver.search.elasticsearch.IWFSElasticSearchPersistanceHelper;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.driver.template.ITemplateService;
import com.sysavio.workflow.log.WorkflowLogService;

/**
 * Shares its simple name with the driver ServiceLookup it extends, so the fully qualified name is
 * needed in the extends clause.
 */
public class ServiceLookup extends com.sysavio.workflow.driver.internal.ServiceLookup
{
	public static IProcessSearchService findProcessSearchService() 
	{
		return (IProcessSearchService)ServiceRegistry.getDefault().lookup(IProcessSearchService.class);
	}	
	
	/**
	 * Performs the same lookup as findProcessManager.
	 */
	public static IProcessManagerService findProcessManagerService(){
		return (IProcessManagerService)ServiceRegistry.getDefault().lookup(IProcessManagerService.class);
	}
	
	public static IWFSElasticSearchPersistanceHelper findWFSElasticSearchPersistanceHelp(){
		return (IWFSElasticSearchPersistanceHelper)ServiceRegistry.getDefault().lookup(IWFSElasticSearchPersistanceHelper.class);
	}
	
	/**
	 * The cache is found by registry name rather than by class. The generic cast is unchecked, so
	 * an entry holding other types fails only when its values are used.
	 */
	public static ICacheService<WorkflowProcess> findProcessCache() {
		return (ICacheService<WorkflowProcess>)ServiceRegistry.getDefault().lookup("Process Cache");
	}

	public static ITemplateService findTemplateService() {
		return (ITemplateService)ServiceRegistry.getDefault().lookup(ITemplateService.class);
	}

	public static WorkflowLogService findWorkflowLogService() {
		return (WorkflowLogService)ServiceRegistry.getDefault().lookup(WorkflowLogService.class);
	}
	
	public static IWorkOrderLoader findWorkOrderLoader() {
	    return (IWorkOrderLoader)ServiceRegistry.getDefault().lookup(IWorkOrderLoader.class);
	}
	
    public static IProcessManagerService findProcessManager() {
        return (IProcessManagerService)ServiceRegistry.getDefault().lookup(IProcessManagerService.class);
    }
}
