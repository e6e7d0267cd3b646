/*
 * Wraps one workflow search result as a row for the UI, reading the root token and process
 * variables on each getter call instead of caching them. The constructor decides once whether the
 * work order has sub-tasks. It first checks the root token's children, then walks the process
 * template for sub-process nodes. An optional status given at construction filters the child
 * tokens that getTokens and getExpand report. The variable name set through setParamValue picks
 * the value that the no-argument getParamValue returns.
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

/**
 * An instance of trimmed workorder details. UI displays the list of
 * these objects.
 */
public class WorkOrderDetails {

    private WFSearchResult  shallowProcess;
    private String          paramValue;
    private ProcessStatus   status;
    private boolean         hasChildren;
    
    /**
     * @param shallowProcess process whose root token and variables are displayed
     */
    public WorkOrderDetails(WFSearchResult shallowProcess) {
        this.shallowProcess = shallowProcess;
        // The count must be above one, so an empty or single-element child collection does not
        // mark sub-tasks and falls through to the template check.
        hasChildren = shallowProcess.getToken().getAllChildren().size() > 1;
        if (!hasChildren) { 
            // need to check the template for child definitions as well.
            ITemplateLoaderService templateLoaderService = (ITemplateLoaderService)ServiceRegistry.getDefault().lookup(ITemplateLoaderService.class);
            // When no template matches the definition name, hasChildren stays false.
            WorkflowTemplate template = templateLoaderService.getTemplateByFullName(shallowProcess.getProcessDefinitionName());
            if(template!= null) {
                template.breadthFirstTraversal(new NodeVisitor() {
                    public void visit(Node node) {
                        // The OR keeps the field true once any ProcessState node has been seen.
                        // The field is written here because the anonymous visitor cannot assign a
                        // local variable.
                        hasChildren = hasChildren || node instanceof ProcessState;
                    }
                });
            }       
        }
    }

    /**
     * @param shallowProcess process whose root token and variables are displayed
     * @param status filter tokens using this status (used by getTokens method too).
     */
    public WorkOrderDetails(WFSearchResult shallowProcess, ProcessStatus status) {
        this(shallowProcess);
        // The status is stored after the delegated constructor runs, so the child check does not
        // depend on it.
        this.status = status;
    }

    /**
     * true if the work order has sub-tasks
     */
    public boolean  getHasChildren() {
        return hasChildren;
    }
    
    public String getParamValue() {
        // The variable name comes from the last setParamValue call. A missing variable or a null
        // value yields an empty string, never null.
        WFVariable variable = (WFVariable) shallowProcess.getVariables().get(paramValue);
        if(variable == null || variable.getValue()==null) {
            return "";
        } else {
            String val = variable.getValue();
            return val==null? "" : val;
        }
    }

    public String getParamValue(String name) {
        WFVariable variable = (WFVariable) shallowProcess.getVariables().get(name);
        if(variable == null || variable.getValue()==null) {
            return "";
        } else {
            String val = variable.getValue();
            return val==null? "" : val;
        }
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }
    
    public ProcessStatus getAdminStatus() {
        // The stored status is used as an index into ProcessStatus.values(), so 0 maps to the
        // first declared constant. A number at or past the constant count throws
        // ArrayIndexOutOfBoundsException.
        return ProcessStatus.values()[shallowProcess.getToken().getAdministrativeStatus()];
    }
    
    public String getCurrentTask() {
        return shallowProcess.getToken().getNodeName();
    }
    
    public String getEndTime() {
        return CommonUtils.formatTime(shallowProcess.getToken().getEndTime());
    }
    
    public ProcessStatus getRunTimeStatus() {
        return ProcessStatus.values()[shallowProcess.getToken().getOperationalStatus()];
    }

    public String getStatusDisplayMessage(){
    	WFToken token = shallowProcess.getToken();
        // An error comment takes precedence: the result is the formatted error time, a space, then
        // the comment. Otherwise it is the run-time status constant's name.
        if(token != null && token.getErrorComment() != null) {
            return CommonUtils.formatTime(token.getErrorTime()) + " " + token.getErrorComment();
        } else {
            return getRunTimeStatus().name();
        }
    }

    public String getAdminStatusDisplayMessage(){
        WFToken token = shallowProcess.getToken();
        // Same precedence as the run-time message, but the fallback is the administrative status
        // name.
        if(token != null && token.getErrorComment() != null) {
            return CommonUtils.formatTime(token.getErrorTime()) + " " + token.getErrorComment();
        } else {
            return getAdminStatus().name();
        }
    }

    public String getStartTime() {
        return CommonUtils.formatTime(shallowProcess.getToken().getStartTime());
    }
    
    public long   getWorkOrderNumber() {
        return shallowProcess.getProcessId();
    }
    
    public String getParentPID() {
        long parentProcessId = shallowProcess.getParentProcessId();
        // A parent id of 0 means no parent, so 0 gives "" and 42 gives "42".
        return parentProcessId==0L? "" : String.valueOf(parentProcessId);
    }
     
    public String getWorkOrderTemplate() {
        return shallowProcess.getProcessDefinitionName();
    }
    
    public boolean getFinished() {
        // A work order counts as finished as soon as its root token has an end time.
        return shallowProcess.getToken().getEndTime() != null;
    }
    
    public String getProtectionKey() {
        return shallowProcess.getProtectionKeys();
    }
    
    public Collection<WFToken> getTokens() {
        // Without a filter status, the child collection is returned as-is.
        if(status!=null) {
            return getFilteredTokens();
        } else {
            return shallowProcess.getToken().getAllChildren();            
        }
    }
    
    public String getExpand() {
        // The count follows any status filter, so three matching tokens give "3 branch(es)".
        return getTokens().size() + " branch(es)";
    }

    private Collection<WFToken> getFilteredTokens() {
        Collection<WFToken> list = new ArrayList<WFToken>();
        for(WFToken token : shallowProcess.getToken().getAllChildren()) {
            ProcessStatus processStatus = ProcessStatus.values()[token.getOperationalStatus()];
            boolean processStatusIsActive = processStatus ==ProcessStatus.CREATED ||
                                            processStatus ==ProcessStatus.RUNNING || 
                                            processStatus ==ProcessStatus.BUSY;

            // ACTIVE matches any created, running or busy token
            if((status==ProcessStatus.ACTIVE && processStatusIsActive) ||
               (status==processStatus) ) {
                // Any other filter matches only an identical status. A RUNNING filter keeps
                // RUNNING tokens but drops BUSY ones, while ACTIVE keeps both.
                list.add(token);
            }
        }
        // A new list is returned, and it is empty when no child matches.
        return list;
        
    }
    
}
