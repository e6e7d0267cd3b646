package com.sysavio.workflow.core;

import com.sysavio.workflow.log.entities.MessageLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jbpm.graph.log.NodeLog;

/**
 * A class that in which contains all the logging messages for a task. In essence, it
 * merges the NodeLog (JBPM logs) with the MessageLog entries.
 */
public class TaskDetail {
	
	private String taskName;
	
	private TaskStatus status;
	
	private Long nodeId;
	
	private List<NodeLog> nodeLogs = new ArrayList<NodeLog>();
	
	private List<MessageLog> messageLogs = new ArrayList<MessageLog>();

	public TaskDetail() {
	}
	
	/**
	 * Null logs are dropped, so the lists never hold nulls.
	 */
	public void addNodeLog(NodeLog log){
		if(log != null)
			this.nodeLogs.add(log);
	}
	
	public void addMessageLog(MessageLog log){
		if(log != null)
			this.messageLogs.add(log);
	}
	
	/**
	 * @return the nodeLogs
	 */
	public List<NodeLog> getNodeLogs() {
		return nodeLogs;
	}

	/**
	 * @return the messageLogs
	 */
	public List<MessageLog> getMessageLogs() {
		return messageLogs;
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
	 * @return the status
	 */
	public TaskStatus getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(TaskStatus status) {
		this.status = status;
	}
	
	/**
	 * The jBPM node ID
	 * @return the nodeId
	 */
	public Long getNodeId() {
		return nodeId;
	}

	/**
	 * @param nodeId the nodeId to set
	 */
	public void setNodeId(Long nodeId) {
		this.nodeId = nodeId;
	}

	/**
	 * Get the time when the task was started
	 * @return
	 */
	public Date getEnter(){		
		// Prefers the first node log's enter time, then the first message log's timestamp. With
		// neither it returns the current time, never null.
		if(!this.getNodeLogs().isEmpty() && this.getNodeLogs().get(0).getEnter() != null){
			return this.getNodeLogs().get(0).getEnter();
		}else if(!this.getMessageLogs().isEmpty()){
			return this.getMessageLogs().get(0).getLog().getTimestamp();
		}
		
		return new Date();
	}
	
	/**
	 * Get the time when the task ends
	 * @return
	 */
	public Date getLeave(){
		
		// Prefers the first node log's leave time. Otherwise it needs at least two message logs
		// and takes the second one's timestamp. It falls back to the current time.
		if(!this.getNodeLogs().isEmpty() && this.getNodeLogs().get(0).getLeave() != null){
			return this.getNodeLogs().get(0).getLeave();
		}else if(!this.getMessageLogs().isEmpty() & this.getMessageLogs().size() > 1){
			return this.getMessageLogs().get(1).getLog().getTimestamp();
		}
		
		return new Date();
	}
	
	/**
	 * Status must be set before calling, since it is dereferenced. Only message logs are listed;
	 * node logs are left out.
	 */
	@Override
	public String toString(){
		StringBuilder str = new StringBuilder();
		str.append("taskName: ").append(this.getTaskName()).append(", ")
		.append("status: ").append(this.getStatus().toString()).append(", ")
		.append("nodeId: ").append(this.getNodeId()).append("\n");
				
		str.append("Message Log:--->").append("\n");
		if(this.getMessageLogs() != null && !this.getMessageLogs().isEmpty()){
			for(MessageLog log: this.getMessageLogs()){
				str.append("  ---> ").append(log.toString()).append("\n");
			}
		}
		
		return str.toString();
	}

}
