/*
 * Builds a display row for one node of a workflow process graph, and optionally for the token that
 * reached it and the process it belongs to. The constructors set the node first, then the resource
 * group, then the token. setNode derives the id, name, image key and timer due date from the node.
 * setToken derives the start and end times, operational status and percent complete from the
 * node's kind and from whether the token's process instance has ended. setProcess separately fills
 * the work-order statuses, the UI variables and the process-wide start and end times.
 */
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

public class WorkOrderTaskForm extends PaginationAndSortingForm {

	/**
	 * Percent-complete values stored in taskStatus by setPercentComplete.
	 */
	private static final String ZERO_PERCENT = "0";
	private static final String HUNDRED_PERCENT = "100";
	private static final long serialVersionUID = 1L;
	private String workOrderNo;
	private String workOrderOptStatus;
	private String workOrderAdminStatus;
	private String taskName;
	private String taskStatus;
	private String taskStartTime;
	private String taskEndTime;
	private String nodeImage;
	private String resourceGroupIcon;
	private String duration = null;
	private long nodeId;
	private boolean isVisited;
	private String nodeOperationalStatus;

	private WorkflowProcess process;
	private Map<?, ?> parameters;
	private Node node;
	private Token token;
	private String resourceGroupName;
	private long currentTaskMessagesKey = -1;
	private long historyTaskMessagesKey = -1;
	private int depth;
	private String branchName;
	private Set<String> loopNames;
	private String allLoopNames;

	public WorkOrderTaskForm() {
	}

	public WorkOrderTaskForm(Node node, String resourceGroupName) {
		setNode(node);
		setResourceGroupName(resourceGroupName);
	}

	/**
	 * Chaining to the two-argument constructor sets this.node before setToken runs, and the token
	 * helpers depend on it.
	 */
	public WorkOrderTaskForm(Node node, Token token, String resourceGroupName) {
		this(node, resourceGroupName);
		setToken(token);
	}

	/**
	 * gets the task timeout
	 * 
	 * @return the timeout
	 */
	public String getDuration() {
		return duration;
	}

	/**
	 * sets the task timeout
	 * 
	 * @param timeout
	 *          the timeout to set
	 */
	public void setDuration(String timeout) {
		this.duration = timeout;
	}

	/**
	 * @return the workOrderNo
	 */
	public String getWorkOrderNo() {
		return workOrderNo;
	}

	/**
	 * @param workOrderNo
	 *          the workOrderNo to set
	 */
	public void setWorkOrderNo(String workOrderNo) {
		this.workOrderNo = workOrderNo;
	}

	/**
	 * @return the taskName
	 */
	public String getTaskName() {
		return taskName;
	}

	/**
	 * @param taskName
	 *          the taskName to set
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
	 * @param taskStatus
	 *          the taskStatus to set
	 */
	public void setTaskStatus(String taskStatus) {
		this.taskStatus = taskStatus;
	}

	public String getWorkOrderAdminStatus() {
		return this.workOrderAdminStatus;
	}

	public void setWorkOrderAdminStatus(String workOrderAdminStatus) {
		this.workOrderAdminStatus = workOrderAdminStatus;
	}

	public String getWorkOrderOptStatus() {
		return this.workOrderOptStatus;
	}

	public void setWorkOrderOptStatus(String workOrderOptStatus) {
		this.workOrderOptStatus = workOrderOptStatus;
	}

	/**
	 * @return the taskEndTime
	 */
	public String getTaskEndTime() {
		return taskEndTime;
	}

	/**
	 * @param taskEndTime
	 *          the taskEndTime to set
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
	 * @param taskStartTime
	 *          the taskStartTime to set
	 */
	public void setTaskStartTime(String taskStartTime) {
		this.taskStartTime = taskStartTime;
	}

	public String getNodeImage() {
		return nodeImage;
	}

	public boolean hasResourceGroupIcon() {
		return resourceGroupIcon != null;
	}

	public String getResourceGroupIcon() {
		return resourceGroupIcon;
	}

	public void setStartDate(Date start) {
		setTaskStartTime(CommonUtils.formatTime(start));
	}

	public void setEndDate(Date end) {
		setTaskEndTime(CommonUtils.formatTime(end));
	}

	public long getNodeId() {
		return nodeId;
	}

	public void setNodeId(long nodeId) {
		this.nodeId = nodeId;
	}

	public boolean getVisited() {
		return isVisited;
	}

	public void setVisited(boolean isVisited) {
		this.isVisited = isVisited;
	}

	public String getNodeOperationalStatus() {
		return this.nodeOperationalStatus;
	}

	public void setNodeOperationalStatus(String status) {
		this.nodeOperationalStatus = status;
	}

	public WorkflowProcess getProcess() {
		return this.process;
	}

	public void setProcess(WorkflowProcess process) {
		this.process = process;
		// Requires a non-null process with a root token. The root token's current status feeds the
		// operational field and its requested status feeds the admin field. The start and end
		// times set here overwrite any times already derived from a token.
		setWorkOrderOptStatus(process.getRootToken().getStatus().toString());
		setWorkOrderAdminStatus(process.getRootToken().getRequestedStatus().toString());
		setParameters(ProcessInfo.getVariablesToShowInUI(process));
		setTaskStartTime(CommonUtils.formatTime(process.getStart()));
		setTaskEndTime(CommonUtils.formatTime(process.getEnd()));
	}

	public Map<?, ?> getParameters() {
		return this.parameters;
	}

	public void setParameters(Map<?, ?> parameters) {
		this.parameters = parameters;
	}

	public Node getNode() {
		return node;
	}

	/**
	 * The node must be non-null. The image key is built from the runtime class's simple name, so a
	 * node of class EndState gives "image.EndState". The node is stored first because getTimeout
	 * reads this.node.
	 */
	private void setNode(Node node) {
		this.node = node;
		nodeId = node.getId();
		taskName = node.getName();
		nodeImage = "image." + node.getClass().getSimpleName();
		duration = getTimeout();
	}

	/**
	 * determines the correct timeout value for the node referenced by this task
	 * for further processing.
	 * 
	 * @return a String representation of the due date of the first timer
	 *         action on the node's enter event, null if none
	 */
	protected String getTimeout() {
		Event event = null;

		// The AbstractTaskNode check comes first, so such a node is read through its "node-enter"
		// event. A SuperState uses "superstate-enter", and every other node type gets no event and
		// so a null timeout.
		if (this.node instanceof AbstractTaskNode) {
			event = this.node.getEvent("node-enter");
		} else {
			if (this.node instanceof SuperState) {
				event = this.node.getEvent("superstate-enter");
			}
		}

		if ((event != null) && event.hasActions()) {
			// Only the first CreateTimerAction is used; later timer actions on the same event are
			// ignored. If there are none, the result is null.
			for (Object action : event.getActions()) {
				if (action instanceof CreateTimerAction) {
					return parseDueDate(CreateTimerAction.class.cast(action));
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Gets the due date value from the create timer action.
	 * 
	 * @param action
	 * @return the due date of the action, as it is set
	 */
	protected String parseDueDate(CreateTimerAction action) {
		String value = action.getDueDate();
		return value;
	}

	/**
	 * The token is assigned before the helpers because all three read this.token and this.node.
	 */
	private void setToken(Token token) {
		this.token = token;
		setTimestamps();
		setStatus();
		setPercentComplete();
	}

	public Token getToken() {
		return this.token;
	}

	/**
	 * Only a start state, or an end state whose process has ended, gets timestamps here. Any other
	 * node keeps whatever times were already set.
	 */
	private void setTimestamps() {
		if (this.node instanceof StartState) {
			taskStartTime = CommonUtils.formatTime(token.getProcessInstance().getStart());
		} else {
			if (this.node instanceof EndState && token.getProcessInstance().hasEnded()) {
				taskEndTime = CommonUtils.formatTime(token.getProcessInstance().getEnd());
				// the end state has no start time of its own, so the end time is used
				taskStartTime = taskEndTime;
			}
		}
	}

	private void setStatus() {
		if (this.node instanceof StartState) {
			this.nodeOperationalStatus = ProcessStatus.COMPLETED.toString();
		} else {
			if (this.node instanceof EndState && token.getProcessInstance().hasEnded()) {
				// Here the token must be a CustomToken, or the cast throws ClassCastException. For
				// any other node the status is left unchanged.
				this.nodeOperationalStatus = ((CustomToken) token).getStatus().toString();
			}
		}
	}

	/**
	 * A start state always counts as 100 and an ended end state as 100. Everything else counts as
	 * 0, including an end state whose process is still running.
	 */
	private void setPercentComplete() {
		if (this.node instanceof StartState) {
			taskStatus = HUNDRED_PERCENT;
		} else {
			if (this.node instanceof EndState && token.getProcessInstance().hasEnded()) {
				taskStatus = HUNDRED_PERCENT;
			} else {
				taskStatus = ZERO_PERCENT;
			}
		}
	}

	public String getResourceGroupName() {
		return this.resourceGroupName;
	}

	protected void setResourceGroupName(String resourceGroupName) {
		// A null name leaves both the name and the icon untouched.
		if (resourceGroupName == null) {
			return;
		}

		this.resourceGroupName = resourceGroupName;
		ServiceRegistry registry = ServiceRegistry.getDefault();
		// The icon path is kept only if a descriptor exists, its image path is non-empty and that
		// path resolves through the descriptor's class loader. The stream is opened only to prove
		// the resource exists, and it is closed straight away.
		PluginManagement manager = (PluginManagement) registry.lookup(PluginManagement.class);
		ResourceGroupDescriptor rgd = manager.getResourceGroupDescriptor(resourceGroupName);
		if (rgd == null) {
			return;
		}

		String path = rgd.getImagePath();
		if (path != null && path.length() > 0) {
			InputStream is = rgd.getClassLoader().getResourceAsStream(path);
			if (is != null) {
				this.resourceGroupIcon = path;
				try {
					is.close();
				} catch (IOException e) {
					// The stream was opened only to test the resource; nothing to do.
				}
			}
		}
	}

	public String getTemplateName() {
		// With no process set, the template name is an empty string rather than null.
		if (this.process != null) {
			return process.getProcessDefinition().getFullName();
		}
		return "";
	}

	public long getCurrentTaskMessagesKey() {
		return this.currentTaskMessagesKey;
	}

	public void setCurrentTaskMessagesKey(long messageLogsKey) {
		this.currentTaskMessagesKey = messageLogsKey;
	}

	@Override
	public String toString() {
		// Missing parts are printed as "null" by string concatenation.
		String summary = getTaskName() + " | " + getResourceGroupName() + " | " + getTaskStartTime() + " | " + getTaskEndTime();
		return summary;
	}

	public Table getTable() {
		return null;
	}

	protected void setTable(String nonUsed, File nonUsed0) {
		// don't do anything here
	}

	public long getHistoryTaskMessagesKey() {
		return this.historyTaskMessagesKey;
	}

	public void setHistoryTaskMessagesKey(long jbpmNodeLongID) {
		this.historyTaskMessagesKey = jbpmNodeLongID;
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public String getBranchName() {
		return branchName;
	}

	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}

	public Set<String> getLoopNames() {
		return loopNames;
	}

	public void setLoopNames(Set<String> loopNames) {
		this.loopNames = loopNames;
	}

	public void addLoopName(String loopName) {
		if (loopNames == null) {
			loopNames = new HashSet<String>();
		}
		loopNames.add(loopName);
	}

	public String getAllLoopNames() {
		// The field is rebuilt on every call, so any value passed to setAllLoopNames is replaced.
		// Each name is prepended, so iterating "a" then "b" gives "a", then "b, a". HashSet
		// iteration order is unspecified, so the order of the joined names is too.
		allLoopNames = "";
		String comma = "";
		if (loopNames != null) {
			for (String loopName : loopNames) {
				allLoopNames = loopName + comma + allLoopNames;
				comma = ", ";
			}
		}
		return allLoopNames;
	}

	public void setAllLoopNames(String allLoopNames) {
		this.allLoopNames = allLoopNames;
	}

	@Override
	public String getSortingOrder() {
		String sortingOrderValue = super.getSortingOrder();
		// A null, empty or whitespace-only order from the superclass falls back to "DESCENDING".
		if (sortingOrderValue == null || sortingOrderValue.trim().length() == 0) {
			sortingOrderValue = "DESCENDING";
		}
		return sortingOrderValue;
	}

	public String getActionPath() {
		return "workOrderTask.do?method=getWorkOrderTask";
	}

	public Collection<UiVariable> getVariables() {
		// A new provider is built from the current process on each call, so the result follows
		// whatever setProcess last stored.
		return new ProcessVariableProvider(this.process).getVariables();
	}
}
