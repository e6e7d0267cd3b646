/*
 * Describes one node of a work order's graph for the task views. The node constructor takes the
 * id, name, image key, timer due date and sub-process name from the node, looks up the resource
 * group icon through the plugin registry, and starts the node at 0 running and 100 idle. The token
 * constructor then derives timestamps, operational status and percent complete from the token, but
 * does so only for start and end states. setProcess copies the root token statuses, the variables
 * to show in the UI and the process times. Loop names collect in a set and are rendered as
 * comma-separated text.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.core.AbstractTaskNode;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.Datatype;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.TaskVariable;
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
import com.sysavio.workflow.web.util.TaskFormParameter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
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

public class WorkOrderTaskForm extends PaginationAndSortingForm {
	/**
	 * Percentages are kept as strings and used for taskStatus, running and idle.
	 */
	private static final String ZERO_PERCENT = "0"; //$NON-NLS-1$
	private static final String HUNDRED_PERCENT = "100"; //$NON-NLS-1$

	private static final long serialVersionUID = 1L;

	private String workOrderNo;		// Job root ID
    private String requestKey;
    private String workOrderOptStatus;	// The root token node status
    private String workOrderAdminStatus;	// The root token node requested status
	private String taskName;
	private String taskStatus;
	/**
	 * "-NA-" stays until setTimestamps, setStartDate, setEndDate or setProcess replaces it.
	 */
	private String taskStartTime="-NA-"; //$NON-NLS-1$
	private String taskEndTime="-NA-"; //$NON-NLS-1$

    private String nodeImage;  // Icon of the node
    private String resourceGroupIcon; // Icon of the resource group, can be null.

    private String duration = null;

	private long nodeId;  // Node ID
	private long subProcessId; // ProcessState child PID
	private String subProcessName; // ProcessState child work order name
	private boolean isVisited; // Is Node visited or not
	private String nodeOperationalStatus; // Node status for root StartState and EndState

    private WorkflowProcess process;
	private Map <?,?> parameters;

	private Node node;  // The node represented by this form

	private Token token;
	private String resourceGroupName;
    /**
     * Both keys default to "-1", the same value as WorkOrderTaskDetailsForm.NONE.
     */
    private String currentTaskMessagesKey = "-1"; //$NON-NLS-1$
    private String historyTaskMessagesKey = "-1"; //$NON-NLS-1$
    private int depth; // 0 - parallel exec, 1 - sequential execution
    private String branchName = ""; // non-null it is a branch of workorder //$NON-NLS-1$
    private Set<String> loopNames; // names of loops this node is withing
    private String allLoopNames; // comma delimited name of loops node iterating
    private String average;
    private String running;
    private String idle;

    // Priority
    private String priority = ""; //$NON-NLS-1$
    private List<ProcessPriority> priorityList = null;

    private String text;

    /**
     * Leaves node, token and priorityList null and running and idle unset.
     */
    public WorkOrderTaskForm() {

    }

	public WorkOrderTaskForm(Node node, String resourceGroupName) {
		// setNode reads node.getId, so a null node throws NullPointerException.
		this.setNode( node );
		this.setResourceGroupName( resourceGroupName );
		this.priorityList = new ArrayList<ProcessPriority>();
		this.setRunning( ZERO_PERCENT );
		this.setIdle( HUNDRED_PERCENT );
	}

	public WorkOrderTaskForm(Node node, Token token, String resourceGroupName) {
		// Chaining first makes sure the node is set before setToken, because the token steps
		// branch on the node type.
		this( node, resourceGroupName );
		this.setToken( token );
	}

	public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

	public String getWorkOrderNo() {
		return this.workOrderNo;
	}

	public void setWorkOrderNo(String jobNo) {
		this.workOrderNo = jobNo;
	}

  public long getParentPID() {
		// Returns 0 when no super-process token exists; a null process throws
		// NullPointerException.
		Token token = this.process.getSuperProcessToken();
		return token == null ? 0l : token.getProcessInstance().getId();
	}

    public String getRequestKey() {
        return this.requestKey;
    }

    public void setRequestKey(String requestKey) {
        this.requestKey = requestKey;
    }

	public String getTaskName() {
		return this.taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getTaskStatus() {
		return this.taskStatus;
	}

	public void setTaskStatus(String status) {
		this.taskStatus = status;
	}

	public String getWorkOrderAdminStatus() {
		return this.workOrderAdminStatus;
	}

	public void setWorkOrderAdminStatus(String requestedStatus) {
		this.workOrderAdminStatus = requestedStatus;
	}

	public String getWorkOrderOptStatus() {
		return this.workOrderOptStatus;
	}

	public void setWorkOrderOptStatus(String status) {
		this.workOrderOptStatus = status;
	}

	public String getTaskEndTime() {
		return this.taskEndTime;
	}

	public void setTaskEndTime(String taskEndTime) {
		this.taskEndTime = taskEndTime;
	}

	public String getTaskStartTime() {
		return this.taskStartTime;
	}

	public void setTaskStartTime(String taskStartTime) {
		this.taskStartTime = taskStartTime;
	}

	public String getNodeImage() {
		return this.nodeImage;
	}

    public boolean hasResourceGroupIcon(){
    	// True only when setResourceGroupName found the image resource.
    	return this.resourceGroupIcon != null;
    }

	public String getResourceGroupIcon() {
		return this.resourceGroupIcon;
	}

	public void setStartDate (Date start) {
		this.setTaskStartTime (CommonUtils.formatTime (start));
	}

	public void setEndDate (Date end) {
		this.setTaskEndTime (CommonUtils.formatTime (end));
	}

    public long getNodeId() {
        return this.nodeId;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    public long getSubProcessId() {
        return this.subProcessId;
    }

    public void setSubProcessId(long subProcessId) {
        this.subProcessId = subProcessId;
    }

    public String getSubProcessName() {
        return this.subProcessName;
    }

    public boolean getVisited() {
        return this.isVisited;
    }

    public void setVisited(boolean isVisited) {
        this.isVisited = isVisited;
    }

    public String getNodeOperationalStatus() {
        return this.nodeOperationalStatus;
    }

    public void setNodeOperationalStatus(String nodeOperationalStatus) {
        this.nodeOperationalStatus = nodeOperationalStatus;
    }

    public WorkflowProcess getProcess() {
        return this.process;
    }

    public void setProcess(WorkflowProcess process) {
      this.process = process;
    	// Overwrites the start and end times with the process times, so calling setProcess after
    	// the token constructor replaces the times that setTimestamps set for start and end nodes.
    	this.setWorkOrderOptStatus(process.getRootToken().getStatus().toString());
    	this.setWorkOrderAdminStatus(process.getRootToken().getRequestedStatus().toString());
    	this.setParameters (ProcessInfo.getVariablesToShowInUI(process));
    	this.setTaskStartTime (CommonUtils.formatTime (process.getStart ()));
    	this.setTaskEndTime (CommonUtils.formatTime (process.getEnd ()));
    }

    public String getPriority() {
       return this.priority;
    }

    public void setPriority (String priority) {
        this.priority = priority;
    }

    public List<ProcessPriority> getPriorityList () {
        return this.priorityList;
    }

    public void setPriorityList (List<ProcessPriority> priorityList) {
        this.priorityList = priorityList;
    }

    public Map<?, ?> getParameters() {
    	return this.parameters;
	}

	public void setParameters (Map <?,?> parameters) {
		this.parameters = parameters;
	}

	/**
	 * Keeps only context variables declared as start-task variables, adding one entry per matching
	 * declaration, and sorts them by label with case ignored.
	 */
	public Collection <TaskFormParameter> getPublicParameters () {
        List<TaskFormParameter> parameters = new ArrayList<TaskFormParameter>();
        Map<String, Object> variables = this.process.getContextInstance().getVariables();
        if( variables == null ) return parameters;
        for( String name : variables.keySet() ) {
        	for( TaskVariable v : this.process.getProcessDefinition().getStartTaskVariables() ) {
        		if( v.getVariableName().equals( name ) ) {
        			parameters.add( new TaskFormParameter( v, variables.get( name ) ) );
        		}
        	}
        }

        Collections.sort( parameters, new Comparator <TaskFormParameter>() {
			@Override
			public int compare(TaskFormParameter o1, TaskFormParameter o2) {
				return o1.getLabel().compareToIgnoreCase( o2.getLabel() );
			}
        } );

        return parameters;
    }

	/**
	 * Returns the context variables that no start-task variable declares, each wrapped in a STRING
	 * TaskVariable named after it, sorted by label with case ignored.
	 */
	public Collection <TaskFormParameter> getInternalParameters() {
        List<TaskFormParameter> parameters = new ArrayList<TaskFormParameter>();
        Map<String, Object> variables = this.process.getContextInstance().getVariables();
        if( variables == null ) return parameters;
        for( String name : variables.keySet() ) {
        	boolean dynamic = true;
        	for( TaskVariable v : this.process.getProcessDefinition().getStartTaskVariables() ) {
        		if( v.getVariableName().equals( name ) ) {
        			dynamic = false;
        			break;
        		}
        	}
        	if( dynamic ) {
        		TaskVariable variable = new TaskVariable( name, "read", name, Datatype.STRING ); //$NON-NLS-1$
        		parameters.add( new TaskFormParameter( variable, variables.get( name ) ) );
        	}
        }

        Collections.sort( parameters, new Comparator <TaskFormParameter>() {
			@Override
			public int compare(TaskFormParameter o1, TaskFormParameter o2) {
				return o1.getLabel().compareToIgnoreCase( o2.getLabel() );
			}
        } );

        return parameters;
	}

	public String getAverage() {
		return this.average;
	}

	public void setAverage (String average) {
		this.average = average;
	}

	public Node getNode() {
		return this.node;
	}

	private void setNode(Node node) {
		// The node must be assigned before getTimeout runs, because getTimeout reads this.node.
		this.node = node;
		this.nodeId = node.getId();
		this.taskName = node.getName();
        // The image key is "image." plus the node class's simple name, so an EndState node gives
        // "image.EndState".
        this.nodeImage = "image." + node.getClass().getSimpleName();  //$NON-NLS-1$
		this.duration = this.getTimeout();

		// subProcessName is set only when the sub-process definition is a WorkflowTemplate;
		// otherwise it stays null.
		if( node instanceof ProcessState ) {
			ProcessDefinition definition = ProcessState.class.cast( node ).getSubProcessDefinition();
			if( definition instanceof WorkflowTemplate ) {
				this.subProcessName = WorkflowTemplate.class.cast( definition ).getFullName();
			}
		}

	}

	protected String getTimeout() {
		String timeout = null;
		Event event = null;
		// Task nodes use the node-enter event and super states use the superstate-enter event; any
		// other node type has no event, so the result is null.
		if( this.node instanceof AbstractTaskNode ) {
			event = this.node.getEvent( Event.EVENTTYPE_NODE_ENTER );
		} else if( this.node instanceof SuperState ) {
			event = this.node.getEvent( Event.EVENTTYPE_SUPERSTATE_ENTER );
		}

		if( event != null && event.hasActions() ) {
			// The first CreateTimerAction wins and the loop stops; if no such action exists, the
			// timeout stays null.
			for( Object action : event.getActions() ) {
				if(  action instanceof CreateTimerAction ) {
					timeout = this.parseDueDate( CreateTimerAction.class.cast( action ) );
					break;
				}
			}
		}

		return timeout;
	}

	protected String parseDueDate (CreateTimerAction action) {
		// Returns the timer's due-date text unchanged.
		String value = action.getDueDate();
		return value;
	}

	private void setToken (Token token) {
		// The token is stored first because all three steps below read it.
		this.token = token;
		this.setTimestamps();
		this.setStatus();
		this.setPercentComplete();
	}

	public Token getToken () {
		return this.token;
	}

	private void setTimestamps () {
		// Only start and end nodes get times from the token; every other node keeps its current
		// values.
		if( this.node instanceof StartState ) {
			this.taskStartTime = CommonUtils.formatTime( this.token.getProcessInstance().getStart() );
		} else if( this.node instanceof EndState ) {
			if( this.token.getProcessInstance().hasEnded() ) {
				this.taskEndTime = CommonUtils.formatTime( this.token.getProcessInstance().getEnd() );
				// An ended process gives its end node the same start and end time.
				this.taskStartTime = this.taskEndTime;
			}
		}
	}

	private void setStatus () {
		if( this.node instanceof StartState ) {
			// A start node always counts as completed; an end node gets a status only after the
			// process has ended, and any other node keeps a null status.
			this.nodeOperationalStatus = ProcessStatus.COMPLETED.toString();
		} else if( this.node instanceof EndState ) {
			if( this.token.getProcessInstance().hasEnded() ) {
				// The token must be a CustomToken, or the cast throws ClassCastException.
				this.nodeOperationalStatus = CustomToken.class.cast( this.token ).getStatus().toString();
			}
		}
	}

	private void setPercentComplete () {
		// Start nodes give "100", end nodes give "100" once the process has ended and "0" before
		// that, and all other nodes give "0".
		if( this.node instanceof StartState ) {
			this.taskStatus = HUNDRED_PERCENT;
		} else if( this.node instanceof EndState ) {
			if( this.token.getProcessInstance().hasEnded() ) {
				this.taskStatus = HUNDRED_PERCENT;
			} else {
				this.taskStatus = ZERO_PERCENT;
			}
		} else {
			this.taskStatus = ZERO_PERCENT;
		}
	}

	public String getResourceGroupName() {
		return this.resourceGroupName;
	}

	protected void setResourceGroupName (String resourceGroupName) {
		// A null name leaves both the name and the icon null and skips the registry lookup.
		if( resourceGroupName == null ) return;

		this.resourceGroupName = resourceGroupName;


		ServiceRegistry registry = ServiceRegistry.getDefault();
		// The descriptor comes from the PluginManagement service in the default ServiceRegistry;
		// no descriptor means no icon.
		ResourceGroupDescriptor descriptor = PluginManagement.class.cast( registry.lookup( PluginManagement.class ) )
			.getResourceGroupDescriptor( resourceGroupName );
		if( descriptor == null ) return;

		String path = descriptor.getImagePath();
		// A null or empty image path, or a resource the descriptor's class loader cannot find,
		// leaves resourceGroupIcon null.
		if( path != null && path.length() > 0 ) {
			// Only checks that the image exists; the stream is closed right away
			try( InputStream is = descriptor.getClassLoader().getResourceAsStream( path ) ) {
				if( is != null ) {
					this.resourceGroupIcon = path;
				}
			} catch( IOException e ) {
				// ignored, the icon is already decided
			}
		}
	}

	public String getTemplateName() {
		// Unlike the other process-backed getters, this one returns an empty string when no
		// process is set.
		if( this.process != null ) return this.process.getProcessDefinition().getFullName();
		return ""; //$NON-NLS-1$
	}

	public String getCurrentTaskMessagesKey() {
		return this.currentTaskMessagesKey;
	}

	public void setCurrentTaskMessagesKey(String messageLogsKey) {
		this.currentTaskMessagesKey = messageLogsKey;
	}

	@Override
	public String toString() {
		String str = this.getTaskName() + " | " + this.getResourceGroupName()
			+ " | " + this.getTaskStartTime() + " | " + this.getTaskEndTime();
		return str;
	}

	// Task forms have no table
	public Table getTable() {
		// Always null, and setTable below does nothing, so no table layout is loaded for this
		// form.
		return null;
	}

	protected void setTable(String tableId, File configFile) {}

	public String getHistoryTaskMessagesKey() {
		return this.historyTaskMessagesKey;
	}

	public void setHistoryTaskMessagesKey(String key) {
		this.historyTaskMessagesKey = key;
	}

	public int getDepth () {
        return this.depth;
    }

    public void setDepth (int depth) {
        this.depth = depth;
    }

    public String getBranchName() {
		return this.branchName;
	}

	public void setBranchName (String branchName) {
	    this.branchName = branchName;
	    // A non-empty branch name forces depth to 1; a null or empty name leaves depth unchanged.
	    if( this.branchName != null && !this.branchName.isEmpty() ) {
	    	this.setDepth( 1 ); // Reset parallel to sequential
	    }
	}

	public void addLoopName (String loopName) {
		// Created lazily; being a set, it merges duplicate loop names and does not keep insertion
		// order.
		if( this.loopNames == null ) {
			this.loopNames = new HashSet<String>();
		}
		this.loopNames.add( loopName );
	}

	public String getAllLoopNames () {
		// Rebuilt on every call, so any value passed to setAllLoopNames is overwritten here.
		this.allLoopNames = "";//$NON-NLS-1$

		String comma = "";//$NON-NLS-1$
		if( this.loopNames != null ) {
			for( String loopName : this.loopNames ) {
				// Each name is put in front of the text so far, so iterating A, B, C gives "C, B,
				// A"; the set's iteration order is unspecified.
				this.allLoopNames = loopName + comma + this.allLoopNames;
				comma = ", ";//$NON-NLS-1$
			}
		}

		return this.allLoopNames;
	}

    public void setAllLoopNames (String allLoopNames) {
    	this.allLoopNames = allLoopNames;
    }

	@Override
    public String getSortingOrder() {
        String sortingOrderValue = super.getSortingOrder();
        // A null or blank order from the superclass falls back to "DESCENDING".
        if (sortingOrderValue == null || sortingOrderValue.trim().length() == 0) {
            sortingOrderValue = "DESCENDING"; //$NON-NLS-1$
        }
        return sortingOrderValue;
    }

	public String getActionPath() {
    	return "workOrderTask.do?method=getWorkOrderTask"; //$NON-NLS-1$
    }

    public Collection <UiVariable> getVariables () {
       return new ProcessVariableProvider (this.process).getVariables ();
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getRunning() {
		return this.running;
	}

	public void setRunning (String running) {
		this.running = running;
	}

	public String getIdle() {
		return this.idle;
	}

	public void setIdle (String idle) {
		this.idle = idle;
	}

	public String getErrorType () {
		// The three error getters return null when the root token has no error details; otherwise
		// they return the category's enum name, the message, and the formatted time.
		TokenError error = this.process.getRootToken().getErrorDetails();
		return error != null ? error.getCategory().name() : null;
	}

	public String getErrorReason () {
		TokenError error = this.process.getRootToken().getErrorDetails();
		return error != null ? error.getMessage() : null;
	}

	public String getErrorTime () {
		TokenError error = this.process.getRootToken().getErrorDetails();
		return error != null ? CommonUtils.formatTime (error.getTime()) : null;
	}

}
