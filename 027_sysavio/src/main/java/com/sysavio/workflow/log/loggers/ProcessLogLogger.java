/*
 * Saves jBPM process logs carried by a ProcessLogEvent, through the current Hibernate session.
 * match splits the work by process instance id, so each drainer index receives a distinct share of
 * instances. execute skips events whose trace flag is off.
 */
package com.sysavio.workflow.log.loggers;

import com.sysavio.workflow.driver.event.ProcessLogEvent;

import java.util.EventObject;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.jbpm.logging.log.ProcessLog;

/**
 * Save process log information to the database
 */
public class ProcessLogLogger extends AbstractLogger {
	
	private static final Logger logger = Logger.getLogger(ProcessLogLogger.class);
	
	public ProcessLogLogger(SessionFactory sessionFactory, Integer count) {
		super(sessionFactory, count);
	}

	@Override
	public boolean match(EventObject eventObj, int index) {
		if (! (eventObj instanceof ProcessLogEvent)) {
			return false;
		}
		
		ProcessLogEvent event = ProcessLogEvent.class.cast(eventObj);
		// With count 4, process instance 10 gives 10 % 4 = 2, so only index 2 matches.
		return event.getLog().getToken().getProcessInstance().getId() % count == index;
	}

	@Override
	public void execute(EventObject eventObj) {
		if (! (eventObj instanceof ProcessLogEvent)) {
			return;
		}
		
		ProcessLogEvent event = (ProcessLogEvent) eventObj;
		
		ProcessLog processLog = event.getLog();
		
		// Is logging required?
		if (! event.isTrace()) {
			return;
		}

		logger.debug("Storing process log to database. Process Log: " + processLog);
		save(processLog);
	}

}
