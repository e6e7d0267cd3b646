/*
 * Gives static access to the default service registry, adding driver-side services to those of the
 * core lookup class it extends. Most finders resolve a service by its interface type. The process
 * cache and the message scheduler are resolved by registered name and cast to their concrete
 * types. The rate limiter and active monitor lookups go through another service first and return
 * null when the registry yields null for it.
 */
package com.sysavio.workflow.driver.internal;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.process.WorkflowProcessCache;
import com.sysavio.workflow.driver.process.archived.IWorkOrderArchiveService;
import com.sysavio.workflow.driver.search.elasticsearch.IWFSElasticSearchPersistanceHelper;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.driver.template.ITemplateService;
import com.sysavio.workflow.message.producer.IMessageProducer;
import com.sysavio.workflow.message.producer.IWorkOrderByPassingExchangeRebindingService;
import com.sysavio.workflow.process.ratelimiter.IActiveWorkOrderMonitor;
import com.sysavio.workflow.process.ratelimiter.IRateLimiter;
import com.sysavio.workflow.process.ratelimiter.IRateLimiterFactory;

/**
 * Used to lookup services
 */
public class ServiceLookup extends com.sysavio.workflow.core.service.ServiceLookup {
  public static IProcessManagerService findProcessManagerService() {
    return getService().lookup(IProcessManagerService.class);
  }

  public static ProcessPersistenceService findProcessPersistenceService() {
    return getService().lookup(ProcessPersistenceService.class);
  }

  public static WorkflowProcessCache findProcessCacheService() {
    // Resolved under the name Process Cache, not by type.
    return (WorkflowProcessCache)getService().lookup("Process Cache");
  }

  public static IProcessSearchService findProcessSearchService() {
    return getService().lookup(IProcessSearchService.class);
  }

  public static ITemplateService findTemplateService() {
    return getService().lookup(ITemplateService.class);
  }

  public static IMessageProducer findMessageProducerService() {
    return getService().lookup(IMessageProducer.class);
  }

  public static IWorkOrderByPassingExchangeRebindingService findWorkOrderByPassingExchangeRebindingService() {
    return getService().lookup(IWorkOrderByPassingExchangeRebindingService.class);
  }

  public static IClusterService findClusterService() {
    IClusterService cluster = getService().lookup(IClusterService.class);
    return cluster;
  }

  /**
   * Every finder except the last two goes through this; those two call the same default registry
   * directly.
   */
  private static ServiceRegistry getService() {
    return ServiceRegistry.getDefault();
  }

  public static IRateLimiter lookupRateLimiter() {
    IRateLimiterFactory factory = getService().lookup(IRateLimiterFactory.class);
    // Returns null when no rate limiter factory is registered; otherwise returns the limiter the
    // factory creates.
    return factory != null ? factory.create() : null;
  }

  public static IRateLimiter lookupRateLimiter(long maxWaittimeInMill, long intervalInMill) {
    // The factory comes from the inherited findService, which is passed the wait and interval
    // values; a null factory gives a null limiter.
    IRateLimiterFactory factory = findService(IRateLimiterFactory.class, maxWaittimeInMill, intervalInMill);
    return factory != null ? factory.create() : null;
  }

  public static IActiveWorkOrderMonitor lookupActiveWOMonitor() {
    // The cast to the concrete ProcessManager is needed because getLocalActiveWOMonitor is not
    // part of the service interface; with no process manager the result is null.
    ProcessManager processMgr = (ProcessManager)ServiceLookup.findProcessManagerService();
    return processMgr != null ? processMgr.getLocalActiveWOMonitor() : null;
  }

  public static MessageScheduler findMessageScheduler(){
    // Resolved by the name message-thread; setTokenThreadPoolSize in the process manager checks
    // the result for null before resizing.
    return (MessageScheduler)getService().lookup("message-thread");
  }

  public static IWFSElasticSearchPersistanceHelper findWFSElasticSearchPersistanceHelper() {
    return ServiceRegistry.getDefault().lookup(IWFSElasticSearchPersistanceHelper.class);
  }

  public static IWorkOrderArchiveService findWorkOrderArchiveService() {
    return ServiceRegistry.getDefault().lookup(IWorkOrderArchiveService.class);
  }
}
