/*
 * Wraps one workflow search result and exposes its token data (statuses, times, current node,
 * error text, child tokens) through bean getters for page display. The constructor computes
 * hasChildren once. It is true when the token has more than one child; otherwise it walks the
 * process template and becomes true if any node is a sub-process state. An optional ProcessStatus
 * given at construction filters the child tokens returned by getTokens. The no-argument
 * getParamValue reads the variable whose name was last given to setParamValue.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.core.WFToken;
import com.sysavio.workflow.core.WFVariable;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.graph.NodeVisitor;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;

import java.util.ArrayList;
import java.util.Collection;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.node.ProcessState;

public class WorkOrderDetails{
    /**
     * Most getters call getToken() without a null check, so this result must carry a token; the
     * constructor already depends on it.
     */
    private WFSearchResult shallowProcess;
    /**
     * Holds a variable name, not a value.
     */
    private String paramValue;
    /**
     * Null means getTokens returns every child token without filtering.
     */
    private ProcessStatus status;

    private boolean hasChildren;

    public WorkOrderDetails(WFSearchResult shallowProcess){
            this.shallowProcess = shallowProcess;
            // A token with exactly one child counts as having none here, so the template scan
            // below decides.
            this.hasChildren = (shallowProcess.getToken().getAllChildren().size() > 1) ? true : false;
            if (!this.hasChildren) {
                // If no template has this full name, hasChildren stays false.
                ITemplateLoaderService templateLoaderService = (ITemplateLoaderService)ServiceRegistry.getDefault().lookup(ITemplateLoaderService.class);
                WorkflowTemplate template = templateLoaderService.getTemplateByFullName(shallowProcess.getProcessDefinitionName());
                if (template != null) {
                    template.breadthFirstTraversal(new NodeVisitor() {
                        public void visit(Node n) {
                            // The visitor ORs each node into the flag, so one ProcessState
                            // anywhere in the graph sets it for good.
                            hasChildren = hasChildren || (n instanceof ProcessState);
                        }
                    });
                }
            }
    }
    public WorkOrderDetails(WFSearchResult shallowProcess, ProcessStatus status){
        this(shallowProcess);
        this.status = status;
    }

    public boolean getHasChildren() {
        return hasChildren;
    }

    public String getParamValue(){    	
        // Returns "" when no variable has the stored name or its value is null.
        WFVariable var = (WFVariable)shallowProcess.getVariables().get(paramValue);
    	if (var == null || var.getValue() == null) return "";

        String tmp = var.getValue();
        return tmp== null ? "" : tmp;
    }
    
    public String getParamValue(String paramName){
        WFVariable var = (WFVariable)shallowProcess.getVariables().get(paramName);
    	if (var == null  || var.getValue() == null) return "";

        String tmp = var.getValue();        
    	return tmp== null ? "" : tmp;
    }

    public void setParamValue(String value) {
        paramValue = value;
    }

    public ProcessStatus getAdminStatus(){    	
        // The stored integer is used as an index into ProcessStatus, so it must be a valid ordinal
        // or the array access throws.
        return ProcessStatus.values()[shallowProcess.getToken().getAdministrativeStatus()];
    }

    public String getCurrentTask(){
        return shallowProcess.getToken().getNodeName();
    }

    public String getEndTime(){
        return CommonUtils.formatTime(shallowProcess.getToken().getEndTime());
    }

    public ProcessStatus getRunTimeStatus(){    	
        return ProcessStatus.values()[shallowProcess.getToken().getOperationalStatus()];
    }

    public String getStatusDisplayMessage(){
        // An error comment takes precedence, giving the formatted error time, a space and the
        // comment. Otherwise the runtime status name is returned.
        if(shallowProcess.getToken() != null && shallowProcess.getToken().getErrorComment() != null){
            StringBuilder sb = new StringBuilder();
                sb.append(CommonUtils.formatTime(shallowProcess.getToken().getErrorTime()));
                sb.append(" ");
                sb.append(shallowProcess.getToken().getErrorComment());
                return sb.toString();
        }

        return getRunTimeStatus().name();
    }

    public String getAdminStatusDisplayMessage(){
        // Same error precedence as the runtime message, but the fallback is the administrative
        // status name.
        if(shallowProcess.getToken() != null && shallowProcess.getToken().getErrorComment() != null){
            StringBuilder sb = new StringBuilder();
                sb.append(CommonUtils.formatTime(shallowProcess.getToken().getErrorTime()));
                sb.append(" ");
                sb.append(shallowProcess.getToken().getErrorComment());
                return sb.toString();
        }

        return getAdminStatus().name();
    }

    public String getStartTime(){
        return CommonUtils.formatTime(shallowProcess.getToken().getStartTime());
    }

    public long getWorkOrderNumber(){
        return shallowProcess.getProcessId();
    }

	public String getParentPID() {
		WFToken pToken = shallowProcess.getToken();
		
        // This getter alone tolerates a missing token; it returns the token's process id, or "".
        if (pToken == null) {
            return "";
        }
        
        return String.valueOf(pToken.getProcessId());		
	}

    public String getWorkOrderTemplate(){
        return shallowProcess.getProcessDefinitionName();
    }

    public boolean getFinished(){
        // A process counts as finished once its token has an end time.
        if(shallowProcess.getToken().getEndTime() != null)
            return true;

            return false;
    }

    public String getProtectionKey(){
        return shallowProcess.getProtectionKeys();
    }

    public Collection<WFToken> getTokens(){
        // A status is set only through the two-argument constructor.
        if (status != null) {
            return getFilteredTokens();
        }
        return shallowProcess.getToken().getAllChildren();
    }

    public String getExpand(){
        // Counts after filtering. For example, three matching child tokens give "3 branch(es)".
        return getTokens().size() + " branch(es)";
    }
    
    private Collection<WFToken> getFilteredTokens(){
        Collection <WFToken> list = new ArrayList <WFToken> ();
        for (WFToken token : shallowProcess.getToken().getAllChildren()) {
            // ACTIVE acts as a group and keeps CREATED, RUNNING and BUSY children as well as
            // ACTIVE ones. Any other filter keeps only children whose operational status is equal
            // to it, so RUNNING keeps just RUNNING children.
            if ((status == ProcessStatus.ACTIVE &&
                 (ProcessStatus.values()[token.getOperationalStatus()] == ProcessStatus.CREATED ||
                  ProcessStatus.values()[token.getOperationalStatus()] == ProcessStatus.RUNNING ||
                  ProcessStatus.values()[token.getOperationalStatus()] == ProcessStatus.BUSY)) ||
                status == ProcessStatus.values()[token.getOperationalStatus()]) {
                list.add(token);
            }
        }

        return list;
    }
}
