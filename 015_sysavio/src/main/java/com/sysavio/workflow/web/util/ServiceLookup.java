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
 * Static accessors over the default ServiceRegistry. Each call repeats the lookup, and nothing is
 * kept here.
 */
public class ServiceLookup extends com.sysavio.workflow.driver.internal.ServiceLookup {

	/**
	 * Get a reference to the ProcessSearchService using the ServiceRegistry
	 * @return IProcessSearchService
	 */
	public static IProcessSearchService findProcessSearchService() {
		return ServiceRegistry.getDefault().lookup(IProcessSearchService.class);
	}

	/**
	 * Get a reference to the ProcessManagerService using the ServiceRegistry
	 * @return IProcessManagerService
	 */
	public static IProcessManagerService findProcessManagerService() {
		return ServiceRegistry.getDefault().lookup(IProcessManagerService.class);
	}

	/**
	 * Get a reference to the elastic search searcher using the ServiceRegistry
	 * @return IWFSElasticSearchPersistanceHelper
	 */
	public static IWFSElasticSearchPersistanceHelper findWFSElasticSearchPersistanceHelp(){
		// Does the same lookup as findWFSElasticSearchPersistanceHel.
		return ServiceRegistry.getDefault().lookup(IWFSElasticSearchPersistanceHelper.class);
	}

	/**
	 * Get a reference to the elastic search searcher using the ServiceRegistry
	 * @return IWFSElasticSearchPersistanceHelper
	 */
	public static IWFSElasticSearchPersistanceHelper findWFSElasticSearchPersistanceHel(){
		return ServiceRegistry.getDefault().lookup(IWFSElasticSearchPersistanceHelper.class);
	}

	/**
	 * Get a reference to the model classe's cache via ServiceRegistry.
	 * @return ICacheService<WorkflowProcess>
	 */
	public static ICacheService<WorkflowProcess> findProcessCache() {
		// Looked up by name rather than by class. The cast is unchecked, so the element type is
		// not checked at runtime.
		return (ICacheService<WorkflowProcess>)ServiceRegistry.getDefault().lookup("Process Cache");
	}
	
	public static ITemplateService findTemplateService(){
		return ServiceRegistry.getDefault().lookup(ITemplateService.class);
	}
	
	public static WorkflowLogService findWorkflowLogService() {
		return ServiceRegistry.getDefault().lookup(WorkflowLogService.class);
	}

	public static IWorkOrderLoader findWorkOrderLoader() {
		return ServiceRegistry.getDefault().lookup(IWorkOrderLoader.class);
	}

    /**
     * Does the same lookup as findProcessManagerService.
     */
    public static IProcessManagerService findProcessManager() {
        return ServiceRegistry.getDefault().lookup(IProcessManagerService.class);
    }
}
