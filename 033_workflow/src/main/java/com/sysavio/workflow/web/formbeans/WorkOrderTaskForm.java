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
import com.sysavio.workflow.pluginmanager.PluginManagement;
import com.sysavio.workflow.pluginmanager.entities.ResourceGroupDescriptor;
import com.sysavio.workflow.web.api.UiVariable;
import com.sysavio.workflow.web.table.Table;
import com.sysavio.workflow.web.util.CommonUtils;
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
 * Form bean for all work order operation pages.
 */
public class WorkOrderTaskForm extends PaginationAndSortingForm {

    /**
     * ZERO_PERCENT string.
     */
    private static final String ZERO_PERCENT = "0";

    /**
     * A percent kept as text. It is used for taskStatus and as the initial idle value.
     */
    private static final String HUNDRED_PERCENT = "100";

    /**
     * The serialVersion id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The workOrder Number.
     */
    private String workOrderNo;
    /**
     * The requestKey.
     */
    private String requestKey;
    /**
     * The operational status.
     */
    private String workOrderOptStatus;
    /**
     * The administrative status.
     */
    private String workOrderAdminStatus;
    /**
     * The task name.
     */
    private String taskName;
    /**
     * The task status.
     */
    private String taskStatus;
    /**
     * The task start time.
     */
    private String taskStartTime = "-NA-";
    /**
     * The task end time.
     */
    private String taskEndTime = "-NA-";
    /**
     * The icon for the current node.
     */
    private String nodeImage;
    /**
     * The icon for the current resource group.
     */
    private String resourceGroupIcon;

    /**
     * Stays null unless the node's enter event carries a CreateTimerAction.
     */
    private String duration = null;
       
    /**
     * The id of the current node.
     */
    private long nodeId;

    /**
     * The id of the current subprocess.
     */
    private long subProcessId;

    /**
     * The name of the current subprocess.
     */
    private String subProcessName;

    /**
     * The boolean of node visited status.
     */
    private boolean isVisited;

    /**
     * The operational status of the node.
     */
    private String nodeOperationalStatus;

    /**
     * The WorkflowProcess.
     */
    private WorkflowProcess process;
    
    /**
     * The variable to store the workflow process properties.
     */
    private Map<?, ?> parameters;
    
    /**
     * The node represented by this form bean.
     */
    private Node node;
    
    /**
     * The token represented by this form bean.
     */
    private Token token;

    /**
     * The current resource group.
     */
    private String resourceGroupName;
    /**
     * The current task message logs key.
     */
    private String currentTaskMessagesKey = "-1";
    /**
     * The history task message logs key.
     */
    private String historyTaskMessagesKey = "-1";
    /**
     * The main thread/branch trail's depth or level.
     */
    private int depth;
    /**
     * This branch's name or the branch's parent node's name.
     */
    private String branchName = "";
    /**
     * The list of parent nodes' names that is in a loop that contains this node.
     *
     */
    private Set<String> loopNames;
    /**
     * String containing all loop names that has this node.
     */
    private String allLoopNames;
    /**
     * The Average Duration.
     */
    private String average;

    /**
     * The running value
     */
    private String running;

    /**
     * The idle value
     */
    private String idle;

    /**
     * The Priority.
     */
    private String priority = "";

    /**
     * The Priority List.
     */
    private List<ProcessPriority> priorityList = null;

    /**
     * The text status.
     */
    private String text;

    /**
     * True if the cache has this process cached
     */
    private boolean isProcessInCache;


    /**
     * The template name
     */
    private String templateName;

    /**
     * Default constructor.
     */
    public WorkOrderTaskForm() {
    }

    /**
     * Constructor that sets the node and resource group name.
     *
     * @param node The node for this WorkOrderTaskForm.
     * @param resourceGroupName The resource group name.
     */
    public WorkOrderTaskForm(Node node, String resourceGroupName) {
        // Set the node.
        setNode(node);
        // Set the resource group name.
        setResourceGroupName(resourceGroupName);
        // The list starts empty. setProcess or setProcessProperties replaces it with every
        // ProcessPriority value.
        this.priorityList = new ArrayList<ProcessPriority>();

        // New rows start fully idle: running "0" and idle "100".
        setRunning(ZERO_PERCENT);
        setIdle(HUNDRED_PERCENT);
    }

    /**
     * Constructor that sets the node, token and resource group name.
     *
     * @param node The node for this WorkOrderTaskForm.
     * @param token The token for the node.
     * @param resourceGroupName The resource group name.
     */
    public WorkOrderTaskForm(Node node, Token token, String resourceGroupName) {
        // The node must be set before the token, because setToken runs the timestamp, status and
        // percent-complete steps, and each of them branches on the node type.
        this(node, resourceGroupName);
        // Set the token.
        setToken(token);
    }
    
    /**
     * @return the duration
     */
    public String getDuration()
    {
        return duration;
    }

	/**
	 * @param duration the duration to set
	 */
	public void setDuration(String duration)
	{
		this.duration = duration;
	}
	/**
     * Gets the workOrderNo.
     *
     * @return the workOrderNo
     */
    public String getWorkOrderNo() {
        return workOrderNo;
    }

    /**
     * Sets the new workOrderNo.
     *
     * @param workOrderNo
     *            The workOrderNo to set.
     */
    public void setWorkOrderNo(String workOrderNo) {
        this.workOrderNo = workOrderNo;
    }

    /**
     * Gets the Parent Work Order ID.
     *
     * @return the parent work order ID, or 0 if there is none
     */
    public long getParentPID() {
    	
        // Without a cached process there is no super process token to read. In that case 0 means
        // both "no parent" and "not known".
        if (!this.isProcessInCache) {
            return 0;
        }
        
        final Token stoken = this.process.getSuperProcessToken();
        
        // Returns 0 for a top-level process. Otherwise it returns the id of the process instance
        // that owns the super process token.
        return stoken == null ? 0 : stoken.getProcessInstance().getId();    
    }

    /**
     * Gets the requestKey.
     *
     * @return the requestKey
     */
    public String getRequestKey() {
        return requestKey;
    }

    /**
     * Sets the new requestKey.
     *
     * @param requestKey
     *            The requestKey to set.
     */
    public void setRequestKey(String requestKey) {
        this.requestKey = requestKey;
    }

    /**
     * Gets the taskName.
     *
     * @return the taskName
     */
    public String getTaskName() {
        return taskName;
    }

    /**
     * Sets the new taskName.
     *
     * @param taskName
     *            The taskName to set.
     */
    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    /**
     * Gets the taskStatus.
     *
     * @return the taskStatus
     */
    public String getTaskStatus() {
        return taskStatus;
    }

    /**
     * Sets the new taskStatus.
     *
     * @param taskStatus
     *            The taskStatus to set.
     */
    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }
    
    /**
     * Gets the administrative status.
     *
     * @return the administrative status.
     */
    public String getWorkOrderAdminStatus() {
        return workOrderAdminStatus;
    }

    /**
     * Sets the new administrative status.
     *
     * @param adminStatus
     *            The administrative status to set.
     */
    public void setWorkOrderAdminStatus(String adminStatus) {
        this.workOrderAdminStatus = adminStatus;
    }

    /**
     * Gets the operational status.
     *
     * @return the operational status.
     */
    public String getWorkOrderOptStatus() {
        return workOrderOptStatus;
    }

    /**
     * Sets the new operational status.
     *
     * @param optStatus
     *            The operational status to set.
     */
    public void setWorkOrderOptStatus(String optStatus) {
        this.workOrderOptStatus = optStatus;
    }

    /**
     * Gets the taskEndTime.
     *
     * @return the taskEndTime
     */
    public String getTaskEndTime() {
        return taskEndTime;
    }

    /**
     * Sets the new taskEndTime.
     *
     * @param taskEndTime
     *            The taskEndTime to set.
     */
    public void setTaskEndTime(String taskEndTime) {
        this.taskEndTime = taskEndTime;
    }

    /**
     * Gets the taskStartTime.
     *
     * @return the taskStartTime
     */
    public String getTaskStartTime() {
        return taskStartTime;
    }

    /**
     * Sets the new taskStartTime.
     *
     * @param taskStartTime
     *            The taskStartTime to set.
     */
    public void setTaskStartTime(String taskStartTime) {
        this.taskStartTime = taskStartTime;
    }

    /**
     * @return Returns the image key of the current node.
     */
    public String getNodeImage() {
        return this.nodeImage;
    }

    /**
     * @return True if this WorkOrderTaskForm has a resource group icon, false otherwise.
     */
    public boolean hasResourceGroupIcon() {
        return this.resourceGroupIcon != null;
    }

    /**
     * @return Returns the icon path of the current resource group.
     */
    public String getResourceGroupIcon() {
        return this.resourceGroupIcon;
    }

    /**
     * @param start A Date representing the taskStartTime.
     */
    public void setStartDate(Date start) {
    	this.setTaskStartTime(CommonUtils.formatTime(start));
    }
    
    /**
     * @param end A Date representing the taskEndTime.
     */
    public void setEndDate(Date end) {
    	this.setTaskEndTime(CommonUtils.formatTime(end));
    }
    
    /**
     * @return Returns the nodeId of the current node.
     */
    public long getNodeId() {
        return this.nodeId;
    }

    /**
     * @param nodeId The node id sets the new nodeId of this WorkOrderTaskForm, if one exists, or 0.
     */
    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * @return Returns the subProcessId of the current node.
     */
    public long getSubProcessId() {
        return this.subProcessId;
    }

    /**
     * @param subProcessId The subProcess id sets the new subProcessId of this WorkOrderTaskForm, if one exists, or 0.
     */
    public void setSubProcessId(long subProcessId) {
        this.subProcessId = subProcessId;
    }

    /**
     * @return Returns the subProcessName of the current node.
     */
    public String getSubProcessName() {
        return this.subProcessName;
    }

    /**
     * @return Returns the isVisited of the current node.
     */
    public boolean getVisited() {
        return this.isVisited;
    }

    /**
     * @param isVisited sets the new isVisited of this WorkOrderTaskForm.
     */
    public void setVisited(boolean isVisited) {
        this.isVisited = isVisited;
    }

    /**
     * @return Returns the nodeOperationalStatus of the current node.
     */
    public String getNodeOperationalStatus() {
        return this.nodeOperationalStatus;
    }

    /**
     * @param nodeOperationalStatus The nodeOperationalStatus to set.
     */
    public void setNodeOperationalStatus(String nodeOperationalStatus) {
        this.nodeOperationalStatus = nodeOperationalStatus;
    }

    /**
     * Gets the WorkflowProcess.
     *
     * @return the WorkflowProcess
     */
    public WorkflowProcess getProcess() {
        return process;
    }

    /**
     * Sets the new WorkflowProcess.
     *
     * @param process The workflow process to set.
     */
    public void setProcess(WorkflowProcess process) {
        // Set the process.
        this.process = process;
        
        // Setup the default WorkOrder content.
        this.setWorkOrderOptStatus(process.getRootToken().getStatus().toString());
        // The process must not be null and must have a root token. Its current and requested
        // statuses fill the operational and administrative fields.
        this.setWorkOrderAdminStatus((process.getRootToken().getRequestedStatus().toString()));
        
        // Get the parameters.
    	this.setParameters(ProcessInfo.getVariablesToShowInUI(this.process));
    	
        // Set the start/end time.
        this.setTaskStartTime(CommonUtils.formatTime(process.getStart()));
        this.setTaskEndTime(CommonUtils.formatTime(process.getEnd()));
        // Get the priorities.
        this.setPriorityList(Arrays.asList(ProcessPriority.values()));

        // Set the selected priority.
        this.setPriority(process.getPriority().toString());
        // Sets the same fields as setProcessProperties, but reads them from the live process
        // rather than a search result.
        this.setTemplateName(process.getProcessDefinition().getFullName());
    }


    /**
     * @return The current process priority.
     */
    public String getPriority() {
        return this.priority;
    }

    /**
     * Set a new selected process priority.
     * @param selectedPriority The selected process priority.
     */
    public void setPriority(String selectedPriority) {
        this.priority = selectedPriority;
    }

    /**
     * Get the process priority list.
     * @return The ProcessPriority list.
     */
    public List<ProcessPriority> getPriorityList() {
        return this.priorityList;
    }

    /**
     * Set a new process priority list.
     * @param priorities The list of ProcessPriority objects.
     */
    public void setPriorityList(List<ProcessPriority> priorities) {
        this.priorityList = priorities;
    }
    
    /**
     * Get the process properties.
     * @return the parameters
     */
    public Map<?, ?> getParameters()
    {
        return parameters;
    }

    /**
     * Set process properties.
     * @param parameters the parameters to set
     */
    public void setParameters(Map<?, ?> parameters)
    {
        this.parameters = parameters;
    }
    
    /**
     * Gets the Average Durtion.
     *
     * @return the Average Duration
     */
    public String getAverage() 
    {
        return average;
    }

    /**
     * Sets the new Average Duration.
     *
     * @param newAverage
     *            The Average Duration to set.
     */
    public void setAverage(String newAverage) 
    {
        this.average = newAverage;
    }

    /**
     * @return The node represented by this WorkOrderTaskForm, or null if none was set.
     */
    public Node getNode() {
        return this.node;
    }

    /**
     * @param node The node represented by this WorkOrderTaskForm.
     */
    private void setNode(Node node) {
        // Set the node.
        this.node = node;
        // Set the id.
        this.nodeId = node.getId();
        // Set the name.
        this.taskName = node.getName();
        // Set the icon
        this.nodeImage = "image." + node.getClass().getSimpleName();
        // Set the timeout in case the value has already been set.
        this.duration = getTimeout();

        // setNode above reads the node's id, name and class, so the node must not be null. The
        // duration is computed only after this.node is assigned, because getTimeout reads that
        // field. subProcessName is filled only when the subprocess definition is a
        // WorkflowTemplate; otherwise it stays null.
        if (node instanceof ProcessState) {
            // Get the subprocess name.
            ProcessDefinition subProcessDefinition = ((ProcessState) node).getSubProcessDefinition();
            if (subProcessDefinition instanceof WorkflowTemplate) {
                this.subProcessName = ((WorkflowTemplate) subProcessDefinition).getFullName();
            }
        }
    }

    /**
     * Get the timeout value for this node.
     *
     *
     * @return The timeout value.
     */
    protected String getTimeout() {
        // Only an AbstractTaskNode (node-enter) or a SuperState (superstate-enter) is checked. Any
        // other node type, or an event without a CreateTimerAction, yields null.
        Event event = null;
        String duration = null;
        // If the node is an AbstractTaskNode, get the timeout value.
        if (node instanceof AbstractTaskNode) {
            // Get the node-enter event.
            event = node.getEvent(Event.EVENTTYPE_NODE_ENTER);
        }
        // Otherwise if the node is a SuperState, get the timeout value.
        else if (node instanceof SuperState) {
            // Get the superstate-enter event.
            event = node.getEvent(Event.EVENTTYPE_SUPERSTATE_ENTER);
        }
        // If an event was found, look for a CreateTimerAction.
        if (event != null && event.hasActions()) {
            // Look for a CreateTimerAction in the actions list.
            for (Object action : event.getActions()) {
                // If the action is not a CreateTimerAction, continue.
                if (!(action instanceof CreateTimerAction)) {
                    continue;
                }
                // Get the duration.
                duration =
                    parseDueDate((CreateTimerAction) action);
                // Only the first CreateTimerAction counts; later timers on the same event are
                // ignored.
                break;
            }
        }
        return duration;
    }

    /**
     * Parses the due date in the CreateTimerAction and returns its string representation.
     *
     * @param action The CreateTimerAction.
     *
     * @return The due date of the action.
     */
    protected String parseDueDate(CreateTimerAction action) {

        // The due date is returned unchanged as the action's text and is not converted to a time
        // value.
        String value = action.getDueDate();

        return value;
    }

    /**
     * @param token The token represented by this WorkOrderTaskForm.
     */
    private void setToken(Token token) {
        // Set the token.
        this.token = token;
        // Set the times.
        setTimestamps();
        // Set the status.
        setStatus();
        // Set the percent complete.
        setPercentComplete();
    }

    /**
     * @return The token represented by this WorkOrderTaskForm, or null if none was set.
     */
    public Token getToken() {
        return this.token;
    }
 
    /**
     * Sets the timestamps from the token.
     */
    private void setTimestamps() {
        // Set the timestamps.
        // If the node is the StartState, use the "process started" timestamp.
        if (node instanceof StartState) {
            // Only start and end nodes take times from the token. Every other node keeps "-NA-"
            // until a setter overrides it.
            taskStartTime =
                    CommonUtils.formatTime(token.getProcessInstance().getStart());
        }
        // If the node is the EndState, use the "process ended" timestamp.
        else if (node instanceof EndState) {
            // Make sure the process has actually ended.
            if (token.getProcessInstance().hasEnded()) {
                taskEndTime =
                        CommonUtils.formatTime(token.getProcessInstance().getEnd());
                // For an ended process, the EndState row shows the end time as both its start and
                // its end. An EndState in a process that is still running keeps "-NA-" for both.
                taskStartTime = taskEndTime;
            }
        }
    }

    /**
     * Sets the operational status from the token.
     */
    private void setStatus() {
        // If the node is the StartState, the process has started.
        if (node instanceof StartState) {
            // Once a token exists, the StartState is always reported as COMPLETED. Other node
            // types keep whatever status was set before.
            nodeOperationalStatus = ProcessStatus.COMPLETED.toString();
        }
        // If the node is the EndState, set the status based on the token status.
        else if (node instanceof EndState) {
            // Make sure the process has actually ended.
            if (token.getProcessInstance().hasEnded()) {
                // The token must be a CustomToken here, or the cast throws ClassCastException. At
                // the EndState of a running process, the status is left as it was.
                nodeOperationalStatus = ((CustomToken) token).getStatus().toString();
            }
        }
    }

    /**
     * Set the percent complete.
     */
    private void setPercentComplete() {
        // If the node is the StartState, the start step is complete (100% complete).
        if (node instanceof StartState) {
            // taskStatus holds a percent as text and is only ever "100" or "0" here; no
            // intermediate value is computed.
            taskStatus = HUNDRED_PERCENT;
        }
        // If the node is the EndState, the process has ended (100% complete).
        else if (node instanceof EndState) {
            // Make sure the process has actually ended.
            if (token.getProcessInstance().hasEnded()) {
                taskStatus =  HUNDRED_PERCENT;
            } else {
                taskStatus =  ZERO_PERCENT;    
            }
        }
        else {
            taskStatus = ZERO_PERCENT;
        }
    }

    /**
     * Get the form bean's resource group.
     *
     * @return The current resource group name.
     */
    public String getResourceGroupName() {
        return this.resourceGroupName;
    }

    /**
     * Set the form bean's resource group name
     * The resource group name to set.
     *
     * @param resourceGroupName - The name of the resource group to be set
     */
    protected void setResourceGroupName(String resourceGroupName) {
        // A null name leaves both the name and the icon unset and skips the registry lookup.
        if (resourceGroupName == null) {
            return;
        }
        this.resourceGroupName = resourceGroupName;

        // Get a reference to the ServiceRegistry.
        ServiceRegistry registry = ServiceRegistry.getDefault();

        // Get the PluginManagement instance from the ServiceRegistry.
        PluginManagement pluginManagement = registry.lookup(PluginManagement.class);

        // Get the ResourceGroupDescriptor for the supplied resource group name.
        ResourceGroupDescriptor resourceGroupDescriptor = pluginManagement.getResourceGroupDescriptor(resourceGroupName);

        // An unknown group keeps its name; only the icon stays null.
        if (resourceGroupDescriptor == null) {
            return;
        }
        // Get the image path for an embedded icon.
        String path = resourceGroupDescriptor.getImagePath();

        // A null or empty image path means no icon.
        if (path != null && path.length() > 0) {
            // Get an input stream from the classloader referenced by the resource group descriptor.
            InputStream is = resourceGroupDescriptor.getClassLoader().getResourceAsStream(path);
            // If an icon exists, set the path.
            if (is != null) {
                // The path is kept only when the descriptor's class loader can locate the
                // resource, so hasResourceGroupIcon is false when the image is missing.
                this.resourceGroupIcon = path;
                try {
                    is.close();
                } catch (IOException e) {
                    // The stream was opened only to test the resource; nothing to do.
                }
            }
        }
    }

    /**
     * Gets the Template name.
     *
     * @return the templateName
     */
    public String getTemplateName()
    { 
        return this.templateName; 
    }

    /**
     * Get the current task message logs key.
     *
     * @return The current task message logs key.
     */
    public String getCurrentTaskMessagesKey() {
        return currentTaskMessagesKey;
    }

    /**
     * Set the current task message logs key.
     *
     * @param messageLogsKey The message logs key for the current task.
     */
    public void setCurrentTaskMessagesKey(String messageLogsKey) {
        this.currentTaskMessagesKey = messageLogsKey;
    }

    /**
     * Overrides Object.toString() to return a string representing this object.
     *
     * @return A string representing this object.
     */
    @Override
    public String toString() {
        String str = getTaskName() + " | " + getResourceGroupName()
                + " | " + getTaskStartTime() + " | " + getTaskEndTime();
        return str;
    }

    /**
     * This form has no table. It returns null, and the setTable below does nothing.
     */
    public Table getTable() {
        return null;
    }

    protected void setTable(String tableId, File configFile) {
    }

    /**
     * Gets the history task message logs key.
     *
     * @return the historyTaskMessagesKey
     */
    public String getHistoryTaskMessagesKey() {
        return historyTaskMessagesKey;
    }

    /**
     * Sets the history task message logs key.
     *
     * @param key the key value to set.
     */
    public void setHistoryTaskMessagesKey(String key) {
        this.historyTaskMessagesKey = key;
    }

    /**
     * @return The numerical depth of the main thread trail.
     */
    public int getDepth() {
        return depth;
    }

    /**
     * @param depth The numerical depth of the main thread trail.
     */
    public void setDepth(int depth) {
        this.depth = depth;
    }

    /**
     * @return This branch's name or the branch's parent node's name.
     */
    public String getBranchName() {
        return branchName;
    }

    /**
     * @param branchName This branch's name or the branch's parent node's name.
     */
    public void setBranchName(String branchName) {
        this.branchName = branchName;
        // A non-empty branch name sets the depth to 1. A null or empty name leaves the depth
        // unchanged.
        if ((this.branchName != null) && !this.branchName.isEmpty()) {
            setDepth(1); // it will be 1 because it is one below the main thread
        }
    }

    /**
     * @param loopName The the parent node's name that is in a loop that contains this node.
     */
    public void addLoopName(String loopName) {
        // The set is created on first use. Because it is a set, a loop name added twice appears
        // once.
        if (this.loopNames == null) {
            this.loopNames = new HashSet<String>();
        }
        this.loopNames.add(loopName);
    }

    /**
     * @return String containing all loop names that has this node.
     */
    public String getAllLoopNames() {
        // Generate All Loop Names after they are added.
        allLoopNames = "";
        // Each name is put in front of the text built so far, so the result runs in reverse
        // iteration order: iterating A, B, C gives "C, B, A". HashSet order is unspecified, so the
        // listed order can differ between runs. The field is rebuilt on every call, which discards
        // any value passed to setAllLoopNames.
        String comma = "";

        // If the loop names set has elements,
        if (this.loopNames != null) {
            // Iterate through the set.
            for (String loopName : this.loopNames) {
                // Prepend the loop name and a comma.
                allLoopNames = loopName + comma + allLoopNames;
                // Reset the comma.
                comma = ", ";
            }
        }
        return allLoopNames;
    }

    /**
     * @param allLoopNames String containing all loop names that has this node.
     */
    public void setAllLoopNames(String allLoopNames) {
        this.allLoopNames = allLoopNames;
    }

    @Override
    public String getSortingOrder() {
        String sortingOrderValue = super.getSortingOrder();
        // A null or blank sorting order falls back to "DESCENDING". Any other value from the
        // superclass is returned unchanged.
        if ((sortingOrderValue == null) || (sortingOrderValue.trim().length() == 0)) {
            sortingOrderValue = "DESCENDING";
        }
        return sortingOrderValue;
    }

    public String getActionPath() {
        // A fixed request path in which the method parameter selects getWorkOrderTask.
        return "workOrderTask.do?method=getWorkOrderTask";
    }

    public Collection<UiVariable> getVariables() {
        // Variables come only from a cached process. Otherwise the result is an empty list that
        // cannot be modified.
        if (this.isProcessInCache) {
            return new ProcessVariableProvider(this.process).getVariables();
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * @return the text
     */
    public String getText() {
        return this.text;
    }

    /**
     * @param text the text to set
     */
    public void setText(String text) {
        this.text = text;
    }


    /**
     * @return the running
     */
    public String getRunning() {
        return this.running;
    }

    /**
     * @param running the running to set
     */
    public void setRunning(String running) {
        this.running = running;
    }
    
    /**
     * @return the idle
     */
    public String getIdle() {
        return this.idle;
    }

    /**
     * @param idle the idle to set
     */
    public void setIdle(String idle) {
        this.idle = idle;
    }

    public String getErrorType() {
        // Like the other error accessors, this returns null when the process is not cached or when
        // the root token has no error details.
        if (!this.isProcessInCache) {
            return null;
        }

        TokenError tokenError = this.process.getRootToken().getErrorDetails();
        return tokenError != null ? tokenError.getCategory().name() : null;
    }

    public String getErrorReason() {
        if (!this.isProcessInCache) {
            return null;
        }

        TokenError tokenError = this.process.getRootToken().getErrorDetails();
        return tokenError != null ? tokenError.getMessage() : null;
    }

    public String getErrorTime() {
        if (!this.isProcessInCache) {
            return null;
        }

        TokenError tokenError = this.process.getRootToken().getErrorDetails();
        return tokenError != null ? CommonUtils.formatTime(tokenError.getTime()) : null;
    }

    /**
     * Fills the same fields as setProcess from a search result, for a process that is not in the
     * cache. The process field is left unchanged, and the parameters become an empty map.
     */
    public void setProcessProperties(WFSearchResult wfSearchResult) {
        this.setWorkOrderOptStatus(wfSearchResult.getToken().getOperationalStatusStr());
        this.setWorkOrderAdminStatus(wfSearchResult.getToken().getAdministrativeStatusStr());

        this.setPriorityList(Arrays.asList(ProcessPriority.values()));
        this.setPriority(wfSearchResult.getPriorityStr());

        this.setTaskStartTime(CommonUtils.formatTime(wfSearchResult.getToken().getStartTime()));
        this.setTaskEndTime(CommonUtils.formatTime(wfSearchResult.getToken().getEndTime()));

        // Collections.EMPTY_MAP is immutable, so callers must not put parameters into it.
        this.setParameters(Collections.EMPTY_MAP);

        this.setTemplateName(wfSearchResult.getProcessDefinitionName());
    }

    /**
     * Only cached top-level processes can be paused. Pausing is allowed only when neither the
     * current nor the requested status is PAUSED and the current status is not ERROR.
     */
    public boolean getCanBePaused() {
        if (!this.isProcessInCache) {
            return false;
        } else if (hasParent()) {
            return false;
        }

        ProcessStatus operationalStatus = this.process.getRootToken().getStatus();
        ProcessStatus administrativeStatus = this.process.getRootToken().getRequestedStatus();
        return (operationalStatus != ProcessStatus.PAUSED)
            && (administrativeStatus != ProcessStatus.PAUSED)
            && (operationalStatus != ProcessStatus.ERROR);
    }

    /**
     * Resume checks only the current status. A pause that has been requested but not yet reached
     * does not allow resume.
     */
    public boolean getCanBeResumed() {
        if (!this.isProcessInCache) {
            return false;
        } else if (hasParent()) {
            return false;
        }

        ProcessStatus operationalStatus = this.process.getRootToken().getStatus();
        return operationalStatus == ProcessStatus.PAUSED;
    }

    public boolean getCanBeRetried() {
        if (!this.isProcessInCache) {
            return false;
        }

        // this is the case where the root process had an unhandeled error
        final ProcessStatus operationalStatus = this.process.getRootToken().getStatus();
        // A root token in ERROR is retriable only for a top-level process. A subprocess in ERROR
        // falls through to the branch check below.
        if ((operationalStatus == ProcessStatus.ERROR) && !hasParent()) {
            return true;
        }

        // this is the case where the root process is branched but one
        // of its sub branches had an error
        boolean error = false;
        // A non-root token in ERROR makes the process retriable only while the root status is
        // BRANCHED. The loop still visits every token after a match, and the result is the same.
        // Unlike the root case above, this path does not check for a parent process.
        for (CustomToken token : this.process.findAllTokens()) {
            error = error || (!token.isRoot()
                    && (token.getStatus() == ProcessStatus.ERROR)
                    && (operationalStatus == ProcessStatus.BRANCHED));
        }

        return error;
    }

    /**
     * Cancel is offered to cached top-level processes unless they are already cancelled, have
     * cancellation requested, or are completed.
     */
    public boolean getCanBeCancelled() {
        if (!this.isProcessInCache) {
            return false;
        } else if (hasParent()) {
            return false;
        }

        ProcessStatus operationalStatus = this.process.getRootToken().getStatus();
        ProcessStatus administrativeStatus = this.process.getRootToken().getRequestedStatus();
        return (operationalStatus != ProcessStatus.CANCELLED)
            && (administrativeStatus != ProcessStatus.CANCELLED)
            && (operationalStatus != ProcessStatus.COMPLETED);
    }

    /**
     * An uncached process can always be restarted. A cached one can be restarted only when it is
     * top-level and its root status is ERROR.
     */
    public boolean getCanBeRestarted() {
        if (!this.isProcessInCache) {
            return true;
        } else if (hasParent()) { // can only restart root level processes
            return false;
        }

        final ProcessStatus operationalStatus = this.process.getRootToken().getStatus();
        return (operationalStatus == ProcessStatus.ERROR);
    }

    /**
     * Delete has no parent check. An uncached process, or a cached one in ERROR at any level, can
     * be deleted.
     */
    public boolean getCanBeDeleted() {
        if (!this.isProcessInCache) {
            return true;
        }
        final ProcessStatus operationalStatus = this.process.getRootToken().getStatus();
        return (operationalStatus == ProcessStatus.ERROR);
    }

    /**
     * @return the isProcessInCache
     */
    public boolean isProcessInCache() {
        return this.isProcessInCache;
    }

    /**
     * @param isProcessInCache the isProcessInCache to set
     */
    public void setProcessInCache(boolean isProcessInCache) {
        this.isProcessInCache = isProcessInCache;
    }

    /**
     * Sets the Template name.
     *
     * @param tName
     *            The Template name to set.
     */
    public void setTemplateName(String tName) {
        this.templateName = tName;
    }

    /**
     * @return true is this process has a parent
     */
    private boolean hasParent() {
        // The process must not be null. Every caller checks isProcessInCache before calling this.
        return this.process.getSuperProcessToken() != null;
    }
}
