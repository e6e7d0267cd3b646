/*
 * Wraps an event for the cluster-wide scheduler. When it runs, it schedules a
 * DistributedToLocalHandleEventCallable with the same key and event on the local event scheduler
 * of the node running it, and getKey exposes the resource type id as the task key. The local
 * scheduler is found by service lookup with bounded retries. The local callable pauses before
 * rethrowing when the local cache is not ready.
 */
package com.sysavio.workflow.resourcemanager.internal.event;

import com.ericsson.cms.neptune.cluster.task.DistributedCallable;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.resourcemanager.LocalCacheNotReadyException;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class DistributedHandleEventCallable extends HandleEventCallable implements DistributedCallable<Void>
{
    private static final Logger LOGGER = Logger.getLogger(DistributedEventHandler.class);

    private static final long serialVersionUID = -2224911262149542977L;
    private static final long PAUSE_PERIOD = 5000;
    
	public DistributedHandleEventCallable(ResourceManagementEventKey key, WorkflowEvent event) 
	{
		super(key, event);
	}
	
	public Void call() throws Exception
	{
        try {
            // A gap of more than 1000 ms between getCreateTime and execution is logged as a
            // performance warning.
            long cost = System.currentTimeMillis() - getCreateTime();
            if(cost > 1000){
                LOGGER.warn("PERF:The distributed task took " + cost + " ms "
                        + " from hazelcast queue to get ready to "
                        + " execute. key :" + getEventKey() + ", event:" + getEvent());
            }
        	getLocalEventScheduler().schedule(new DistributedToLocalHandleEventCallable(getEventKey(), getEvent()));
        }catch(Exception e) {
        	LOGGER.error("Failed to execute the distributed task-> key :" + getEventKey() + ", event:" + getEvent(), e);
        }
		return null;
	}

    @Override
	public Serializable getKey()
	{
		return getEventKey().getResourceTypeId();
	}
	
	private ILocalEventScheduler getLocalEventScheduler()
    {
	    ILocalEventScheduler scheduler = null;
	    int retry = 0;
        // retry++<60 allows at most 60 attempts, retry 0 to 59, with a 500 ms sleep after each
        // thrown lookup, about 30 s in all. A lookup that returns null without throwing retries
        // with no pause.
        while (scheduler == null && retry++<60){

	        try {
        	    scheduler = (ILocalEventScheduler) getService("resource-localEvents");
	        } catch (Exception e) {
	            LOGGER.info("The Resource Managment Service is not ready yet, try to re-locate a while late.", e);
	            try {
                    Thread.sleep(500l);
                } catch (InterruptedException e1) {
                    // Interruption restores the flag and stops retrying, which leads to the
                    // IllegalStateException below.
                    Thread.currentThread().interrupt();
                    break;
                }	            
	        }
        }
        if (scheduler == null) {
	        String mString = "Cannot find the Resource Management LocalEventScheduler service.";
	        LOGGER.error(mString);
	        throw new IllegalStateException(mString);
	    }
	    return scheduler;
    }
	
	class DistributedToLocalHandleEventCallable extends HandleEventCallable{

        private static final long serialVersionUID = -7580298921532493949L;

        public DistributedToLocalHandleEventCallable(ResourceManagementEventKey eventKey, WorkflowEvent event) {
            super(eventKey, event);
        }

        /**
         * The 5000 ms sleep delays the rethrow of LocalCacheNotReadyException; an interrupted
         * sleep is ignored and the exception is still rethrown.
         */
        @Override
        protected Void performTask() throws Exception {
            try {
                return super.performTask();
            } catch (LocalCacheNotReadyException e) {
                //Pause before rethrowing.
                try {
                    Thread.sleep(PAUSE_PERIOD);
                } catch (Exception excp) {
                }
                throw e;
            }
        }
	    
	}
	
}
