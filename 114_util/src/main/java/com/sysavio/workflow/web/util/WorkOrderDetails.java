/*
 * Wraps one workflow process instance so a web page can read display values from it: context
 * variables as strings, start and end times formatted through CommonUtils, the root token's
 * current task, the parent process id, the template's protection key names and the root token's
 * child branches. When built with a status, branch listing and counting go through a status
 * filter; otherwise every child token of the root is returned. The no-argument getParamValue reads
 * the variable whose name was stored earlier through setParamValue.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.auth.domain.ProtectionKey;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;

/**
 * Presentation view of a {@link WorkflowProcess}, with optional filtering of
 * its branches by status.
 */
public class WorkOrderDetails {
    private static final long serialVersionUID = 1L;

    private WorkflowProcess process;
    private String paramValue;
    /**
     * Branch filter used by getTokens; it stays null, meaning no filtering, unless the
     * two-argument constructor supplies it.
     */
    private ProcessStatus status;

    /**
     * Constructor which provides the JBPM process which this presentation class
     * represents.
     */
    public WorkOrderDetails(WorkflowProcess workflowProcess) {
        this.process = workflowProcess;
    }

    /**
     * Constructor which provides the JBPM process and filter status.
     */
    public WorkOrderDetails(WorkflowProcess process, ProcessStatus status) {
        this.process = process;
        this.status = status;
    }

    public String getParamValue() {
        // Reads the variable named by the key stored through setParamValue; a missing variable
        // gives an empty string instead of null.
        Object value = process.getContextInstance().getVariable(this.paramValue);

        if (value == null) {
            return "";
        } else {
            return value.toString();
        }
    }

    public String getParamValue(String paramValue) {
        // Same lookup with the variable name passed in directly, leaving the stored key unchanged.
        Object value = process.getContextInstance().getVariable(paramValue);

        if (value == null) {
            return "";
        } else {
            return value.toString();
        }
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }

    public WorkflowProcess getWorkflowProcess() {
        return this.process;
    }

    public ProcessStatus getAdminStatus() {
        return process.getRootToken().getRequestedStatus();
    }

    public String getCurrentTask() {
        Node currentNode = process.getRootToken().getNode();

        String nodeName = currentNode.getName();

        // A node nested in a super state reports the super state's name, so a node inside a super
        // state named "Review" gives "Review".
        if (currentNode.getSuperState() != null) {
            nodeName = currentNode.getSuperState().getName();
        }

        return nodeName;
    }

    public String getEndTime() {
        return CommonUtils.formatTime(process.getEnd());
    }

    public ProcessStatus getRunTimeStatus() {
        return process.getRootToken().getStatus();
    }

    public String getStartTime() {
        return CommonUtils.formatTime(this.process.getStart());
    }

    public long getWorkOrderNumber() {
        return this.process.getId();
    }

    public String getParentPID() {
        Token token = this.process.getSuperProcessToken();

        // A process with no super-process token was not started from another process, so an empty
        // string is shown instead of an id.
        if (token == null) {
            return "";
        } else {
            return String.valueOf(token.getProcessInstance().getId());
        }
    }

    public String getWorkOrderTemplate() {
        return this.process.getProcessDefinition().getFullName();
    }

    public boolean getFinished() {
        return process.hasEnded();
    }

    public String getProtectionKey() {
        String processProtectionKeys = "";

        WorkflowTemplate template = process.getProcessDefinition();

        Set<ProtectionKey> protectionKeys = template.getProtectionKeys();

        // Names are joined with ", " only between entries, so keys A and B give "A, B" and an
        // empty set gives "". The order follows the set's iteration order.
        Iterator<ProtectionKey> i = protectionKeys.iterator();
        while (i.hasNext()) {
            processProtectionKeys += i.next().getName();

            if (i.hasNext()) {
                processProtectionKeys += ", ";
            }
        }

        return processProtectionKeys;
    }

    public Collection<CustomToken> getTokens() {
        if (this.status != null) {
            return getFilteredTokens();
        }

        return process.getRootToken().getChildTokens();
    }

    public String getExpand() {
        // Counts after any filtering, so three children with one match give "1 branch(es)".
        return getTokens().size() + " branch(es)";
    }

    /**
     * Returns the child tokens of the root token that match the filter status.
     */
    private Collection<CustomToken> getFilteredTokens() {
        // A new list is built on each call, and only the root token's direct children are
        // examined.
        Collection<CustomToken> list = new ArrayList<CustomToken>();

        CustomToken token;

        for (Iterator<CustomToken> i = process.getRootToken().getChildTokens().iterator(); i.hasNext();) {
            token = i.next();

            // Active means created, running, or busy.
            if ((status == ProcessStatus.ACTIVE
                    && (token.getStatus() == ProcessStatus.CREATED || token.getStatus() == ProcessStatus.RUNNING || token
                            .getStatus() == ProcessStatus.BUSY))
                    || status == token.getStatus()) {
                list.add(token);
            }
        }

        return list;
    }
}
