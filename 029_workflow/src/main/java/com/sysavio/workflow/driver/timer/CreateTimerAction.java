package com.sysavio.workflow.driver.timer;

import com.sysavio.workflow.core.DurationUtility;
import com.sysavio.workflow.core.WFSInterpreter;
import com.sysavio.workflow.core.service.ServiceRegistry;

import java.text.ParseException;
import java.util.Date;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.GraphElement;
import org.jbpm.graph.def.SuperState;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;
import org.jbpm.job.Timer;

/**
 * Clone of the jBPM class org.jbpm.scheduler.def.CreateTimerAction,
 * with the following differences:
 * <ul>
 *  <li>addition of a configurable value to determine whether the node
 *  as a whole, in case of a superstate, will timeout before the timer fires.</li>
 * </ul>
 *
 */
public class CreateTimerAction extends org.jbpm.scheduler.def.CreateTimerAction {

    private Long MIN_TIMEOUT;

    private static final long serialVersionUID = -5891512481051475508L;
    private final static String BUNDLE_NAME = CreateTimerAction.class.getPackage().getName() + ".timer";
    private final static Logger LOGGER = Logger.getLogger(CreateTimerAction.class);

    public CreateTimerAction() {
        try {
            ResourceBundle props = ResourceBundle.getBundle(BUNDLE_NAME);
            String value = props.getString("process.timeout");
            // process.timeout is in seconds and is stored in milliseconds, e.g. "90" becomes
            // 90000.
            MIN_TIMEOUT = Long.parseLong(value) * 1000;
        } catch (Exception e) {
            // Any failure to read the bundle, find the key or parse the number falls back to 120 s
            // (120000 ms).
            MIN_TIMEOUT = (long) 120 * 1000;
        }
    }

    @Override
    public void execute(ExecutionContext context) throws Exception {
        Timer timer = createTimer(context);
        // add to queue for firing
        ITimerService timerService = ServiceRegistry.getDefault().lookup(ITimerService.class);
        timerService.addTimer(new TokenTimer(timer));
    }

    @Override
    protected Timer createTimer(ExecutionContext context) {
        Token token = context.getToken();
        Timer timer = new Timer(token);
        timer.setName(getTimerName());
        timer.setRepeat(getRepeat());
        // The duration is counted from now, so the due date is the current time plus this many
        // milliseconds.
        long dueDateinMillisecs = getDurationInMillis(getDueDate(), context);
        Date timerDueDate = new Date(new Date().getTime() + dueDateinMillisecs );
        LOGGER.info(token + ", timer due date: " + timerDueDate + ", duration: " + dueDateinMillisecs / 1000 + " sec");
        timer.setDueDate(timerDueDate);
        timer.setAction(getTimerAction());
        timer.setTransitionName(getTransitionName());
        timer.setGraphElement(context.getEventSource());
        timer.setTaskInstance(context.getTaskInstance());
        if (getEvent() != null && getEvent().getGraphElement() != null) {
            GraphElement graphElement = getEvent().getGraphElement();
            try {
                // The timer is set on the context only while the "timer-create" listeners run;
                // finally clears it even if a listener throws.
                context.setTimer(timer);
                graphElement.fireEvent("timer-create", context);
            } finally {
                context.setTimer(null);
            }
        }
        return timer;
    }

    private long getDurationInMillis(String duration, ExecutionContext context) {
        long time = 0;
        DurationUtility u = new DurationUtility();
        try {
            time = u.getDurationInMillis(duration);
        } catch (ParseException e) {
            try {
            	// see if value is a variable
            	time = u.getDurationInMillis(duration, new WFSInterpreter(context));
            } catch (Exception e1) {
            	// If both parses fail, time stays 0 and the timer is due at once, unless the
            	// superstate floor below raises it.
            	LOGGER.warn(context.getToken() + " could not parse '" + duration + "' as a valid date.");
            }
        }

        // timers are defined to perform fail-over on timeout.
        // however, if the node is a superstate, the timeout is executed
        // only after the deadline, which if too small might occur before the
        // deadline on the node. therefore, safety margin is added.
        if (time <  MIN_TIMEOUT && context.getToken().getNode().getParent() instanceof SuperState) {
			// The floor applies only under a SuperState; e.g. a 30 s duration becomes 120000 ms
			// with the default setting.
			return MIN_TIMEOUT;
		}

        return time;
    }
}
