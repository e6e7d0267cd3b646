/*
 * A low-priority mediator colleague that hands log events to EventSerializer off the sending
 * thread. receive ignores every event except message logs, process-status logs and process logs.
 * For those three it schedules a task on the Scheduler, which is started in the constructor and
 * named "log-event-listener", and the task calls the matching serialize overload.
 */
package com.sysavio.workflow.log;

import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.driver.event.ProcessLogEvent;
import com.sysavio.workflow.message.event.WorkflowMessageLogEvent;
import com.sysavio.workflow.resourcemanager.event.WorkflowProcessStatusLogEvent;

import java.util.concurrent.Callable;

public class LogEventListener implements IColleague {

	private EventSerializer serializer;
	private ISchedulerService<Void> scheduler;

	/**
	 * The Scheduler is started here, so the listener accepts work as soon as it is built.
	 */
	public LogEventListener(EventSerializer serializer, int threads) {
		this.serializer = serializer;
		scheduler = new Scheduler("log-event-listener", threads, threads);
		scheduler.start();
	}

	@Override
	public String getColleagueName() {
		return getClass().getName();
	}

	@Override
	public ColleaguePriority getColleaguePriority() {
		return ColleaguePriority.LOW;
	}

	@Override
	public void receive(final WorkflowEvent event) {

		// Filtering before scheduling means unrelated events cost no scheduled task.
		if(!(event instanceof WorkflowMessageLogEvent) && !(event instanceof WorkflowProcessStatusLogEvent) && !(event instanceof ProcessLogEvent)) {
			return;
		}

		// The task only runs later on a scheduler thread. receive returns before the file is
		// written.
		scheduler.schedule(new Callable<Void>(){

			@Override
			public Void call() {
				if(event instanceof WorkflowMessageLogEvent) {
					LogEventListener.this.serializer.serialize((WorkflowMessageLogEvent)event);
				}else if(event instanceof WorkflowProcessStatusLogEvent) {
					LogEventListener.this.serializer.serialize((WorkflowProcessStatusLogEvent)event);
				}else if(event instanceof ProcessLogEvent) {
					LogEventListener.this.serializer.serialize((ProcessLogEvent)event);
				}
				return null;
			}
		});
	}

}
