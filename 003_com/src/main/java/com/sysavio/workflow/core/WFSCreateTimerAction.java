/*
 * Creates a jBPM timer whose due date is now plus a duration worked out from the configured
 * due-date expression, then hands it, wrapped as a TokenTimer, to the engine's own timer service.
 * Before the timer is returned, createTimer fires the "timer-create" event on the event's graph
 * element while the timer is attached to the context.
 */
package com.sysavio.workflow.core;

import com.sysavio.workflow.driver.EngineDriver;
import com.sysavio.workflow.driver.TokenTimer;
import com.sysavio.workflow.util.DurationUtility;

import java.util.Date;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.GraphElement;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;
import org.jbpm.scheduler.def.CreateTimerAction;
import org.jbpm.scheduler.exe.Timer;

public class WFSCreateTimerAction extends CreateTimerAction
{
    private static final long serialVersionUID = -5891512481051475508L;
    private static final Logger logger = Logger.getLogger(WFSCreateTimerAction.class);


    @Override
    public void execute(ExecutionContext context) throws Exception
    {
        Timer timer = createTimer(context);
        // hand the timer over to the engine's timer service
        EngineDriver.getInstance().getTimerService().addTimer(new TokenTimer(timer));
    }

    
    @Override
    protected Timer createTimer(ExecutionContext context) 
    {
        Token token = context.getToken();
        Timer timer = new Timer(token);
        timer.setName(getTimerName());
        timer.setRepeat(getRepeat());

        // An unparseable due date yields 0, so the timer falls due at once; a duration of 90000 ms
        // is logged as 90 sec.
        long dueDateinMillisecs = getDurationInMillis(getDueDate(), context);

        Date timerDueDate = new Date(new Date().getTime() + dueDateinMillisecs);

        logger.info(token + ", timer due date: " + timerDueDate + ", duration: " + (dueDateinMillisecs/1000) + " sec");

        timer.setDueDate(timerDueDate);
        // store the delegated action as part of the timer
        timer.setAction(getTimerAction());
        timer.setTransitionName(getTransitionName());
        timer.setGraphElement(context.getEventSource());
        timer.setTaskInstance(context.getTaskInstance());
        
        if ( (getEvent()!=null) && (getEvent().getGraphElement()!=null) ) {
          // activate the timer event as part of this timer 
          GraphElement graphElement = getEvent().getGraphElement();
          try { 
            // The timer sits on the context only while the event runs; the finally block clears it
            // even if a handler throws.
            context.setTimer(timer);
            graphElement.fireEvent("timer-create", context);
          } finally {
            context.setTimer(null);
          }    
        }
        return timer;
    }


    private long getDurationInMillis(String duration, ExecutionContext context)
    {
        long time = 0;

        try
        {
            // A fresh interpreter bound to this context lets the duration expression refer to
            // executionContext and util.
            time = new DurationUtility().getDurationInMillis(duration, new WFSInterpreter(context));
        }
        catch (Exception e)
        {
            logger.warn(context.getToken() + " could not parse " + duration + " as a valid date.");
        }

        return time;
    }
}
