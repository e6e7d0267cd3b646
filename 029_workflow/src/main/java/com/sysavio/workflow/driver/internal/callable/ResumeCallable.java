/*
 * Clears the driver's halted flag on the node that runs it. On a node where isMaster is true, it
 * also publishes a resume message for every process found in PAUSED status. The flag is stored as
 * isDriverHalted in the process manager properties, the same key RecoverToken reads to decide
 * whether to suspend recovered tokens. Service lookups go through protected getters, and the
 * cluster service is looked up once and then kept.
 */
package com.sysavio.workflow.driver.internal.callable;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.ericsson.cms.neptune.cluster.task.DistributedCallable;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.cache.IDistributedCache;
import com.sysavio.workflow.driver.internal.ServiceLookup;
import com.sysavio.workflow.driver.internal.WorkflowProcessConvertor;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.producer.ComponentType;
import com.sysavio.workflow.message.producer.IMessageProducer;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ResumeCallable implements DistributedCallable<Void>, Serializable {

    private static final long serialVersionUID = -853200242386079743L;

    private static final Logger LOGGER = Logger.getLogger(ResumeCallable.class);

    /**
     * Filled on first use by getClusterService and reused after that.
     */
    private IClusterService clusterService;

    public Object getKey() {
        return null;
    }

    @Override
    public Void call() throws Exception {
        LOGGER.info("Resuming...");

        // The flag is cleared on every node that runs this callable, master or not.
        setIsHalted(false);

        if (getClusterService().isMaster()) {
            // Only a node where isMaster is true queries the paused processes and publishes the
            // messages.
            List<WorkflowProcess> processes = getSearchService().findAllByStatus(ProcessStatus.PAUSED);
            IMessageProducer service = ServiceLookup.findMessageProducerService();
            for (WorkflowProcess process : processes) {
                WorkflowMessage resumeMessage = WorkflowProcessConvertor.toResumeMessage(process);
                // Each paused process becomes one resume message on WORKFLOW_RESUME_ALL. An
                // exception while publishing ends the loop and propagates out of call.
                service.publish(ComponentType.WORKFLOW_RESUME_ALL, resumeMessage);
            }
        }

        return null;
    }

    protected IProcessSearchService getSearchService() {
        return ServiceRegistry.getDefault().lookup(IProcessSearchService.class);
    }

    protected IDistributedCache<WorkflowProcess> getCache() {
        return (IDistributedCache<WorkflowProcess>) ServiceRegistry.getDefault().lookup("Process Cache");
    }

    protected IProcessManagerService getService() {
        return ServiceRegistry.getDefault().lookup(IProcessManagerService.class);
    }

    /**
     * The value is set on the Properties object returned by the service. A failure in store is
     * only logged as a warning, so call carries on.
     */
    protected void setIsHalted(boolean isHalted) {
        IProcessManagerService service = getService();
        Properties properties = service.getProperties();
        properties.setProperty("isDriverHalted", Boolean.toString(isHalted));
        try {
            properties.store((OutputStream) null, null);
        } catch (Exception e) {
            LOGGER.warn("Failed to save the halted state", e);
        }
    }

    private IClusterService getClusterService() {
        if (clusterService == null) {
            clusterService = ServiceRegistry.getDefault().lookup(IClusterService.class);
        }

        return clusterService;
    }
}
