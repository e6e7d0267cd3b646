package com.sysavio.workflow.core;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.TokenTimer;
import com.sysavio.workflow.driver.service.ITimerService;
import com.sysavio.workflow.util.ApplicationProperties;
import com.sysavio.workflow.util.DurationUtility;

import java.util.Date;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.GraphElement;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;
import org.jbpm.scheduler.def.CreateTimerAction;
import org.jbpm.job.Timer;

/**
 * Creates jBPM timers and hands them to the timer service.
 * <ol>
 * <li>On Create -> Timer object will be wrapped into a TokenTimer and added to the timer service.
 * </ol>
 * Durations below the configured minimum timeout are raised to that minimum.
 */
public class WFSCreateTimerAction extends CreateTimerAction {

	/**
	 * Minimum timer duration in milliseconds, read per instance from "process.timeout" in seconds;
	 * "30" gives 30000.
	 */
	private Long MIN_TIMEOUT;

	private static final long serialVersionUID = -5891512481051475508L;

	private static final Logger logger = Logger.getLogger(WFSCreateTimerAction.class);

	public WFSCreateTimerAction() {
		super();
		try {
			final String timeout = (String) ApplicationProperties.getInstance().get(
			        "process.timeout");
			MIN_TIMEOUT = Long.parseLong(timeout) * 1000;
		} catch (final Exception e) {
			MIN_TIMEOUT = 120000L; // 2 minutes
		}
		logger.debug("Min timeout is " + MIN_TIMEOUT);
	}

	/**
	 * Creates the timer, wraps it in a TokenTimer and registers it with the timer service.
	 */
	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		// jBPM
		final Timer timer = createTimer(executionContext);

		// WFS
		final ITimerService timerService = ServiceRegistry.getDefault().lookup(ITimerService.class);
		// The timer is fully built, and timer-create has fired, before the timer service receives
		// it.
		timerService.addTimer(new TokenTimer(timer));
	}

	/**
	 * Create a timer instance for the current execution.
	 * 
	 * @param executionContext the graph execution context.
	 */
	@Override
	protected Timer createTimer(ExecutionContext executionContext) {
		final Token token = executionContext.getToken();
		final Timer timer = new Timer(token);
		timer.setName(getTimerName());
		timer.setRepeat(getRepeat());

		final long duration = getDurationInMillis(getDueDate(), executionContext);
		// The duration was already raised to MIN_TIMEOUT, so the due date is never earlier than
		// now plus that minimum.
		final Date timerDueDate = new Date(new Date().getTime() + duration);
		logger.info(token + ", timer due date: " + timerDueDate + ", duration: " + duration / 1000
		        + " sec");

		timer.setDueDate(timerDueDate);
		timer.setAction(getTimerAction());
		timer.setTransitionName(getTransitionName());
		timer.setGraphElement(executionContext.getEventSource());
		timer.setTaskInstance(executionContext.getTaskInstance());

		if ((getEvent() != null) && (getEvent().getGraphElement() != null)) {
			final GraphElement graphElement = getEvent().getGraphElement();
			// temporarily attach the timer to the execution context
			try {
				executionContext.setTimer(timer);
				graphElement.fireEvent("timer-create", executionContext);
			} finally {
				// detach the timer again after the event was completed
				executionContext.setTimer(null);
			}
		}

		return timer;
	}

	private long getDurationInMillis(final String dateString, ExecutionContext executionContext) {
		final DurationUtility util = new DurationUtility();
		long duration = 0;
		try {
			duration = util.getDurationInMillis(dateString, new WFSInterpreter(executionContext));
		} catch (final Exception e) {
			logger.warn(executionContext.getToken() + " could not parse " + dateString
			        + " as a valid date.");
		}
		// Example: a parsed 5000 ms with a 120000 ms minimum yields 120000.
		return (duration < MIN_TIMEOUT) ? MIN_TIMEOUT : duration;
	}
}
