/*
 * Serves node maintenance calls. Each handler first calls validateRequest with the modify
 * permission. It then looks up its collaborators from the default ServiceRegistry on every call,
 * so nothing is cached between requests. The flush path reads every key of the local process
 * cache, splits the processes into saved and skipped ones with isNotNew, logs the skipped ones,
 * and batch-saves the rest. The consumer calls resolve a registry entry by the caller's name and
 * toggle it. Any exception after validation becomes a 500 response carrying the exception message.
 */
package com.sysavio.workflow.rest.services;

import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.collect.Lists;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.cache.ICacheService;
import com.sysavio.workflow.driver.internal.ProcessPersistenceService;
import com.sysavio.workflow.driver.monitor.IProcessMonitor;
import com.sysavio.workflow.driver.process.WorkflowProcessCache;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.message.consumer.IWorkOrderMessageConsumer;
import com.sysavio.workflow.rest.util.IJSONSerializer;
import com.sysavio.workflow.rest.util.RestExceptionUtil;
import com.sysavio.workflow.rest.util.StatisticsSerializer;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;

/**
 * REST utility operations for this node: flush locally cached work orders to the database, and
 * start or stop a message consumer by its registry name. Each operation validates the API version
 * header and the user's permission first and returns that error response unchanged.
 */
public class UtilityResource extends RestServiceBase implements IUtilityResource {
    
    /**
     * Static and shared by all instances. Every catch block logs through it before building the
     * 500 response.
     */
    private final static Logger      logger = new TitleWoContextLogger(Logger.getLogger(UtilityResource.class));
    
    /**
     * Every operation here passes this same permission to validateRequest, so flush, start and
     * stop need the same right.
     */
    private static final String      MODIFY_PERMISSION = "WorkOrderManagement_Modify";
    
    /**
     * Injected by the JAX-RS runtime. In this class it is only passed on to StatisticsSerializer
     * in getSerializer.
     */
    @Context
    UriInfo                          uri;
    
    /**
     * This operation will flush all the cached Work Orders hosted in local JVM memory to persistence records in Database.
     * 
     * Sample URL: http://<host_name>:<host_port>/<webapp>/<resource-controller>/utility/flushLocalWorkOrders
     * 
     * @return The stats on the flushed Work Orders, i.e., result={true/false},flushed_wo_count={count_of_local_wo_flushed}
     */
    @Override
    public Response localWorkOrderFlush(HttpServletRequest servletRequest, Request request, int observedVersion) {
        // A null result means the version header and the permission both passed. Any other result
        // is the error response and goes back to the caller unchanged.
        Response response = validateRequest(servletRequest, observedVersion, MODIFY_PERMISSION);
        if (response != null) {
            return response;
        }

        try {
            final WorkflowProcessCache processCache = ServiceRegistry.getDefault().lookup(
                    WorkflowProcessCache.class);

            // Only the local-JVM tier of the process cache is read, so a flush covers what this
            // node holds and nothing from other nodes.
            final ICacheService<WorkflowProcess> localCache = processCache.getLocalCache();
            Collection<Serializable> keys = localCache.getKeys();
            List<WorkflowProcess> processes = Lists.newArrayList();
            for (Serializable key : keys) {
                final WorkflowProcess workflowProcess = localCache.get(key);
                processes.add(workflowProcess);
            }

            // Processes that report isNew are left out of the save. For example, 5 cached
            // processes of which 2 are new give 3 saved and a count of 3.
            List<WorkflowProcess> processList = processes.stream().filter(WorkflowProcess::isNotNew).collect(Collectors
                    .toList());

            // The difference is positive only when at least one new process was filtered out; only
            // then is the diagnostic dump run.
            if (processes.size() - processList.size() > 0) {
                dumpBreakingWorkOrderInfo(processes, processList);
            }

            // The service is looked up by its implementation class and used through the
            // IPersistenceService interface.
            IPersistenceService service = (IPersistenceService) ServiceRegistry.getDefault().lookup(
                    ProcessPersistenceService.class);
            service.batchSave(processList);
            // The reported count is the size of the list passed to batchSave, not the size of the
            // cache. In the example above the body is {"result": true, "flushed_wo_count": 3}.
            return ok("{\"result\": true, \"flushed_wo_count\": " + processList.size() + "}");
        } catch (Exception e) {
            logger.error("Error occurred while processing the request.", e);
            // This also covers lookup failures and errors from batchSave. In those cases nothing
            // is reported as flushed and the body is the exception message.
            return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
        }
    }

    /**
     * Logs the new processes that the flush skips. Any exception is logged and swallowed, so the
     * dump never changes the flush's outcome.
     */
    private void dumpBreakingWorkOrderInfo(List<WorkflowProcess> processes, List<WorkflowProcess> processList) {
        try {
            logger.warn("There are " + (processes.size() - processList.size()) + " rows processes with null Id.");
            List<WorkflowProcess> breakingList = processes.stream()
                    .filter(WorkflowProcess::isNew)
                    .collect(Collectors.toList());
            for (WorkflowProcess workflowProcess : breakingList) {
                logger.warn("L1 process object info " + getProcessInfo(workflowProcess));
                // The whole loop shares one try. If reading a root token's process instance
                // throws, the processes after it are not logged.
                logger.warn("RootToken process info " + getProcessInfo(workflowProcess.getRootToken()
                    .getProcessInstance()));
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    @Override
    public Response startConsumer(HttpServletRequest servletRequest, Request request, int observedVersion, String consumerId) {
        final Response response = validateRequest(servletRequest, observedVersion, MODIFY_PERMISSION);
        if (response != null) {
            return response;
        }
        
        try {
            // consumerId is used directly as the registry name. An entry that is not an
            // IWorkOrderMessageConsumer fails the cast, which is caught below as a 500.
            final IWorkOrderMessageConsumer workOrderMessageConsumer = (IWorkOrderMessageConsumer) ServiceRegistry.getDefault().lookup(consumerId);
            workOrderMessageConsumer.startConsume();
            // Success is reported as soon as startConsume returns. The body echoes the name and
            // the command.
            return ok("{\"result\": true, " + "\"servicename\":\" " + consumerId + " \", " + "\"Command\":\"startConsumer\" }");
        } catch (Exception e) {
            logger.error("Error occurred while processing the request.", e);
            return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
        }
    }

    @Override
    public Response stopConsumer(HttpServletRequest servletRequest, Request request, int observedVersion, String consumerId) {
        final Response response = validateRequest(servletRequest, observedVersion, MODIFY_PERMISSION);
        if (response != null) {
            return response;
        }

        try {
            final IWorkOrderMessageConsumer workOrderMessageConsumer = (IWorkOrderMessageConsumer) ServiceRegistry.getDefault().lookup(consumerId);
            // Mirrors startConsumer but calls stopConsume.
            workOrderMessageConsumer.stopConsume();
            return ok("{\"result\": true, " + "\"servicename\": \"" + consumerId + " \", " + "\"Command\":\"stopConsumer\" }");
        } catch (Exception e) {
            logger.error("Error occurred while processing the request.", e);
            return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
        }
    }

    @Override
    protected IJSONSerializer getSerializer(Object object, JsonGenerator jsonGenerator) {
        // The object is cast to IProcessMonitor, so only monitors can be written through this
        // resource's serializer.
        return new StatisticsSerializer((IProcessMonitor) object, jsonGenerator, uri);
    }

    /**
     * Builds a single-line summary that is used only in the warning logs of
     * dumpBreakingWorkOrderInfo.
     */
    private String getProcessInfo(WorkflowProcess process) {
        return "createdId=" + process.getCreateId() + ", status=" + process.getStatus() + ", rootToken= "
            + process.getSuperProcessToken();
    }
}
