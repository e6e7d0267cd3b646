/*
 * Wraps jBPM task-node entry and exit with token status checks, timing metrics and an optional
 * resource group. enter requires a RUNNING token. It fires node-enter, acquires the token, stamps
 * the entry time and runs execute. leave requires BUSY. It fires node-leave, logs a NodeLog from
 * that entry time to now, releases the token and takes the transition. With NodeTimeMetricsLogger
 * enabled, enter logs the gap since the previous node was left and leave logs the time spent here.
 */
package com.sysavio.workflow.core;

import com.sysavio.workflow.core.graph.exe.Transitions;
import com.sysavio.workflow.core.util.NodeTimeMetricsLogger;

import java.util.Date;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.jbpm.graph.def.Event;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.log.NodeLog;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.jpdl.xml.JpdlXmlReader;

public abstract class AbstractTaskNode extends TaskNode implements ResourceGroupAware {

    /**
     * Holds -1 instead of null for "no group"; the setter and getter translate between the two, so
     * setting -1 reads back as null.
     */
    private Long resourceGroupID = DEFAULT_RESOURCE_GROUP_ID;

    private static final Long DEFAULT_RESOURCE_GROUP_ID = -1L;

    private static final Logger LOGGER = Logger.getLogger(AbstractTaskNode.class);

    private static final long serialVersionUID = 36501193930537732L;

    public AbstractTaskNode() {
        super();
    }

    public AbstractTaskNode(String name) {
        super(name);
    }

    @Override
    public Long getResourceGroupID() {
        if (resourceGroupID.equals(DEFAULT_RESOURCE_GROUP_ID)) {
            return null;
        }
        return this.resourceGroupID;
    }

    @Override
    public void setResourceGroupID(Long resourceGroupID) {
        this.resourceGroupID = resourceGroupID == null ? DEFAULT_RESOURCE_GROUP_ID : resourceGroupID;
    }

    @Override
    public Transition getDefaultLeavingTransition() {
        // A transition from the Transitions helper takes priority; the inherited default is used
        // only when that helper returns null.
        Transition leaving = Transitions.createDefaultLeavingTransition(this);
        return leaving != null ? leaving : super.getDefaultLeavingTransition();
    }

    @Override
    public void enter(ExecutionContext executionContext) {
        CustomToken token = (CustomToken)executionContext.getToken();
        token.setNode(this);
        Date nodeEnter = new Date();
        if (NodeTimeMetricsLogger.isEnabled()) {
            long processId = token.getProcessInstance().getId();
            String templateName = token.getTemplateName();
            String nodeName = token.getNode().getName();
            // With no recorded leave time this yields a fresh Date taken after nodeEnter, so the
            // logged duration is zero or slightly negative.
            Date nodeLeaveFromPreviousNode = getLeave(token);
            long duration = nodeEnter.getTime() - nodeLeaveFromPreviousNode.getTime();
            NodeTimeMetricsLogger.writeLog("transition.duration", processId + ";" + templateName + ";" + nodeName + ";" + duration);
        }

        // Runs after the metrics write, so an entry rejected here has still been measured.
        if (token.getStatus() != ProcessStatus.RUNNING) {
            throw new InvalidProcessStateException(token.toString());
        }

        LOGGER.info("[Process] " + token + " (" + name +")");

        fireEvent(Event.EVENTTYPE_NODE_ENTER, executionContext);

        token.acquire();
        token.setNodeEnter(nodeEnter);

        // Clears the arriving transition and its source before execute runs the node's action.
        executionContext.setTransition(null);
        executionContext.setTransitionSource(null);

        execute(executionContext);
    }

    @Override
    public void leave(ExecutionContext executionContext, Transition transition) {
        CustomToken token = (CustomToken)executionContext.getToken();

        if (NodeTimeMetricsLogger.isEnabled()) {
            long processId = token.getProcessInstance().getId();
            Date nodeLeave = new Date();
            String templateName = token.getTemplateName();
            String nodeName = token.getNode().getName();
            Date nodeEnter = getEnter(token);
            long duration = nodeLeave.getTime() - nodeEnter.getTime();
            NodeTimeMetricsLogger.writeLog("duration", processId + ";" + templateName + ";" + nodeName + ";" + duration);
        }
        if (token.getStatus() != ProcessStatus.BUSY) {
            throw new InvalidProcessStateException(token.toString());
        }

        LOGGER.info("[Process] " + token + " (" + name +")");

        // Node, then transition, are set before the node-leave event so its handlers see where the
        // token is and which way it goes.
        token.setNode(this);
        executionContext.setTransition(transition);
        fireEvent(Event.EVENTTYPE_NODE_LEAVE, executionContext);
        token.addLog(new NodeLog(this, getEnter(token), new Date()));

        executionContext.setTransitionSource(this);
        // Released before take, so the token is no longer held by this node when the transition
        // moves it on.
        token.release();

        transition.take(executionContext);
    }

    /**
     * Both helpers return the current time when the token holds no timestamp, so durations and
     * NodeLogs never need a null check.
     */
    private Date getEnter(CustomToken token) {
        return token.getNodeEnter() != null ? token.getNodeEnter() : new Date();
    }

    private Date getLeave(CustomToken token) {
        return token.getNodeLeave() != null ? token.getNodeLeave() : new Date();
    }

    @Override
    public void read(Element nodeElement, JpdlXmlReader jpdlXmlReader) {
        // the node can have exactly 1 action
        this.action = jpdlXmlReader.readSingleAction(nodeElement);
        super.read(nodeElement, jpdlXmlReader);
    }
}
