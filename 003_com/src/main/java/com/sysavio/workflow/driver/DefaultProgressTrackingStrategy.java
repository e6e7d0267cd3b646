/*
 * Estimates how long a workflow process takes and keeps the percent-complete values reported for
 * its tokens while tasks run. A finished process's time is its end minus its start. An unfinished
 * process backed by a Graph is estimated by walking the graph depth-first with a
 * DurationAggregator and summing node durations. Percent values live in a shared map that
 * setPercentComplete fills and setComplete clears. calculatePercentComplete reports "100" for any
 * ended process regardless of that map. One shared instance is handed out by getInstance.
 */
package com.sysavio.workflow.driver;

import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.graph.Graph;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jbpm.graph.exe.Token;

/**
 * Implementation of IProgressTrackingStrategy. The time of an ended process is the
 * time between its start and end; otherwise it is the sum of the node durations of
 * its definition. Percent complete values are kept per token.
 *
 */
public final class DefaultProgressTrackingStrategy
    implements IProgressTrackingStrategy
{
    /**
     * Weak keys mean an entry can disappear once its Token is no longer strongly reachable
     * elsewhere. The synchronized wrapper lets event handlers on different threads update it at
     * the same time.
     */
    private Map<Token, String> completion = Collections.synchronizedMap(new WeakHashMap<Token, String>());
    private static IProgressTrackingStrategy instance;
    private static final Lock lock = new ReentrantLock();

    private DefaultProgressTrackingStrategy()
    {
    }

    public static IProgressTrackingStrategy getInstance()
    {
        // The lock makes the null check and the creation one step, so concurrent first callers end
        // up sharing one instance.
        lock.lock();
        try
        {
            if (instance == null)
            {
                instance = new DefaultProgressTrackingStrategy();
            }
        }
        finally
        {
            lock.unlock();
        }
        return instance;
    }

    //----------- Time
    public Date calculateTime(WorkflowProcess process)
    {
        Date end = process.getEnd();
        if ( end != null )
        {
            // Durations are returned as a Date counted from the epoch: a start at 1,000 ms and an
            // end at 4,500 ms give new Date(3500).
            return new Date(end.getTime() - process.getStart().getTime());
        }
        
        if (process.getProcessDefinition() instanceof Graph)
        {
            Graph graph = (Graph)process.getProcessDefinition();
            DurationAggregator visitor = new DurationAggregator(process.getRootToken());
            // The visitor adds each visited node's duration into its running total.
            graph.depthFirstTraversal(visitor);
            
            return visitor.getDuration();
        }
        
        // A process whose definition is not a Graph gets a zero duration.
        return new Date(0);
    }

    public Date calculateTime(Token token)
    {
        throw new UnsupportedOperationException();
    }
    
    public Date calculateMinimumTime(WorkflowProcess instance) {
        // TODO: Implement this.
        return calculateTime(instance);
    }

    public Date calculateMinimumTime(Token instance) {
        // TODO: Implement this.
        return calculateTime(instance);
    }
    
    public Date calculateMaximumTime(WorkflowProcess instance) {
        // TODO: Implement this.
        return calculateTime(instance);
    }

    public Date calculateMaximumTime(Token instance) {
        // TODO: Implement this.
        return calculateTime(instance);
    }

    public Date calculateRemainingTime(WorkflowProcess instance) {
        // TODO: Implement this.
        throw new UnsupportedOperationException("Not implemented");
    }

    public Date calculateRemainingTime(Token instance) {
        // TODO: Implement this.
        throw new UnsupportedOperationException("Not implemented");
    }

    //----------- Percentage Complete
    
    public String calculatePercentComplete(Token token)
    {
        WorkflowProcess process = (WorkflowProcess)token.getProcessInstance();
        if ( process.hasEnded() )
        {
            // An ended process reports full completion even if no value was stored for this token.
            return "100";
        }
        // Null when nothing was recorded for this token or setComplete removed it.
        return completion.get(token);
    }
    
    public void setPercentComplete(Token token, String percent)
    {
        completion.put(token, percent);
    }
    
    public void setComplete(Token token)
    {
        // Because the entry is removed rather than set to "100", an unfinished process reports
        // null for this token afterwards.
        completion.remove(token);
    }
}
