/*
 * Presents one workflow process as a work order for the web layer, reading its id, template name,
 * start and end times, protection keys and current node from the process, its root token and its
 * definition. An optional status given to the second constructor filters the root token's child
 * tokens that getTokens returns and getExpand counts; without it all child tokens are returned.
 * The no-argument getParamValue reads the context variable whose name was last passed to
 * setParamValue.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.ProtectionKey;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.jbpm.graph.def.Node;

public class WorkOrderDetails 
{
	private static final long serialVersionUID = 1L;
	private WorkflowProcess process;
	private String paramValue;
	private ProcessStatus status;
	
	public WorkOrderDetails(WorkflowProcess workflowProcess)
	{
		process = workflowProcess;
	}

	public WorkOrderDetails(WorkflowProcess process, ProcessStatus status) 
	{
		this.process = process;
		this.status = status;
	}

	public String getParamValue()
	{
		// A variable that is absent yields an empty string; a present value must be a String or
		// the cast throws.
		return (String) ((process.getContextInstance().getVariable(paramValue) != null) ? 
				(String) process.getContextInstance().getVariable(paramValue) : "") ;
	}
	public String getParamValue(String paramValue)
	{
		return (String) ((process.getContextInstance().getVariable(paramValue) != null) ? 
				(String) process.getContextInstance().getVariable(paramValue) : "") ;
	}
	public void setParamValue(String paramValue)
	{
		this.paramValue = paramValue;
	}
	public WorkflowProcess getWorkflowProcess()
	{
		return process;
	}
	public ProcessStatus getAdminStatus()
	{
		return process.getRootToken().getRequestedStatus();
	}

	public String getCurrentTask()
	{
		Node current = process.getRootToken().getNode();
		String name = current.getName();
		// Inside a super state, the super state's name is reported instead of the inner node's, so
		// nested nodes show as their enclosing task.
		if( current.getSuperState( ) != null )
			name = current.getSuperState().getName();
		return name;
	}

	public String getEndTime() {
		return CommonUtils.formatTime( process.getEnd() );
	}

	public ProcessStatus getRunTimeStatus() {
		return process.getRootToken().getStatus();
	}
	
	public String getStartTime()
	{
		return CommonUtils.formatTime( process.getStart() );
	}
	public long getWorkOrderNumber()
	{
		return process.getId();
	}
	public String getWorkOrderTemplate()
	{
		return process.getProcessDefinition().getName();
	}

	public boolean getFinished() {
		return process.hasEnded();
	}
	public String getProtectionKey()
	{	
		String processProtectionKeys = "";
		// The cast requires the process definition to be a WorkflowTemplate. Names are joined with
		// ", " only between entries, so keys A and B give "A, B" and an empty set gives an empty
		// string; order follows the set's iterator.
		WorkflowTemplate template = (WorkflowTemplate) process.getProcessDefinition();
		Set<ProtectionKey> protectionKeys = template.getProtectionKeys();
	    Iterator<ProtectionKey> i = protectionKeys.iterator();
	    while (i.hasNext()) {	
	    	processProtectionKeys = processProtectionKeys+i.next().getName();
	    	if (i.hasNext()) {
	    		processProtectionKeys = processProtectionKeys+", ";
	    	}
	    }	   
		return processProtectionKeys;
	}

	public Collection<CustomToken> getTokens() {
		if( status != null )
			return getFilteredTokens();
		return process.getRootToken().getChildTokens();
	}

	/**
	 * Counts whatever getTokens returns, so with a status filter and three matching tokens the
	 * result is "3 branch(es)".
	 */
	public String getExpand() {
		return getTokens().size() + " branch(es)";
	}
	
	@SuppressWarnings("unchecked")
	private Collection<CustomToken> getFilteredTokens() 
	{
		Collection<CustomToken> list = new ArrayList<CustomToken>();
		Collection<CustomToken> tokens = process.getRootToken().getChildTokens(); 
		for( CustomToken token : tokens )
		{
			// ACTIVE also matches tokens that are CREATED, RUNNING or BUSY; any other status,
			// ACTIVE included, matches only tokens holding that identical status object.
			if ( (status == ProcessStatus.ACTIVE && (token.getStatus() == ProcessStatus.CREATED || token.getStatus() == ProcessStatus.RUNNING || token.getStatus() == ProcessStatus.BUSY)) 
					|| (status == token.getStatus()) )
			{
				list.add(token);
			}
		}
		return list;
	}
}
