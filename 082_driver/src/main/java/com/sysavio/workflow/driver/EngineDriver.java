/*
 * Dispatches resource-manager events for workflow tokens on the cluster node that runs their
 * process. receive drops events this driver sent itself and events not tied to a resource
 * consumer. It forwards events for processes not owned here to every cluster member through the
 * distributed scheduler. Otherwise it finds the token in the process cache and applies a grant,
 * rejection, queue reorder, resource failure or allocation failure to that token. Resource details
 * are written into the process context while holding the context's monitor.
 */
package com.sysavio.workflow.driver;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.ericsson.cms.neptune.cluster.service.IDistributedSchedulerService;
import com.hazelcast.core.Member;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.NodeGroup;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.event.EventMulticast;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEventType;
import com.sysavio.workflow.driver.event.message.MessageRejectedEvent;
import com.sysavio.workflow.driver.process.WorkflowProcessCache;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.resourcemanager.entities.ResourceConsumerKey;
import com.sysavio.workflow.resourcemanager.event.IResourceConsumerAware;
import com.sysavio.workflow.resourcemanager.event.QueueOrderChangedEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceAcquiredEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceAllocationFailedEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceFailedEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceRequestRejectedEvent;
import com.sysavio.workflow.resourcemanager.event.WorkflowProcessStatusLogEvent;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.Action;
import org.jbpm.graph.def.ExceptionHandler;
import org.jbpm.graph.def.Node;

/**
 * This class is the main event handler for events generated and routed through ResourceConsumer
 * instances. 
 */
public final class EngineDriver implements IColleague
{
    /**
     * Created on the first call to getInstance, which is synchronized so only one instance is ever
     * built.
     */
    private static EngineDriver instance;
    private static final Logger LOGGER = Logger.getLogger(EngineDriver.class);
    /**
     * Per-token transient variable prefix; the token id is appended, so token 7 gets
     * "_allocated_resource_7".
     */
    private static final String ALLOCATED_RESOURCE_KEY_VARIABLE = "_allocated_resource_";
    /**
     * Persistent variable holding only the name of the most recently granted resource, shared by
     * all tokens of the process.
     */
    private static final String LAST_ALLOCATED_RESOURCE_VARIABLE = "_last_allocated_resource";

    /**
     * Filled on first use by getClusterService and reused afterwards.
     */
    private IClusterService clusterService;

    private EngineDriver()
    {
    }

    public static synchronized EngineDriver getInstance()
    {
        if (instance == null)
        {
            instance = new EngineDriver();
        }
        return instance;
    }

    private CustomToken getToken(ResourceConsumerKey key)
    {
        // Returns null when the process is missing from the cache or has no token with the key's
        // id.
        final WorkflowProcess process = getProcessCache().get(key.getParentId());
        return process != null ? process.findToken(key.getId()) : null;
    }

    private WorkflowProcessCache getProcessCache()
    {
        // Looked up by name and cast with Class.cast, which throws ClassCastException if another
        // type is registered under that name.
        return WorkflowProcessCache.class.cast(ServiceRegistry.getDefault().lookup("Process Cache"));
    }

    private IProcessManagerService getProcessManagerService()
    {
        return ServiceRegistry.getDefault().lookup(IProcessManagerService.class);
    }

    @SuppressWarnings("unchecked")
    private IDistributedSchedulerService<CustomToken> getScheduler()
    {
        // Unchecked cast: the token type parameter is not verified at runtime.
        return (IDistributedSchedulerService<CustomToken>) ServiceRegistry.getDefault().lookup("distributed-scheduler");
    }

    private void save(WorkflowProcess process)
    {
        ServiceRegistry.getDefault().lookup(IPersistenceService.class).save(process);
    }

    public String getColleagueName()
    {
        return this.getClass().getName();
    }

    public ColleaguePriority getColleaguePriority()
    {
        return ColleaguePriority.NORMAL;
    }

    public void receive(WorkflowEvent event)
    {
        final Object source = event.getSource();
        // Skips events this driver published, such as the MessageRejectedEvent it sends below, so
        // they are not handled twice.
        if (source == this)
        {
            return;
        }

        if (!(event instanceof IResourceConsumerAware))
        {
            return;
        }

        final ResourceConsumerKey key =
            	IResourceConsumerAware.class.cast(event).getResourceConsumerKey();
        // Events for a process this node does not run are handed to the cluster and not handled
        // locally.
        if (!owner(key))
        {
            sendEvent(key.getParentId(), key.getId(), event);
            return;
        }

        // Null when the process is not in the cache or has no token with this id. Grant, rejection
        // and reorder events are then ignored; the resource failure branch checks for that itself.
        CustomToken token = getToken(key);
        if (token == null && (event instanceof ResourceAcquiredEvent || event instanceof ResourceRequestRejectedEvent || event instanceof QueueOrderChangedEvent))
        {
            LOGGER.warn(key + " " + event.getClass().getSimpleName() + " ignored because process has completed");
            return;
        }
        if (event instanceof ResourceAcquiredEvent)
        {
             final ResourceAcquiredEvent e = (ResourceAcquiredEvent) event;
             final WorkflowProcess process = token.getProcessInstance();
             // A grant is only honoured while the token is queued; otherwise it is logged and
             // dropped.
             if (token.getStatus() != ProcessStatus.QUEUED)
             {
                 LOGGER.warn(token + " spurious resource grant");
                 return;
             }
             LOGGER.debug(token + " got resource " + e.getResource());
             // The status log is sent synchronously, before the context variables are written.
             DefaultMediator.getInstance().send(new WorkflowProcessStatusLogEvent(true, token, e.getResourceGroup(), e.getResource(), e.getStart(), e.getAllocationTime()));
             final ContextInstance c = process.getContextInstance();
             // All four writes happen under the context's monitor, so code that locks the same
             // object sees them together.
             synchronized (c)
             {
                 c.setVariable(LAST_ALLOCATED_RESOURCE_VARIABLE, e.getResource().getName());
                 final String name = ALLOCATED_RESOURCE_KEY_VARIABLE + token.getId();
                 final String value = e.getAllocatedResourceKey();
                 c.setTransientVariable(name, value);
                 c.setTransientVariable("_resource_" + token.getId(), e.getResource());
                 c.setTransientVariable("_task_assigner_" + token.getId(), e.getTaskAssigner());
             }
             // Dequeue comes after the variables are stored, so they are in place when the process
             // manager takes the token out of the queue.
             getProcessManagerService().dequeue(token);
        }
        else if (event instanceof ResourceRequestRejectedEvent)
        {
            // Only a queued token is failed; a rejection arriving in any other state is just
            // logged.
            if (token.getStatus() == ProcessStatus.QUEUED)
            {
                LOGGER.warn(token + " - resource request was rejected");
                token.fail(ErrorCategory.RESOURCE_REQUEST_REJECTED, "Resource request was rejected");
            }
            else
            {
                LOGGER.warn(token + " - resource request was rejected");
            }
        }
        else if (event instanceof QueueOrderChangedEvent)
        {
            final QueueOrderChangedEvent e = (QueueOrderChangedEvent) event;
            final WorkflowProcess process = token.getProcessInstance();
            final ProcessPriority priority = e.getPriority();
            LOGGER.debug(token + ", event QUEUE REORDER " + priority);
            // An unchanged priority returns early, so no save and no sibling notifications happen.
            if (process.getPriority().equals(priority))
            {
                return;
            }

            // local change
            process.setPriority(priority);
            // The new priority is saved before the other tokens are told about it.
            save(process);

            for (CustomToken t : process.findAllTokens())
            {
                // The token that received the reorder is skipped; every other token of the process
                // gets an asynchronous PRIORITY_CHANGED event.
                if (!t.equals(token))
                {
                    // notify the other tokens of the process about the priority change
                    sendEvent(new WorkflowProcessEvent(process, t, WorkflowProcessEventType.PRIORITY_CHANGED));
                }
            }
        }
        else if (event instanceof ResourceFailedEvent)
        {
            final ResourceFailedEvent e = (ResourceFailedEvent) event;
            if (token == null)
            {
                LOGGER.warn(key + " resource failure event ignored because process has completed");
                return;
            }
            LOGGER.debug(token + " event RESOURCE FAILURE (" + token.getNode().getName() + ")");
            final ContextInstance c = token.getProcessInstance().getContextInstance();
            synchronized (c)
            {
                // Only the resource and task assigner set on grant are removed; the allocated
                // resource key and last allocated resource variables stay.
                c.deleteTransientVariable("_resource_" + token.getId());
                c.deleteTransientVariable("_task_assigner_" + token.getId());
            }
            // A heartbeat failure marks the token to resume after failing and aborts it, whatever
            // node it is on.
            if (e.isHeartBeatFailure())
            {
                // Resume after fail
                token.setResumeAfterFail(true);
                token.abort();
                return;
            }
            final Node node = token.getCurrentNode();
            // Otherwise the token is aborted only if the event's token is on the same node id and
            // that node either has no IgnoreException handler or is a NodeGroup; a plain node with
            // an IgnoreException handler keeps running.
            if (e.getToken().getCurrentNode().getId() == node.getId() && 
            		(!checkExceptionHandlers(node) || node instanceof NodeGroup))
            {
                token.abort();
            }
        }
        else if (event instanceof ResourceAllocationFailedEvent)
        {
            ResourceAllocationFailedEvent e = (ResourceAllocationFailedEvent) event;
            // Sent with this driver as source, so receive ignores it when the mediator delivers it
            // back.
            sendEvent(new MessageRejectedEvent(this, token, e.getMessage()));
        }
    }

    /**
     * True only when the process is in the cache's L1 layer and ProcessFinder reports it as
     * running on this node.
     */
    private boolean owner(ResourceConsumerKey key)
    {
        long id = key.getParentId();
        boolean local = getProcessCache().isInL1(id);
        if (!local)
        {
            /* not local, quit, let cluster event reach correct node */
            return false;
        }
        /* check whether the process is running on this node */
        WorkflowProcess process = getProcessCache().get(id);
        boolean isOwner = ProcessFinder.isOwner(process);
        if (!isOwner)
        {
            LOGGER.warn(process + ", exists in local cache but is not running here. " + ProcessFinder.getOwnerInfo(process));
            // The ownership check is repeated after logging the owner info, and the result of this
            // second check is returned.
            isOwner = ProcessFinder.isOwner(process);
        }
        return isOwner;
    }

    private void sendEvent(WorkflowEvent event)
    {
        // Delivered asynchronously by the mediator, not on the calling thread.
        DefaultMediator.getInstance().sendAsync(event);
    }

    private void sendEvent(long id, long tokenId, WorkflowEvent event)
    {
        // The consume flag marks an event as already forwarded, so an event that arrives forwarded
        // and is still not owned here is dropped instead of being forwarded again.
        if (event.isConsume())
        {
            return;
        }
        event.setConsume(true);
        final Collection<Member> members = getClusterService().members();
        // With no cluster members the event cannot be forwarded, so it is logged as lost.
        if (members.isEmpty())
        {
            LOGGER.warn("[" + id + ":" + tokenId + "], lost event " + event.getClass().getSimpleName());
            return;
        }
        for (final Member member : members)
        {
            // One EventMulticast is scheduled for each member's socket address, carrying the
            // process id, token id and event.
            getScheduler().schedule(new EventMulticast(id, tokenId, member.getSocketAddress(), event));
        }
    }

    /**
     * Checks whether any exception handler of the node has an IgnoreException action.
     */
    private boolean checkExceptionHandlers(Node node)
    {    
        // A node without handlers counts as having no IgnoreException action.
        if (node.getExceptionHandlers() == null)
            return false;

        List<ExceptionHandler> exceptionHandlers = node.getExceptionHandlers();
        for (ExceptionHandler exceptionHander : exceptionHandlers)
        {
            Iterator<Action> iter = exceptionHander.getActions().iterator();
            while (iter.hasNext())
            {
                Action action = iter.next();
                // Matching is on the action's exact string form, so any action whose toString is
                // "IgnoreException" qualifies.
                if (action.toString().equals("IgnoreException"))
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    private IClusterService getClusterService()
    {
        if (clusterService == null)
        {
            // Looked up once from the registry and kept for later calls.
            clusterService = ServiceRegistry.getDefault().lookup(IClusterService.class);
        }

        return clusterService;
    }
    
}
