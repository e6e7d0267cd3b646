/*
 * Holds the display data for one workflow node and the process instance it belongs to. The
 * constructors take a jBPM Node and derive its id, name, image key, timer due date and sub-process
 * name from it. An optional Token then fills in start and end times, operational status and
 * percent complete, but only for start and end states. Process-level data comes from one of two
 * sources: a WorkflowProcess through setProcess, or a WFSearchResult through setProcessProperties.
 * The isProcessInCache flag picks the source that the variable, error and capability getters read,
 * so it must match the setter that was called.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.core.AbstractTaskNode;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.graph.TokenError;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.util.DateFormatter;
import com.sysavio.workflow.core.util.WorkflowMessageBundleHelper;
import com.sysavio.workflow.pluginmanager.PluginManagement;
import com.sysavio.workflow.pluginmanager.entities.ResourceGroupDescriptor;
import com.sysavio.workflow.web.api.UiVariable;
import com.sysavio.workflow.web.table.Table;
import com.sysavio.workflow.web.util.ProcessInfo;
import com.sysavio.workflow.web.util.ProcessVariableProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jbpm.graph.def.Event;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.SuperState;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.node.EndState;
import org.jbpm.graph.node.ProcessState;
import org.jbpm.graph.node.StartState;
import org.jbpm.scheduler.def.CreateTimerAction;

/**
 * Form bean for a work order task shown in the workflow UI.
 */
public class WorkOrderTaskForm extends PaginationAndSortingForm {
    /**
     * The percent strings fill taskStatus and also set the initial running and idle values.
     */
    private static final String ZERO_PERCENT = "0";
    private static final String HUNDRED_PERCENT = "100";
    /**
     * Prefix for message-bundle keys that the status getters build from raw status values.
     */
    private static final String PROCESSSTATUS = "ProcessStatus.";
    private static final long serialVersionUID = 1L;
    private String workOrderNo;
    private String requestKey;
    private String workOrderOptStatus;
    private String workOrderAdminStatus;
    private String taskName;
    private String taskStatus;
    /**
     * "-NA-" is shown until setStartDate, setTimestamps or setTaskStartTime replaces it with
     * formatted text.
     */
    private String taskStartTime = "-NA-";
    private String taskEndTime = "-NA-";
    private String nodeImage;
    private String resourceGroupIcon;
    /**
     * Raw due-date text of the node's first timer action as found by getTimeout; it stays null
     * when the node has no such timer.
     */
    private String duration = null;
    private long nodeId;
    /**
     * -1 is the default until setSubProcessId is called; nothing else in this class assigns it.
     */
    private long subProcessId = -1;
    private String subProcessName;
    private boolean isVisited;
    private String nodeOperationalStatus;
    private WorkflowProcess process;
    private Map<?, ?> parameters;
    private Node node;
    private Token token;
    private String resourceGroupName;
    private String currentTaskMessagesKey = "-1";
    private String historyTaskMessagesKey = "-1";
    /**
     * setBranchName raises this to 1 for a non-empty branch name; nothing else here assigns it.
     */
    private int depth;
    private String branchName = "";
    /**
     * Created only on the first addLoopName call, so it stays null for forms with no loops.
     */
    private Set<String> loopNames;
    private String average;
    private String running;
    private String idle;
    private String priority = "";
    private String createId;
    /**
     * Null under the default constructor and an empty list under the node constructors; setProcess
     * and setProcessProperties replace it with every ProcessPriority value.
     */
    private List<ProcessPriority> priorityList = null;
    /**
     * Chooses between process and wfSearchResult as the data source for getVariables, the error
     * getters and the capability getters.
     */
    private boolean isProcessInCache;
    private String templateName;
    private long parentPID;
    private boolean templateLoaded = true;
    private WFSearchResult wfSearchResult;
    private String displayedNotes;
    private String newNotes;

    /**
     * Default Constructor
     */
    public WorkOrderTaskForm() {
    }

    /**
     * Constructor
     * @param node node 
     * @param resourceGroupName resourceGroupName 
     */
    public WorkOrderTaskForm(final Node node, final String resourceGroupName) {
        // setNode dereferences node, so node must not be null; the fields it sets are ready before
        // the resource-group lookup runs.
        setNode(node);
        setResourceGroupName(resourceGroupName);
        priorityList = new ArrayList<ProcessPriority>();
        // A new node starts as 0 percent running and 100 percent idle until the setters change
        // these values.
        setRunning(ZERO_PERCENT);
        setIdle(HUNDRED_PERCENT);

    }

    /**
     * Constructor
     * @param node node
     * @param token token
     * @param resourceGroupName resourceGroupName
     */
    public WorkOrderTaskForm(final Node node, final Token token, final String resourceGroupName) {

        // Delegating first guarantees node is set, because setToken's helpers choose their branch
        // from the node's type.
        this(node, resourceGroupName);

        // Setting the token also overwrites the timestamps, status and percent complete for start
        // and end nodes.
        setToken(token);

    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    /**
     * @return the workOrder No
     */
    public String getWorkOrderNo() {
        return workOrderNo;
    }

    /**
     * @param workOrderNo the workOrderNo to set
     */
    public void setWorkOrderNo(String workOrderNo) {
        this.workOrderNo = workOrderNo;
    }

    /**
     * @return the parentPID
     */
    public long getParentPID() {
        return parentPID;
    }

    /**
     * @param parentPID the parentPID to set
     */
    public void setParentPID(long parentPID) {
        this.parentPID = parentPID;
    }

    public String getRequestKey() {
        return requestKey;
    }

    public void setRequestKey(String requestKey) {
        this.requestKey = requestKey;
    }

    /**
     * @return the taskName
     */
    public String getTaskName() {
        return taskName;
    }

    /**
     * @param taskName the taskName to set
     */
    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }
    /**
     * @return the taskStatus
     */
    public String getTaskStatus() {
        return taskStatus;
    }

    /**
     * @param taskStatus the taskStatus to set
     */
    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    /**
     * @return the workorderAdminStatus
     */
    public String getWorkOrderAdminStatus() {
        // A null or empty status returns "" so that no lookup is made with the bare prefix.
        if (StringUtils.isEmpty(workOrderAdminStatus)) {
            return "";
        }
        // Removes all whitespace before building the key, so a stored "IN PROGRESS" is looked up
        // as "ProcessStatus.INPROGRESS".
        String key = PROCESSSTATUS
                + workOrderAdminStatus.replaceAll("\\s*", "");
        return WorkflowMessageBundleHelper.getWorkflowMessage(key);
    }
    /**
     * @param workorderAdminStatus the workorderAdminStatus to set.
     */
    public void setWorkOrderAdminStatus(String workorderAdminStatus) {
        this.workOrderAdminStatus = workorderAdminStatus;
    }

    /**
     * @return the workorderOptStatus
     */
    public String getWorkOrderOptStatus() {
        // This getter follows the same empty check and key building as getWorkOrderAdminStatus.
        if (StringUtils.isEmpty(workOrderOptStatus)) {
            return "";
        }
        String key = PROCESSSTATUS
                + workOrderOptStatus.replaceAll("\\s*", "");
        return WorkflowMessageBundleHelper.getWorkflowMessage(key);
    }
    /**
     * @param workorderOptStatus the workorderOptStatus to set.
     */
    public void setWorkOrderOptStatus(String workorderOptStatus) {
        this.workOrderOptStatus = workorderOptStatus;
    }

    /**
     * @return the taskEndTime
     */
    public String getTaskEndTime() {
        return taskEndTime;
    }

    /**
     * @param taskEndTime the taskEndTime to set
     */
    public void setTaskEndTime(String taskEndTime) {
        this.taskEndTime = taskEndTime;
    }
    /**
     * @return the taskStartTime
     */
    public String getTaskStartTime() {
        return taskStartTime;
    }

    /**
     * @param taskStartTime the taskStartTime to set
     */
    public void setTaskStartTime(String taskStartTime) {
        this.taskStartTime = taskStartTime;
    }

    public String getNodeImage() {
        return nodeImage;
    }

    /**
     * @return a boolean stating whether the task has a resource group icon
     */
    public boolean hasResourceGroupIcon() {
        // True only when setResourceGroupName found the group's image on the group's class loader.
        return this.resourceGroupIcon != null;
    }

    public String getResourceGroupIcon() {
        return resourceGroupIcon;
    }

    public void setStartDate(final Date start) {
        // Formats the date through DateFormatter and replaces the "-NA-" default.
        setTaskStartTime(DateFormatter.toStandardDisplayTime(start));
    }

    public void setEndDate(final Date end) {
        setTaskEndTime(DateFormatter.toStandardDisplayTime(end));
    }

    /**
     * @return nodeId
     */
    public long getNodeId() {
        return nodeId;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * @return the subProcessId
     */
    public long getSubProcessId() {
        return subProcessId;
    }

    /**
     * @param subProcessId the subProcessId to set
     */
    public void setSubProcessId(long subProcessId) {
        this.subProcessId = subProcessId;
    }

    /**
     * @return the subProcessName
     */
    public String getSubProcessName() {
        return subProcessName;
    }

    public boolean getVisited() {
        return isVisited;
    }

    public void setVisited(boolean isVisited) {
        this.isVisited = isVisited;
    }

    /**
     * @return the nodeOperationalStatus
     */
    public String getNodeOperationalStatus() {
        // Empty returns ""; otherwise the stored status is localized the same way as the work
        // order statuses.
        if (StringUtils.isEmpty(nodeOperationalStatus)) {
            return "";
        }
        String key = PROCESSSTATUS
                + nodeOperationalStatus.replaceAll("\\s*", "");
        return WorkflowMessageBundleHelper.getWorkflowMessage(key);
    }
    /**
     * @param nodeOperationalStatus the nodeOperationalStatus to set
     */
    public void setNodeOperationalStatus(String nodeOperationalStatus) {
        this.nodeOperationalStatus = nodeOperationalStatus;
    }

    /**
     * @return the process
     */
    public WorkflowProcess getProcess() {
        return process;
    }

    /**
     * @param process the process to set.
     */
    public void setProcess(WorkflowProcess process) {
        this.process = process;
        // Both work order statuses come from the root token, so process and its root token must
        // not be null.
        setWorkOrderOptStatus(process.getRootToken().getStatus().toString());
        setWorkOrderAdminStatus(process.getRootToken().getRequestedStatus().toString());
        // Only the variables that ProcessInfo selects for the UI become parameters.
        setParameters(ProcessInfo.getVariablesToShowInUI(process));
        setStartDate(process.getStart());
        setEndDate(process.getEnd());
        // The priority list always gets every ProcessPriority value, so a priority selector can
        // list them all.
        setPriorityList(Arrays.asList(ProcessPriority.values()));
        setPriority(process.getPriority().toString());
        setTemplateName(process.getProcessDefinition().getFullName());
        Token superProcessToken = process.getSuperProcessToken();
        // A top-level process has no super-process token and gets 0; a sub-process gets the id of
        // the instance that owns that token.
        setParentPID(superProcessToken == null ? 0 : superProcessToken.getProcessInstance().getId());
        setCreateId(process.getCreateId());
    }

    /**
     * @return the priority
     */
    public String getPriority() {
        return this.priority;
    }

    /**
     * @param priority the priority to set
     */
    public void setPriority(String priority) {
        this.priority = priority;
    }

    /**
     * @return the priorityList
     */
    public List<ProcessPriority> getPriorityList() {
        return priorityList;
    }

    /**
     * @param priorityList the priorityList to set. 
     */
    public void setPriorityList(List<ProcessPriority> priorityList) {
        this.priorityList = priorityList;
    }

    public Map<?, ?> getParameters() {
        return parameters;
    }

    /**
     * @param parameters the parameters to set
     */
    public void setParameters(Map<?, ?> parameters) {
        this.parameters = parameters;
    }

    /**
     * @return the average
     */
    public String getAverage() {
        return average;
    }

    /**
     * @param average the average to set
     */
    public void setAverage(String average) {
        this.average = average;
    }

    /**
     * Method getNode
     *
     * @return Node
     */
    public Node getNode() {
        return node;
    }

    /**
     * Method setNode
     *
     * @param node Node
     */
    private void setNode(final Node node) {
        this.node = node;
        
        // The id and name are copied from the node once; later changes to the node do not update
        // them.
        this.nodeId = node.getId();
        this.taskName = node.getName();
        // The image key is built from the node's runtime class, so a StartState node gives
        // "image.StartState".
        this.nodeImage = "image." + node.getClass().getSimpleName();
        // This must follow the assignment of this.node, because getTimeout reads the field rather
        // than taking a parameter.
        this.duration = getTimeout();
        
        // subProcessName is set only when the sub-process definition is a WorkflowTemplate;
        // otherwise it stays null.
        if (node instanceof ProcessState) {
            ProcessDefinition definition = ((ProcessState)ProcessState.class.cast(node)).getSubProcessDefinition();
            if (definition instanceof WorkflowTemplate) {
                this.subProcessName = ((WorkflowTemplate)WorkflowTemplate.class.cast(definition)).getFullName();
            }
        }
    }

    /**
     * Determines if user has set a timeout for the Node and returns
     * the timeout value if found.
     */
    protected String getTimeout() {
        Event event = null;
        // Only task nodes and superstates are checked, each on its own enter event; any other node
        // type returns null.
        if (node instanceof AbstractTaskNode) {
            event = node.getEvent("node-enter");
        } else if (node instanceof SuperState) {
            event = node.getEvent("superstate-enter");
        }

        if (event != null && event.hasActions()) {
            for (Object action : event.getActions()) {
                if (action instanceof CreateTimerAction) {
                    // The first CreateTimerAction found decides the result, and later timer
                    // actions on the same event are ignored.
                    return parseDueDate(CreateTimerAction.class.cast(action));
                }
            }
        }

        return null;
    }

    protected String parseDueDate(CreateTimerAction action) {
        // Returns the timer's due-date expression unparsed; subclasses can override this protected
        // hook to change the text.
        return action.getDueDate();
    }

    /**
     * Sets the token for this task form. Note that setting the token
     * has side effects!
     * @param token The token to set for this task form.
     */
    private void setToken(final Token token) {
        // The token is stored before the three helpers run, because each of them reads this.token.
        this.token = token;

        setTimestamps();
        setStatus();
        setPercentComplete();
    }

    public Token getToken() {
        return token;
    }

    /**
     * Sets the timestamps based on the Token that is currently set.
     */
    private void setTimestamps() {
        // A start state takes the instance's start time; an end state counts only once the
        // instance has ended, and then its start and end are both set to the end time; all other
        // nodes keep their current values.
        if (this.node instanceof StartState) {
            this.taskStartTime = DateFormatter.toStandardDisplayTime(this.token.getProcessInstance().getStart());
        } else if (this.node instanceof EndState
                && this.token.getProcessInstance().hasEnded()) {
            this.taskEndTime = DateFormatter.toStandardDisplayTime(this.token.getProcessInstance().getEnd());
            this.taskStartTime = this.taskEndTime;
        }
    }

    private void setStatus() {
        if (this.node instanceof StartState) {
            // A start state is always reported as completed; an ended end state takes the token's
            // own status, which requires the token to be a CustomToken.
            this.nodeOperationalStatus = ProcessStatus.COMPLETED.toString();
        } else if (this.node instanceof EndState
                && this.token.getProcessInstance().hasEnded()) {
            this.nodeOperationalStatus = ((CustomToken)this.token).getStatus().toString();
        }
    }

    /**
     * Sets the percent complete for this task based on the node type and
     * whether the process has ended.
     */
    private void setPercentComplete() {
        // Only a start state or the end state of an ended instance reaches 100; every other case,
        // including the end state of a running instance, is 0.
        if (this.node instanceof StartState) {
            this.taskStatus = HUNDRED_PERCENT;
        } else if (this.node instanceof EndState
                && this.token.getProcessInstance().hasEnded()) {
            this.taskStatus = HUNDRED_PERCENT;
        } else {
            this.taskStatus = ZERO_PERCENT;
        }
    }

    /**
     * @return the resourceGroupName
     */
    public String getResourceGroupName() {
        return resourceGroupName;
    }

    /**
     * @param resourceGroupName the resourceGroupName to set
     */
    protected void setResourceGroupName(final String resourceGroupName) {
        // A null name leaves both the name and the icon unchanged.
        if (resourceGroupName == null) {
            return;
        }

        this.resourceGroupName = resourceGroupName;

        ServiceRegistry registry = ServiceRegistry.getDefault();
        // The plugin manager is looked up from the default service registry each time a group name
        // is set.
        PluginManagement pluginManagement = (PluginManagement)registry.lookup(PluginManagement.class);
        ResourceGroupDescriptor rgDescriptor = pluginManagement.getResourceGroupDescriptor(resourceGroupName);

        // For an unknown group the name is kept but no icon is set.
        if (rgDescriptor == null) {
            return; // nothing more to do here...
        }

        String path = rgDescriptor.getImagePath();
        if (path != null && path.length() > 0) {
            // The stream is opened only to test whether the image exists on the group's class
            // loader, and it is closed right away.
            InputStream is = rgDescriptor.getClassLoader().getResourceAsStream(path);
            if (is != null) {
                // found it!
                this.resourceGroupIcon = path;
                try {
                    // A failure to close is ignored because the icon path has already been
                    // recorded.
                    is.close();
                } catch (IOException e) {
                    // the icon path is already known; nothing more to do
                }
            }
        }
    }

    /**
     * Returns the process template name.
     *
     * @return String
     */
    public String getTemplateName() {
        return this.templateName;
    }

    /**
     * @return String
     */
    public String getCurrentTaskMessagesKey() {
        return currentTaskMessagesKey;
    }

    public void setCurrentTaskMessagesKey(final String messageLogsKey) {
        this.currentTaskMessagesKey = messageLogsKey;
    }

    public String toString() {
        // Joins with " | ", and commons-lang prints a null element as empty text, so "Approve |
        // Editors | -NA- | -NA-" is a typical result.
        return StringUtils.join(new String[] { getTaskName(),
                getResourceGroupName(),
                getTaskStartTime(),
                getTaskEndTime()}, " | ");
    }

    public Table getTable() {
        return null;
    }

    protected void setTable(final String tableId, final File configFile) {
    }

    /**
     * @return String
     */
    public String getHistoryTaskMessagesKey() {
        return historyTaskMessagesKey;
    }

    public void setHistoryTaskMessagesKey(final String historyTaskMessagesId) {
        this.historyTaskMessagesKey = historyTaskMessagesId;
    }

    /**
     * @return the depth
     */
    public int getDepth() {
        return depth;
    }


    /**
     * @param depth the depth to set
     */
    public void setDepth(int depth) {
        this.depth = depth;
    }


    /**
     * @return the branchName
     */
    public String getBranchName() {
        return branchName;
    }


    /**
     * @param branchName the branchName to set
     */
    public void setBranchName(String branchName) {
        // The value is stored even when it is null or empty.
        this.branchName = branchName;

        // A non-empty branch name forces depth 1, while null or empty leaves the current depth as
        // it is.
        if (this.branchName != null && !this.branchName.isEmpty()) {
            setDepth(1);
        }
    }

    /**
     * @param name the loop name
     */
    public void addLoopName(String name) {
        // The set is created here on first use; being a HashSet, it keeps each loop name only
        // once.
        if (this.loopNames == null) {
            this.loopNames = new HashSet<String>();
        }

        this.loopNames.add(name);
    }

    /**
     * @return all the loop names
     */
    public String getAllLoopNames() {
        boolean validNamesSet = this.loopNames != null && !this.loopNames.isEmpty();
        // The names are joined with ", " in HashSet iteration order, which is not insertion order;
        // with no names the result is "".
        return validNamesSet ? StringUtils.join(this.loopNames, ", ") : "";
    }

    /**
     * @return String
     */
    @Override
    public String getSortingOrder() {
        String sortingOrderValue = super.getSortingOrder();
        // A null or blank order from the parent falls back to "DESCENDING".
        if (sortingOrderValue == null || sortingOrderValue.trim().length() == 0) {
            sortingOrderValue = "DESCENDING";
        }
        return sortingOrderValue;
    }

    /**
     * Returns the action string for this form.
     * @return String
     */
    public String getActionPath() {
        return "workOrderTask.do?method=getWorkOrderTask";
    }

    public Collection<UiVariable> getVariables() {
        // The chosen source must have been set by setProcess or setProcessProperties before this
        // is called.
        return this.isProcessInCache
            ? new ProcessVariableProvider(this.process).getVariables() 
            : new ProcessVariableProvider(this.wfSearchResult).getVariables();
    }

    public String getDisplayedNotes() {
        return displayedNotes;
    }

    public void setDisplayedNotes(String displayedNotes) {
        this.displayedNotes = displayedNotes;
    }

    public String getNewNotes() {
        return newNotes;
    }

    public void setNewNotes(String newNotes) {
        this.newNotes = newNotes;
    }
    
    public String getRunning() {        
        return this.running;
    }

    public void setRunning(String running) {
        this.running = running;
    }

    public String getIdle() {
        return this.idle;
    }

    public void setIdle(String idle) {
        this.idle = idle;
    }

    public String getErrorType() {
        // The cached path reads the root token's error details whatever the status is, while the
        // search path reads them only when isFailed is true.
        String errorTypeName = null;

        if (isProcessInCache) {
            TokenError error = process.getRootToken().getErrorDetails();
            errorTypeName = error != null
                          ? error.getCategory().name()
                          : null;
        }
        else {
            if (isFailed()) {
                String errorType = wfSearchResult.getToken().getErrorTypeStr();
                errorTypeName = errorType != null
                              ? errorType
                              : null;
            }
        }

        // With no error the result is null, not a localized placeholder.
        if (errorTypeName == null) {
            return null;
        }

        // The key is built from the category name, so an error category NETWORK would be looked up
        // as "ErrorCategory.NETWORK".
        String localeKey = "ErrorCategory." + errorTypeName;
        return WorkflowMessageBundleHelper.getWorkflowMessage(localeKey);
    }

    public String getErrorReason() {
        // The cached path returns the root token error's localized message; the search path
        // returns the token's localized error comment, and only for a failed order.
        if (isProcessInCache) {
            TokenError error = process.getRootToken().getErrorDetails();
            return error != null
                 ? error.getLocalizedMessage()
                 : null;
        }
        if (isFailed()) {
            String errorComment = wfSearchResult.getToken().getLocalizedErrorComment();
            return errorComment != null
                  ? errorComment
                  : null;
        }

        return null;
    }

    public String getErrorTime() {
        // Both paths format the error time with the standard display format, and return null when
        // there is no error or no time.
        if (isProcessInCache) {
            TokenError error = process.getRootToken().getErrorDetails();
            return error != null
                 ? DateFormatter.toStandardDisplayTime(error.getTime())
                 : null;
        }

        if (isFailed()) {
            Date errorTime = wfSearchResult.getToken().getErrorTime();
            return errorTime != null
                 ? DateFormatter.toStandardDisplayTime(errorTime)
                 : null;
        }

        return null;
    }

    public void setProcessProperties(WFSearchResult wfSearchResult) {
        // This is the search-result counterpart of setProcess; it does not change
        // isProcessInCache, so the caller must leave that flag false for this source to be used.
        this.wfSearchResult = wfSearchResult;
        setWorkOrderOptStatus(wfSearchResult.getToken().getOperationalStatusStr());
        setWorkOrderAdminStatus(wfSearchResult.getToken().getAdministrativeStatusStr());
        setPriorityList(Arrays.asList(ProcessPriority.values()));
        setPriority(wfSearchResult.getPriorityStr());
        setStartDate(wfSearchResult.getToken().getStartTime());
        setEndDate(wfSearchResult.getToken().getEndTime());
        // A search result provides no UI variables here, so parameters is set to an empty map
        // instead of being left null.
        setParameters(Collections.emptyMap());
        setTemplateName(wfSearchResult.getProcessDefinitionName());
        setParentPID(wfSearchResult.getParentProcessId());
        // Unlike setProcess, this setter also loads the stored notes.
        setDisplayedNotes(wfSearchResult.getNote());
        setCreateId(wfSearchResult.getCreateId());
    }

    public boolean getCanBePaused() {
        // Search results answer directly; a cached process that is a sub-process can never be
        // paused, and the same parent rule applies to resume, cancel and restart.
        if (!isProcessInCache) {
            return this.wfSearchResult.getCanBePaused();
        }
        
        if(hasParent()){
        		return false;
        }else{
        		return process.getCanBePaused();
        }
    }

    public boolean getCanBeResumed() {
        if (!isProcessInCache) {
            return this.wfSearchResult.getCanBeResumed();
        }
        
        if(hasParent()){
        		return false;
        }else{
        		return process.getCanBeResumed();
        }
    }

    public boolean getCanBeRetried() {
        // Retry has no parent check, so a cached sub-process can still be retried when its process
        // allows it.
        if (!isProcessInCache) {
            return this.wfSearchResult.getCanBeRetried();
        }
        
        return process.getCanBeRetried();
    }

    public boolean getCanBeCancelled() {
        if (!isProcessInCache) {
            return this.wfSearchResult.getCanBeCancelled();
        }
        
        if(hasParent()){
        		return false;
        }else{
        		return process.getCanBeCancelled();
        }
    }

    public boolean getCanBeRestarted() {
        if (!isProcessInCache) {
            return this.wfSearchResult.getCanBeRestarted();
        }
        
        if(hasParent()){
        		return false;
        }else{
        		return process.getCanBeRestarted();
        }
    }

    public boolean getCanBeDeleted() {
        // A form built from a search result always reports that it can be deleted.
        if (!isProcessInCache) {
            return true;
        }

        return process.getCanBeDeleted();
    }

    public boolean isProcessInCache() {
        return isProcessInCache;
    }

    public void setProcessInCache(boolean isProcessInCache) {
        this.isProcessInCache = isProcessInCache;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;        
    }

    private boolean hasParent() {
        // Requires process to be set, so it is reached only on the cached path.
        return this.process.getSuperProcessToken() != null;		
    }

    public boolean isTemplateLoaded() {
        return templateLoaded;
    }

    public void setTemplateLoaded(boolean templateLoaded) {
        this.templateLoaded = templateLoaded;
    }

    /**
     * It compares the raw operational status, not the localized text, with ERROR's string,
     * ignoring case.
     */
    public boolean isFailed() {
        // A null status never equals the ERROR text, so a form with no status is not failed;
        // setProcess and setProcessProperties both fill this field.
        String workOrderOperationalStatus = workOrderOptStatus;
        return ProcessStatus.ERROR.toString().equalsIgnoreCase(workOrderOperationalStatus);
    }
    
    /**
     * @return the createId of the process
     */
    public String getCreateId() {
		return createId;
	}

	/**
	 * @param createId the createId of the process
	 */
	public void setCreateId(String createId) {
		this.createId = createId;
	}

}
