/*
 * Sums the durations attached to the nodes of a process definition, acting as a NodeVisitor that a
 * caller runs over the graph before reading getDuration. Each duration string is evaluated by
 * DurationUtility using a WFSInterpreter built on an ExecutionContext for the given token.
 */
package com.sysavio.workflow.driver;

import com.sysavio.workflow.core.DurationAware;
import com.sysavio.workflow.core.WFSInterpreter;
import com.sysavio.workflow.core.graph.NodeVisitor;
import com.sysavio.workflow.util.DurationUtility;

import java.util.Date;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;

/**
 * A {@link NodeVisitor} implementation that walks through a process definition and
 * aggregates the duration it may take to execute the process.
 *
 */
public class DurationAggregator implements NodeVisitor
{
    private WFSInterpreter interpreter;
    private long total;
    private static final Logger logger = Logger.getLogger(DurationAggregator.class);
    
    public DurationAggregator(Token token)
    {
        interpreter = new WFSInterpreter(new ExecutionContext(token));
    }
    
    public Date getDuration()
    {
        // The millisecond total is wrapped as an offset from the epoch, so nodes of 1000 and 2500
        // ms give new Date(3500).
        return new Date(total);
    }

    public void visit(Node node)
    {
        String duration = null;
        if ( node instanceof DurationAware )
        {
            duration = ((DurationAware)node).getDuration();
        }
        // Nodes that are not DurationAware, or that carry a null or empty duration, add nothing.
        if ( duration == null || duration.length() == 0 )
        {
            return;
        }
        long time = 0;
        try
        {
            time = new DurationUtility().getDurationInMillis(duration, interpreter);
        }
        catch (Exception e)
        {
            // A duration that fails to parse is logged and counted as zero, so the traversal
            // carries on.
            logger.warn("Failed to parse duration: " + duration + ", node " + node.getName());
        }
        
        total += time;
    }
}
