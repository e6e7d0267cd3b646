/*
 * Adapts one process search result for display in web pages, turning its token times, statuses,
 * variables and ids into formatted strings or ProcessStatus values. The constructor decides once
 * whether the process has children, first from the token's child count and then from its template.
 * An optional status given at construction narrows the tokens that getTokens and getExpand report.
 * getParamValue() reads the variable whose name was last passed to setParamValue, so that setter
 * must be called first to get a non-empty result.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.core.WFToken;
import com.sysavio.workflow.core.WFVariable;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.util.DateFormatter;
import com.sysavio.workflow.driver.template.ITemplateService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * UI class to process details
 */
public class WorkOrderDetails {

    private WFSearchResult shallowProcess;
    private String paramValue;
    private ProcessStatus status;
    private boolean hasChildren;

    public WorkOrderDetails(WFSearchResult shallowProcess) {
        this.shallowProcess = shallowProcess;
        // More than one child token counts as having children; with zero or one, the template
        // registered under the process definition name decides, and a missing template leaves the
        // flag false.
        hasChildren = shallowProcess.getToken().getAllChildren().size() > 1;

        if (!hasChildren) {
            ITemplateService templateService = ServiceRegistry
                    .getDefault().lookup(ITemplateService.class);

            WorkflowTemplate template = templateService
                    .getTemplateByFullName(shallowProcess
                            .getProcessDefinitionName());
            if (template != null) {
                hasChildren = template.hasSubProcess();
            }

        }
    }

    /**
     * A null status behaves like the one-argument constructor, so getTokens returns every child
     * token unfiltered.
     */
    public WorkOrderDetails(WFSearchResult shallowProcess, ProcessStatus status) {
        this(shallowProcess);

        this.status = status;
    }

    public Collection<WFToken> getTokens() {
        if (status != null) {
            return getFilteredTokens();
        }
        return shallowProcess.getToken().getAllChildren();
    }

    public boolean getHasChildren() {
        return hasChildren;
    }

    public String getParamValue() {
        // Looks up the variable named by the field set through setParamValue; an unset name or
        // unknown variable yields an empty string, and a found value is trimmed, with null
        // becoming empty.
        WFVariable variable = shallowProcess.getVariables().get(
                paramValue);
        if (variable == null) {
            return "";
        } else {
            return StringUtils.trimToEmpty(variable.getValue());
        }
    }

    public String getParamValue(String name) {
        WFVariable variable = shallowProcess.getVariables().get(
                name);
        if (variable == null) {
            return "";
        } else {
            return StringUtils.trimToEmpty(variable.getValue());
        }
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }

    public ProcessStatus getAdminStatus() {
        // The token holds the status as an int used as an ordinal into ProcessStatus.values(), so
        // it must lie between 0 and the enum's size minus one.
        return ProcessStatus.values()[(this.shallowProcess.getToken()
                .getAdministrativeStatus())];
    }

    public String getCurrentTask() {
        return this.shallowProcess.getToken().getNodeName();
    }

    public String getCreateId() {
        return this.shallowProcess.getCreateId();
    }

    public String getEndTime() {
        return DateFormatter.toStandardDisplayTime(this.shallowProcess
                .getToken().getEndTime());
    }

    public ProcessStatus getRunTimeStatus() {
        return ProcessStatus.values()[(this.shallowProcess.getToken()
                .getOperationalStatus())];
    }

    public String getStatusDisplayMessage() {
        WFToken token = this.shallowProcess.getToken();
        // An error comment takes precedence: the message becomes the formatted error time, a space
        // and the localized comment; otherwise the localized status is shown.
        if (token != null
                && StringUtils.isEmpty(token.getErrorComment()) == false) {
            return DateFormatter.toStandardDisplayTime(token.getErrorTime())
                    + " " + token.getLocalizedErrorComment();
        }
        return this.shallowProcess.getToken()
                .getLocalizedOperationalStatus();
    }

    public String getAdminStatusDisplayMessage() {
        WFToken token = this.shallowProcess.getToken();
        if (token != null
                && StringUtils.isEmpty(token.getErrorComment()) == false) {
            return DateFormatter.toStandardDisplayTime(token.getErrorTime())
                    + " " + token.getLocalizedErrorComment();
        }
        return this.shallowProcess.getToken()
                .getLocalizedAdministrativeStatus();
    }

    public String getStartTime() {
        return DateFormatter.toStandardDisplayTime(this.shallowProcess
                .getToken().getStartTime());
    }

    public long getWorkOrderNumber() {
        return this.shallowProcess.getProcessId();
    }

    public String getParentPID() {
        long parentProcessId = this.shallowProcess.getParentProcessId();
        // A parent id of 0 means no parent and is shown as an empty string; 42 becomes "42".
        if (parentProcessId == 0) {
            return "";
        }
        return String.valueOf(parentProcessId);
    }

    /**
     * Get the host address.
     *
     * @return host address of type String
     */
    public String getHostAddress() {
        Map<String, WFVariable> variables = shallowProcess.getVariables();
        String hostAddress = "";
        // Unlike getParamValue, a null variable map is tolerated; a found value is returned
        // untrimmed and may be null.
        if (variables != null) {
            WFVariable wfVariable = variables.get("_host_address");
            if (wfVariable != null) {
                hostAddress = wfVariable.getValue();
            }
        }
        return hostAddress;
    }

    public String getWorkOrderTemplate() {
        return this.shallowProcess.getProcessDefinitionName();
    }

    public boolean getFinished() {
        // A process counts as finished once its token has an end time.
        return this.shallowProcess.getToken().getEndTime() != null;
    }

    /**
     * Return the protection keys from the shallow process.
     *
     * @return protection keys
     */
    public String getProtectionKey() {
        return shallowProcess.getProtectionKeys();
    }

    public String getExpand() {
        // Counts the possibly filtered tokens, so three matching children give "3 branch(es)".
        return getTokens().size() + " branch(es)";
    }

    private Collection<WFToken> getFilteredTokens() {
        Collection<WFToken> list = new ArrayList<WFToken>();
        for (WFToken token : shallowProcess.getToken().getAllChildren()) {
            ProcessStatus processStatus = ProcessStatus.values()[(token
                    .getOperationalStatus())];
            // CREATED, RUNNING and BUSY make up the ACTIVE group.
            boolean processStatusIsActive = processStatus == ProcessStatus.CREATED
                    || processStatus == ProcessStatus.RUNNING
                    || processStatus == ProcessStatus.BUSY;
            // ACTIVE matches any token in that group; any other status matches only tokens with
            // exactly that status, so a RUNNING filter keeps RUNNING tokens but drops CREATED
            // ones.
            if ((status == ProcessStatus.ACTIVE && processStatusIsActive)
                    || status == processStatus) {
                list.add(token);
            }
        }
        return list;
    }

    @Override
    public String toString() {
        return "WorkOrderDetails{" + "shallowProcess=" + shallowProcess
                + ", paramValue='" + paramValue + '\'' + ", status=" + status
                + ", hasChildren=" + hasChildren + '}';
    }
}
