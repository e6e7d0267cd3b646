package com.sysavio.workflow.driver.internal;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.process.archived.IWorkOrderArchiveService;
import com.sysavio.workflow.driver.process.archived.WorkOrderArchiveService;
import com.sysavio.workflow.driver.service.ITaskInstanceDTOService;
import com.sysavio.workflow.driver.template.ITemplateService;
import com.sysavio.workflow.driver.template.TemplateCache;
import com.sysavio.workflow.driver.template.TemplateService;

import org.hibernate.SessionFactory;

/**
 * Internal factory to create the ProcessPersistenceService instance. ProcessPersistenceService
 * assembles together all services needed for persistence of WorkflowProcess, Custom Token and Task Instance.
 */
public class PersistenceServiceFactory {

	/**
	 * Only the static factory methods are meant to be used. The private constructor blocks
	 * instantiation.
	 */
	private PersistenceServiceFactory() {
		// not used
	}

	/**
	 * Create an instance of the process persistence service.
	 * @param sessionFactory the Hibernate session factory.
	 * @return an instance of {@link ProcessPersistenceService} service.
	 */
	public static ProcessPersistenceService createPersistenceService(SessionFactory sessionFactory) {

		// Every DTO service and convertor below is built on this same session factory.
		ProcessPersistenceService persistenceService = new ProcessPersistenceService(sessionFactory);
		// Processes, tokens and task instances each get their own id generator.
		persistenceService.setProcessIdGenerator(IdGeneratorFactory.createProcessIdGenerator());
		persistenceService.setTokenIdGenerator(IdGeneratorFactory.createCustomTokenIdGenerator());

		//WorkflowProcess DTOService, hibernate process persistence
		persistenceService.setProcessDtoService(PersistenceServiceFactory.createProcessDtoService(sessionFactory));

		//CustomToken Persistence
		persistenceService.setCustomTokenDtoService(new CustomTokenDTOService(sessionFactory));

		//TaskInstance Persistence
		persistenceService.setTaskInstanceDTOService(new TaskInstanceDTOService(sessionFactory));
		// This constructs its own TaskInstanceDTOService rather than calling
		// createTaskInstanceService, so the two are separate instances.
		persistenceService.setTaskInstanceIdGenerator(IdGeneratorFactory.createTaskInstanceIdGenerator());

		//Different cache instances.
		persistenceService.setProcessCache(ServiceLookup.findProcessCacheService());
		persistenceService.setCustomTokenConvertor(ConvertorFactory.createCustomTokenConvertor(sessionFactory));

		//WorkflowProcess process convertor
		persistenceService.setProcessConvertor(ConvertorFactory.createProcessConvertor(sessionFactory));

		//TaskInstance converter
		persistenceService.setTaskInstanceConvertor(ConvertorFactory.createTaskInstanceConvertor());
		// The cluster service is resolved from the registry now, so it must be registered before
		// this factory is called.
		persistenceService.setClusterService(ServiceRegistry.getDefault().lookup(IClusterService.class));
		// The mediator is the shared DefaultMediator singleton, not a per-service instance.
		persistenceService.setMediator(DefaultMediator.getInstance());
		return persistenceService;
	}

	/**
	 * Create an instance of process DTOService.
	 * @param sessionFactory sessionFactory
	 * @return the WorkflowProcessDTOService
	 */
	public static WorkflowProcessDTOService createProcessDtoService(SessionFactory sessionFactory) {

		return new WorkflowProcessDTOService(sessionFactory);
	}

	/**
	 * Create an instance of task instance DTOService.
	 * @param sessionFactory sessionFactory
	 * @return the TaskInstanceDTOService.
	 */
	public static ITaskInstanceDTOService createTaskInstanceService(SessionFactory sessionFactory) {

		return new TaskInstanceDTOService(sessionFactory);
	}

	/**
	 * Create the template service instance
	 * @param factory sessionFactory
	 * @param templateCache cache for templates
	 * @return ITemplateService
	 */
	public static ITemplateService createTemplateService(SessionFactory factory, TemplateCache templateCache) {
		// The template service gets its own convertors and template id generator, independent of
		// the process persistence wiring.
		return new TemplateService(templateCache, factory,
				ConvertorFactory.createTemplateConvertor(),
				ConvertorFactory.createSelectorKeyConvertor(),
				IdGeneratorFactory.createTemplateIdGenerator());
	}


	public static IWorkOrderArchiveService createWorkOrderArchiveService(SessionFactory factory){

		WorkOrderArchiveService workOrderArchiveService = new WorkOrderArchiveService();
		// Both the search helper and the process cache come from ServiceLookup. They must be
		// registered before this call.
		workOrderArchiveService.setElasticSearchHelper(ServiceLookup.findWFSElasticSearchPersistanceHelper());

		workOrderArchiveService.setProcessCache(ServiceLookup.findProcessCacheService());

		workOrderArchiveService.setWorkOrderArchivePersistence(new WorkOrderArchivePersistence(factory));

		return workOrderArchiveService;
	}

}
