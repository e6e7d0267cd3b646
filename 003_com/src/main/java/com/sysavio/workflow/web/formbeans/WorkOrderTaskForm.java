/*
 * Describes one task of a workflow graph for display: its name, icon, timing, status, percent
 * complete, loop and branch labels and the process variables. The node constructors fill id, name,
 * icon and duration from a jBPM Node. The two-argument constructor then derives timestamps, status
 * and percent from the token, which needs the node already set. Only the no-argument constructor
 * loads the history table config, so getTable returns null on forms built from a node. setProcess
 * adds the work order statuses and the variables chosen for the UI.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.DurationAware;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.web.table.Table;
import com.sysavio.workflow.web.table.TableConfig;
import com.sysavio.workflow.web.util.CommonUtils;
import com.sysavio.workflow.web.util.ProcessInfo;
import com.sysavio.workflow.web.util.TableConfigHelper;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.node.EndState;
import org.jbpm.graph.node.StartState;

/**
 * This Web form object is used for information only on the Task.
 * 
 */
public class WorkOrderTaskForm extends PaginationAndSortingForm {

	/**
	 * taskStatus holds these strings, not numbers; only start nodes and end nodes of ended
	 * processes get 100.
	 */
	private final static String ZERO_PERCENT = "0";
	private final static String HUNDRED_PERCENT = "100";

	/**
	 * The no-argument constructor looks up this table id in the table config file.
	 */
	private final static String TABLE_ID = "WorkOrderTasksHistory";

	private static final long serialVersionUID = 1L;
	private String workOrderNo;
	private String workOrderOptStatus;
	private String workOrderAdminStatus;
	private String taskName;
	private String taskStatus;// percent complete of the task
	private String taskStartTime;
	private String taskEndTime;
	private String defaultTaskImage;// to show specific task icon based on the
									// node type
	private String duration = null;
	private long nodeId;
	private boolean isVisited;
	private String nodeOperationalStatus;
	private WorkflowProcess process; // to show current values of the process
										// variables.
	private Map parameters;
	
	private Node node;
	private Token token;
	private String resourceGroupName;
	/**
	 * -1 means no message key has been set yet; setCurrentTaskMessagesKey and
	 * setHistoryTaskMessagesKey replace it.
	 */
	private long currentTaskMessagesKey = -1;
	private long historyTaskMessagesKey = -1;
	private Table table;
	private int depth; //depth of a node in a graph
	private String branchName;
	/**
	 * Stays null until setLoopNames or addLoopName is called.
	 */
	private Set<String> loopNames;
	/**
	 * getAllLoopNames rebuilds this from loopNames on each call.
	 */
	private String allLoopNames;

	public WorkOrderTaskForm() {
		// Builds a form with only the table set; the node, token and derived fields stay unset.
		this.setTable(TABLE_ID, TableConfigHelper.getTableConfigFile());
	}
	
	public WorkOrderTaskForm(Node node){
		this.setNode(node);
	}
	
	public WorkOrderTaskForm(Node node, Token token){
		// Chains to the node constructor first, because the helpers that setToken calls test the
		// node's type.
		this(node);
		this.setToken(token);
	}

	/**
	 * @return the duration
	 */
	public String getDuration() {
		// "-NA-" shows when no duration was set, as for nodes that are not DurationAware.
		return (this.duration == null) ? "-NA-" : this.duration;
	}

	/**
	 * @param duration
	 *            the duration to set
	 */
	public void setDuration(String duration) {
		this.duration = duration;
	}

	/**
	 * @return the workOrderNo
	 */
	public String getWorkOrderNo() {
		return workOrderNo;
	}

	/**
	 * @param workOrderNo
	 *            the workOrderNo to set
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
	 *            the taskName to set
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
	 *            the taskStatus to set
	 */
	public void setTaskStatus(String taskStatus) {
		this.taskStatus = taskStatus;
	}


	/**
	 * @return the workOrderAdminStatus
	 */
	public String getWorkOrderAdminStatus() {
		return workOrderAdminStatus;
	}

	/**
	 * @param workOrderAdminStatus
	 *            the workOrderAdminStatus to set
	 */
	public void setWorkOrderAdminStatus(String workOrderAdminStatus) {
		this.workOrderAdminStatus = workOrderAdminStatus;
	}

	/**
	 * @return the workOrderOptStatus
	 */
	public String getWorkOrderOptStatus() {
		return workOrderOptStatus;
	}

	/**
	 * @param workOrderOptStatus
	 *            the workOrderOptStatus to set
	 */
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
	 *            the taskEndTime to set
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
	 *            the taskStartTime to set
	 */
	public void setTaskStartTime(String taskStartTime) {
		this.taskStartTime = taskStartTime;
	}

	/**
	 * @return the defaultTaskImage
	 */
	public String getDefaultTaskImage() {
		return defaultTaskImage;
	}

	/**
	 * @param start
	 */
	public void setStartDate(Date start) {
		this.setTaskStartTime(CommonUtils.formatTime(start));

	}

	/**
	 * @param end
	 */
	public void setEndDate(Date end) {
		this.setTaskEndTime(CommonUtils.formatTime(end));

	}

	/**
	 * @param defaultTaskImage
	 *            the defaultTaskImage to set
	 */
	public void setDefaultTaskImage(String defaultTaskImage) {
		this.defaultTaskImage = defaultTaskImage;
	}

	public long getNodeId() {
		return this.nodeId;
	}

	/**
	 * @param nodeId
	 */
	public void setNodeId(long nodeId) {
		this.nodeId = nodeId;
	}

	public boolean getVisited() {
		return this.isVisited;
	}

	/**
	 * @param isVisited
	 */
	public void setVisited(boolean isVisited) {
		this.isVisited = isVisited;
	}

	public String getNodeOperationalStatus() {
		return this.nodeOperationalStatus;
	}

	/**
	 * @param opStatus
	 */
	public void setNodeOperationalStatus(String opStatus) {
		this.nodeOperationalStatus = opStatus;
	}

	public WorkflowProcess getProcess() {
		return process;
	}

	public void setProcess(WorkflowProcess process) {
		this.process = process;
		// Needs a non-null process with a root token; both statuses are stored as strings, and
		// then ProcessInfo picks the variables to show.
		this.setWorkOrderOptStatus(process.getRootToken().getStatus()
				.toString());
		this.setWorkOrderAdminStatus(process.getRootToken().getRequestedStatus()
				.toString());
		this.setParameters(ProcessInfo.getVariablesToShowInUI(process));
	}

	public Map getParameters() {
		return parameters;
	}

	public void setParameters(Map parameters) {
		this.parameters = parameters;
	}
	
	public Node getNode(){
		return this.node;
	}
	
	private void setNode(Node node){
		this.node = node;
		this.nodeId = node.getId();
		this.taskName = node.getName();
		String className = node.getClass().getName();
		// Keeps the dot from the class name, so a node of class org.jbpm.graph.node.EndState gives
		// "image.EndState".
		this.defaultTaskImage = "image" + className.substring(className.lastIndexOf("."));
        // Other node types leave duration null.
        if (node instanceof DurationAware) {
        	this.duration = ((DurationAware) node).getTaskDuration();
        }
	}
	
	private void setToken(Token token){
		this.token = token;
		// The three steps only read node and token, so their order among themselves does not
		// matter, but all three need node set beforehand.
		setTimestamps();
		setStatus();
		setPercentComplete();
	}
	
	public Token getToken(){
		return this.token;
	}
	
	private void setTimestamps(){
			// A start node takes the process start as both its start and end time, and an end node
			// does the same with the process end, but only once the process has ended. Any other
			// node, or an end node of a running process, keeps its times unset.
			if (this.node instanceof StartState){
				this.taskStartTime = CommonUtils.formatTime(token.getProcessInstance().getStart());
				this.taskEndTime = this.taskStartTime;
			}
			else if (this.node instanceof EndState && token.getProcessInstance().hasEnded()){	
				this.taskEndTime = CommonUtils.formatTime(token.getProcessInstance().getEnd());
				this.taskStartTime = this.taskEndTime;
			}
	}
	
	private void setStatus(){
		if (this.node instanceof StartState){
			// A start node is reported as completed whatever the token's state.
			this.nodeOperationalStatus = ProcessStatus.COMPLETED.toString();
		}
		else if (this.node instanceof EndState && token.getProcessInstance().hasEnded()){
			// The token is cast to CustomToken to read its status, so end nodes of ended processes
			// need a CustomToken here.
			this.nodeOperationalStatus = ((CustomToken)token).getStatus().toString();
		}
	}
	
	private void setPercentComplete(){
		if (this.node instanceof StartState){
			this.taskStatus = HUNDRED_PERCENT;			
		}
		else if (this.node instanceof EndState && token.getProcessInstance().hasEnded()){
			this.taskStatus = HUNDRED_PERCENT;			
		}
		else{
			// Every other node, including an end node of a running process, gets 0 percent.
			this.taskStatus = ZERO_PERCENT;
		}
	}

	public String getResourceGroupName() {
		return resourceGroupName;
	}

	public void setResourceGroupName(String resourceGroupName) {
		this.resourceGroupName = resourceGroupName;
	}
	
	public String getTemplateName(){
		// Returns "" when no process was set, so the template name can render without one.
		if (this.process != null)
			return this.process.getProcessDefinition().getName();
		else
			return "";
	}
	
	public long getCurrentTaskMessagesKey(){
		return this.currentTaskMessagesKey;
	}
	
	public void setCurrentTaskMessagesKey(long messageLogsKey){
		this.currentTaskMessagesKey = messageLogsKey;
	}
	
	public String toString(){
		// Fields that were never set print as "null" through string concatenation.
		String description = this.getTaskName() + " | "  
							 + this.getResourceGroupName() + " | "  
							 + this.getTaskStartTime()+ " | " +
							 this.getTaskEndTime() ;
		return description;
	}
	
	public Table getTable(){
		return table;
	}
	
	protected void setTable(String tableId, File tableConfigFile){
		// Uses the TableConfig singleton to load the table with this id from the given file.
		this.table = TableConfig.getInstance().getTable(tableId, tableConfigFile);
	}
	
	public long getHistoryTaskMessagesKey(){
		return this.historyTaskMessagesKey;
	}
	
	public void setHistoryTaskMessagesKey(long jbpmNodeLongID){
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
	
	/**
	 * Creates the set on first use, so callers need not call setLoopNames; the set drops duplicate
	 * names.
	 */
	public void addLoopName(String loopName){
		if(loopNames == null)
			loopNames = new HashSet<String>();
		loopNames.add(loopName);
	}

	public String getAllLoopNames() {
		allLoopNames = "";
		String comma = "";
		if(loopNames !=null){
			for(String loopName:loopNames){
				// Each name goes in front of the text built so far, so names seen as a then b give
				// "b, a"; HashSet iteration gives no fixed order.
				allLoopNames = loopName + comma + allLoopNames;
				comma = ", ";
			}
		}
		return allLoopNames;
	}

	public void setAllLoopNames(String allLoopNames) {
		// getAllLoopNames overwrites this value the next time it is called.
		this.allLoopNames = allLoopNames;
	}
}
