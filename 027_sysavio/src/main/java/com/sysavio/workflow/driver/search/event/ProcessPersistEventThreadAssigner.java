/*
 * Picks a worker thread index for process persist events from the process id, so that events for
 * one process always go to the same thread. Every other event, and a persist event with no
 * process, goes to thread 0.
 */
package com.sysavio.workflow.driver.search.event;

import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.IWorkerThreadAssigner;
import com.sysavio.workflow.core.event.WorkflowEvent;

import org.apache.log4j.Logger;

/**
 * Assigns process persist events to worker threads by process id
 *
 */
public class ProcessPersistEventThreadAssigner implements IWorkerThreadAssigner {
	private static final Logger LOGGER = Logger.getLogger(ProcessPersistEventThreadAssigner.class);
	
	@Override
	public int assign(int threadSize, WorkflowEvent event) {
		if (event instanceof ProcessPersistEvent) {
			WorkflowProcess process = ProcessPersistEvent.class.cast(event).getProcess();
			
			long id = process != null?process.getId():0;
			
			// threadSize must be non-zero. For example, id 10 with 4 threads gives index 2, which
			// is logged as thread #3.
			long threadNo = id % threadSize;
			
			LOGGER.debug("Assign the event handle thread #" + (threadNo+1) +" to process->" + process);
			return (int)threadNo;
		}
		return 0;
	}

}
