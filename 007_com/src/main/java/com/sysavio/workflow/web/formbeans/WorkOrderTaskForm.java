package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.core.AbstractTaskNode;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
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
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jbpm.graph.def.Event;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.SuperState;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.node.EndState;
import org.jbpm.graph.node.StartState;
import org.jbpm.scheduler.def.CreateTimerAction;

/**
 * Form Bean for WorkOrder Task operations
 */
public class WorkOrderTaskForm extends PaginationAndSortingForm {
    /**
     * taskStatus holds a percent-complete string, and only these two values are ever assigned to
     * it.
     */
    private static final String ZERO_PERCENT = "0";
    private static final String HUNDRED_PERCENT = "100";

    private static final long serialVersionUID = 1L;

    /** <b>Parameter Value</b>: The work order ID. */
    private String workOrderNo;

    /** <b>Parameter Value</b>: The request key (work order ID). */
    private String requestKey;

    /** <b>Parameter Value</b>: The work order operational status. */
    private String workOrderOptStatus;

    /** <b>Parameter Value</b>: The work order admin status. */
    private String workOrderAdminStatus;

    /** <b>Parameter Value</b>: The task or node name. */
    private String taskName;

    /** <b>Parameter Value</b>: The task status.     */
    private String taskStatus;

    /** <b>Parameter Value</b>: The task creation time (the jPBM node start time). */
    private String taskStartTime;

    /** <b>Parameter Value</b>: The task completion time (the jPBM node end time). */
    private String taskEndTime;

    /** The image key derived from the node type. */
    private String nodeImage;

    /** The path of the resource group icon, if it could be found. */
    private String resourceGroupIcon;

    /**
     * Stays null unless setNode finds a timer action on the node's enter event.
     */
    private String duration = null;

	/** The jBPM node id */
    private long nodeId;

    /** The jBPM sub-process id if this task is a super node */
    private long subProcessId;

    /** If the jBPM visited flag is set for this node. */
    private boolean isVisited;

    /** <b>Parameter Value</b>: The operational status of the node, if it has ended. */
    private String nodeOperationalStatus;

    /** <b>Parameter Value</b>: The task form parameters */
    private Map<?, ?> parameters;

    /** <b>Parameter Value</b>: The hidden field of the current process.*/
    private WorkflowProcess process;

    /** <b>Parameter Value</b>: The hidden field of the current node.*/
    private Node node;

    /** <b>Parameter Value</b>: The current token.*/
    private Token token;

    /** The name of the resource group attached to the node. */
    private String resourceGroupName;

    /**
     * The pkey of the current messages for display in the log dialog. Must be
     * initialized to -1 so we can tell when it's actually written to.
     */
	private long currentTaskMessagesKey = -1;

	/**
	 * The pkey of the saved messages for display in the log dialog for the
	 * Work Order History. Initialized to -1 until it is written to.
	 */
    private long historyTaskMessagesKey = -1;

    /** The depth of this node in the jBPM graph. Start = 0. */
    private int depth;

    /**
     * The name of the branch that this node belongs to. (empty if not part
     * of a branch.)
     */
    private String branchName = "";

    /**
     * Created lazily by addLoopName, so it is null until the first loop name is added. Being a
     * HashSet, it collapses duplicate names and does not keep their order.
     */
    private Set<String> loopNames;

    /**
     * Rebuilt by every getAllLoopNames call, which overwrites any value given to setAllLoopNames.
     */
    private String allLoopNames;

    /**
     * Constructor
     */
    public WorkOrderTaskForm() {
        // DO NOTHING
    }

    /**
     * Creates a task form for the given node and resource group.
     * @param node The node associated with the task form
     * @param resourceGroupName the name of the resource group
     */
    public WorkOrderTaskForm(final Node node, final String resourceGroupName) {
        // The node must not be null, and it must be set first, because setNode reads it to fill
        // the ID, name, image and duration.
        setNode(node);
        setResourceGroupName(resourceGroupName);
    }

    /**
     * Creates a task form for the given node, token and resource group.
     * @param node The node associated with the task form
     * @param token The current token
     * @param resourceGroupName the name of the resource group
     */
    public WorkOrderTaskForm(final Node node, final Token token, final String resourceGroupName) {
        this(node, resourceGroupName);
        // The token is applied after the node because the timestamps, status and percent below all
        // depend on the node type.
        setToken(token);
    }

    /**
     * Gets the duration of this node, taken from the due date of the timer
     * action on its enter event.
     * @return the duration Duration Duration of the task
     */
    public String getDuration() {
        return duration;
    }

    /**
     * Sets the duration. Set in
     * {@link #setNode(org.jbpm.graph.def.Node)}.
     * @param duration Duration of the task
     */
    public void setDuration(final String duration) {
        this.duration = duration;
    }

    /**
     * Gets the parent work order ID number.
     * @return the workOrderNo
     */
    public String getWorkOrderNo() {
        return workOrderNo;
    }

    /**
     * Sets the parent work order ID number.
     * @param workOrderNo WorkOrder ID
     */
    public void setWorkOrderNo(final String workOrderNo) {
        this.workOrderNo = workOrderNo;
    }

    /**
     * Gets the request key (request key is WO ID).
     * @return the requestKey Request Key
     */
    public String getRequestKey() {
        return requestKey;
    }

    /**
     * Sets the request key (request key is WO ID).
     * @param requestKey Request Key
     */
    public void setRequestKey(final String requestKey) {
        this.requestKey = requestKey;
    }

    /**
     * Gets the task name.
     * @return the taskName
     */
    public String getTaskName() {
        return taskName;
    }

    /**
     * Sets the taskName.
     * @param taskName Task Name
     */
    public void setTaskName(final String taskName) {
        this.taskName = taskName;
    }

    /**
     * Get the taskStatus.
     * @return the status
     */
    public String getTaskStatus() {
        return taskStatus;
    }

    /**
     * Sets the taskStatus.
     * @param taskStatus Task Status
     */
    public void setTaskStatus(final String taskStatus) {
        this.taskStatus = taskStatus;
    }

    /**
     * Get the work order administrative status.
     * @return the workOrderAdminStatus Work Order Admin Status
     */
    public String getWorkOrderAdminStatus() {
        return workOrderAdminStatus;
    }

    /**
     * Set the work order administrative status.
     * @param workOrderAdminStatus Work Order Admin Status
     */
    public void setWorkOrderAdminStatus(final String workOrderAdminStatus) {
        this.workOrderAdminStatus = workOrderAdminStatus;
    }

    /**
     * Get the work order status.
     * @return the workOrderOptStatus Work Order Operational Status
     */
    public String getWorkOrderOptStatus() {
        return workOrderOptStatus;
    }

    /**
     * Set the work order status.
     * @param workOrderOptStatus Work Order Operational Status
     */
    public void setWorkOrderOptStatus(final String workOrderOptStatus) {
        this.workOrderOptStatus = workOrderOptStatus;
    }

    /**
     * Gets the task end time.
     * @return the taskEndTime Task End Time
     */
    public String getTaskEndTime() {
        return taskEndTime;
    }

    /**
     * Sets the task end time.
     * @param taskEndTime Task End Time
     */
    public void setTaskEndTime(final String taskEndTime) {
        this.taskEndTime = taskEndTime;
    }

    /**
     * Gets the task start time
     * @return the taskStartTime Task Start Time
     */
    public String getTaskStartTime() {
        return taskStartTime;
    }

    /**
     * Sets the task start time
     * @param taskStartTime Task Start Time
     */
    public void setTaskStartTime(final String taskStartTime) {
        this.taskStartTime = taskStartTime;
    }

    /**
     * Gets the node image.
     * @return the nodeImage Node Image
     */
    public String getNodeImage() {
        return nodeImage;
    }

    /**
     * True only when the resource group's image path resolved through its plugin class loader in
     * setResourceGroupName.
     */
    public boolean hasResourceGroupIcon() {
        return resourceGroupIcon != null;
    }
    public String getResourceGroupIcon() {
        return resourceGroupIcon;
    }

    /**
     * Set the start date from a Date object.
     * @param start the start date
     */
    public void setStartDate(Date start) {
        setTaskStartTime(CommonUtils.formatTime(start));
    }

    /**
     * Set the end date from a Date object.
     * @param end the end date
     */
    public void setEndDate(Date end) {
        setTaskEndTime(CommonUtils.formatTime(end));
    }

    /**
     * Gets the jBPM node id.
     * @return the nodeId
     */
    public long getNodeId() {
        return nodeId;
    }

    /**
     * Sets the jBPM node id.
     * @param nodeId ID of the jBPM node they relates to
     */
    public void setNodeId(final long nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * Gets the jBPM sub-process id if this task is a super node.
     * @return the subProcessId Sub-Process ID
     */
    public long getSubProcessId() {
        return subProcessId;
    }

    /**
     * Sets the jBPM sub-process id if this task is a super node.
     * @param subProcessId Sub-Process ID
     */
    public void setSubProcessId(final long subProcessId) {
        this.subProcessId = subProcessId;
    }

    /**
     * Gets the visited flag.
     * @return the isVisited
     */
    public boolean getVisited() {
        return isVisited;
    }

    /**
     * Sets the visited flag.
     * @param isVisited visited flag
     */
    public void setVisited(final boolean isVisited) {
        this.isVisited = isVisited;
    }

    /**
     * Gets the operational status of the node, if it has ended.
     * @return the nodeOperationalStatus
     */
    public String getNodeOperationalStatus() {
        return nodeOperationalStatus;
    }

    /**
     * Sets the operational status of the node, if it has ended.
     * @param nodeOperationalStatus operational status of the node
     */
    public void setNodeOperationalStatus(String nodeOperationalStatus) {
        this.nodeOperationalStatus = nodeOperationalStatus;
    }
    
    public WorkflowProcess getProcess() {
        return process;
    }

    public void setProcess(WorkflowProcess process) {
        this.process = process;
        // The process must not be null. These lines overwrite the task start and end times set
        // from the token, so the call order decides which times are shown.
        setWorkOrderOptStatus(process.getRootToken().getStatus().toString());
        setWorkOrderAdminStatus(process.getRootToken().getRequestedStatus().toString());
        setParameters(ProcessInfo.getVariablesToShowInUI(process));
        setTaskStartTime(CommonUtils.formatTime(process.getStart()));
        setTaskEndTime(CommonUtils.formatTime(process.getEnd()));
    }

    /**
     * <b>Parameter Value</b>: The task form parameters.
     * @return The task form parameters
     */
    public Map<?, ?> getParameters() {
        return parameters;
    }

    /**
     * <b>Parameter Value</b>: The task form parameters.
     * @param map The task form parameters
     */
    public void setParameters(final Map<?, ?> map) {
        this.parameters = map;
    }

    /**
     * <b>Parameter Value</b>: The hidden field of the current node.
     * @return The node associated with the task form
     */
    public Node getNode() {
        return node;
    }

    /**
     * @param node The node associated with the taskform
     */
    private void setNode(final Node node) {
        this.node = node;
        nodeId = node.getId();
        taskName = node.getName();
        // The image key is built from the runtime class name: a node of class StartState gives
        // "image.StartState".
        nodeImage = "image." + node.getClass().getSimpleName();
        // getTimeout reads the node field, so it must run after that field is assigned above.
        duration = getTimeout();
    }

    /**
     * Looks up the due date of the first timer action on the node's enter
     * event (or super state enter event).
     * @return A String containing the duration for this node, or null
     */
    protected String getTimeout() {
        Event event = null;
        // Only task nodes and super states can have a duration, and each is read from its own kind
        // of enter event. All other node types return null.
        if (node instanceof AbstractTaskNode) {
            event = node.getEvent(Event.EVENTTYPE_NODE_ENTER);
        } else if (node instanceof SuperState) {
            event = node.getEvent(Event.EVENTTYPE_SUPERSTATE_ENTER);
        }
        if (event != null && event.hasActions()) {
            // The first timer action found wins, and any later timers on the same event are
            // ignored.
            for (final Object action : event.getActions()) {
                if (action instanceof CreateTimerAction) {
                    return parseDueDate((CreateTimerAction) action);
                }
            }
        }
        return null;
    }

    protected String parseDueDate(final CreateTimerAction action) {
        // The due date text is returned as stored, without conversion.
        final String value = action.getDueDate();
        return value;
    }

    /** 
     * <b>Parameter Value</b>: The hidden field of the current token.
     * @param token The current token.
     */
    private void setToken(final Token token) {
        this.token = token;
        // The token must not be null. Even for a start node, setTimestamps reads the process
        // instance through it.
        setTimestamps();
        setStatus();
        setPercentComplete(); 
    }

    public Token getToken() {
        return token;
    }

    private void setTimestamps() {
        // A start node takes the process start time. An end node of an ended process takes the
        // process end time as both its start and end. All other nodes keep whatever times were
        // already set.
        if (node instanceof StartState) {
            taskStartTime = CommonUtils.formatTime(token
                .getProcessInstance().getStart());
        } else if (node instanceof EndState
            && token.getProcessInstance().hasEnded()) {
            taskEndTime = CommonUtils.formatTime(token
                .getProcessInstance().getEnd());
            taskStartTime = taskEndTime;
        }
    }

    private void setStatus() {
        if (node instanceof StartState) {
            nodeOperationalStatus = ProcessStatus.COMPLETED.toString();
        } else if (node instanceof EndState
                && token.getProcessInstance().hasEnded()) {
            // The token must be a CustomToken whenever the node is the end state of an ended
            // process, or this cast fails.
            nodeOperationalStatus = ((CustomToken)token).getStatus().toString();
        }
    }

    private void setPercentComplete() {
        if (node instanceof StartState) { // Start nodes are always 100% complete
            taskStatus = HUNDRED_PERCENT;
        } else if (node instanceof EndState
                && token.getProcessInstance().hasEnded()) {
            taskStatus = HUNDRED_PERCENT;
        } else {
            // Every other node reports 0, including nodes still running, so no value between 0 and
            // 100 is ever produced.
            taskStatus = ZERO_PERCENT;
        }
    }

    /**
     * @return Get the name of the resource group attached to the node.
     */
    public String getResourceGroupName() {
        return resourceGroupName;
    }

    /**
     * Set the name of the resource group attached to the node.
     * @param name the name of the resource group
     */
    protected void setResourceGroupName(final String name) {
        // A null name leaves any earlier name and icon in place.
        if (name == null) {
            return;
        }
        resourceGroupName = name;
        ResourceGroupDescriptor descriptor = null;
        ServiceRegistry registry = ServiceRegistry.getDefault();
        // Requires a PluginManagement service to be registered in the default registry.
        PluginManagement pluginManager =
            (PluginManagement) registry.lookup(PluginManagement.class);
        descriptor = pluginManager.getResourceGroupDescriptor(name);
        // An unknown resource group keeps its name but gets no icon.
        if (descriptor == null) {
            return;
        }
        String path = descriptor.getImagePath();
        if (path != null && path.length() > 0) {
            // The path is kept only if the resource actually resolves through the descriptor's
            // class loader. An empty path never becomes an icon.
            InputStream is = descriptor.getClassLoader().
                getResourceAsStream(path);
            if (is != null) {
                resourceGroupIcon = path;
                try {
                    is.close();
                } catch (IOException e) {
                    // The stream was opened only to test the resource; nothing to do.
                }
            }
        }
    }

    /**
     * @return A String representation of the Work Order Template name
     */
    public String getTemplateName() {
        // Without a process the template name is an empty string, not null.
        if (process != null) {
            return process.getProcessDefinition().getFullName();
        } else {
            return "";
        }
    }

    /**
     * @return The primary key of the current messages for display in the log dialog.
     */
    public long getCurrentTaskMessagesKey() {
        return currentTaskMessagesKey;
    }

    /**
     * @param messageLogsKey The primary key of the current messages for display in the log dialog.
     */
    public void setCurrentTaskMessagesKey(final long messageLogsKey) {
        currentTaskMessagesKey = messageLogsKey;
    }

    /**
     * @return A String representation of the task name, resource group, and start and end times
     */
    @Override
    public String toString() {
        String str = getTaskName() + " | " + getResourceGroupName() + " | "
                + getTaskStartTime() + " | " + getTaskEndTime();

        return str;
    }

    /**
     * This form has no table: getTable always returns null, and setTable ignores its arguments.
     */
    @Override
    public Table getTable() {
        return null;
    }

    @Override
    protected void setTable(final String configFileName, final File folder) {
    }

    /**
     * @return The primary key of the saved messages for display in the log dialog for the Work Order History.
     */
    public long getHistoryTaskMessagesKey() {
        return historyTaskMessagesKey;
    }

    /**
     * @param jbpmNodeLongID The primary key of the saved messages for display in the log dialog for the Work Order History.
     */
    public void setHistoryTaskMessagesKey(final long jbpmNodeLongID) {
        historyTaskMessagesKey = jbpmNodeLongID;
    }

    /**
     * @return The depth of this node in the jBPM graph. Start = 0.
     */
    public int getDepth() {
        return depth;
    }

    /**
     * @param depth The depth of this node in the jBPM graph. Start = 0.
     */
    public void setDepth(final int depth) {
        this.depth = depth;
    }

    /**
     * @return The name of the branch that this node belongs to. (empty if not part of a branch.)
     */
    public String getBranchName() {
        return branchName;
    }

    /**
     * @param branchName The name of the branch that this node belongs to. (empty if not part of a branch.)
     */
    public void setBranchName(final String branchName) {
        this.branchName = branchName;
        // A non-empty branch name forces the depth to 1, while null or empty leaves the depth
        // unchanged. A later setDepth call overrides this.
        if (this.branchName != null && !this.branchName.isEmpty()) {
            setDepth(1);
        }
    }

    /**
     * @param loopName The name of the loop entered by this node.
     */
    public void addLoopName(final String loopName) {
        if (loopNames == null) {
            loopNames = new HashSet<String>();
        }
        loopNames.add(loopName);
    }

    /**
     * @return A list of the loop names that this node belongs to.
     */
    public String getAllLoopNames() {
        // The list is recomputed on each call and is an empty string when no loop names were
        // added.
        allLoopNames = "";
        String comma = "";
        if (loopNames != null) {
            for (String loopName : loopNames) {
                // Each name is prepended, so the output reverses the iteration order: iterating
                // "a" then "b" gives "b, a".
                allLoopNames = loopName + comma + allLoopNames;
                comma = ", ";
            }
        }
        return allLoopNames;
    }

    /**
     * @param allLoopNames
     *            The concatenated loop names that this node is in. Used for
     *            displaying.
     */
    public void setAllLoopNames(String allLoopNames) {
        this.allLoopNames = allLoopNames;
    }

    @Override
    public String getSortingOrder() {
        String sortingOrderValue = super.getSortingOrder();
        // A null or blank sorting order falls back to DESCENDING.
        if (sortingOrderValue == null || sortingOrderValue.trim().length() == 0) {
            sortingOrderValue = "DESCENDING";
        }
        return sortingOrderValue;
    }

    @Override
    public String getActionPath() {
        return "workOrderTask.do?method=getWorkOrderTask";
    }
    
	/**
	 * Build a list of work order task UI variables.
	 * @return Collection<UiVariable> The collection of all the UI variables
	 */
	public Collection<UiVariable> getVariables() {
		return new ProcessVariableProvider(process).getVariables();
	}
  
}
