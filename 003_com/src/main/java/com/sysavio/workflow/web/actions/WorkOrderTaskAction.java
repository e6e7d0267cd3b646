package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.core.AutomaticTaskNode;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.NodeGroup;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.ResourceGroupAware;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.driver.EngineDriver;
import com.sysavio.workflow.driver.IEngineDriver;
import com.sysavio.workflow.driver.search.SearchParameterBase;
import com.sysavio.workflow.log.WorkflowLogManager;
import com.sysavio.workflow.log.entities.WorkflowMessageLog;
import com.sysavio.workflow.resourcemanager.FinderException;
import com.sysavio.workflow.resourcemanager.ResourceManager;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.util.SearchCriteria;
import com.sysavio.workflow.util.SortingOrder;
import com.sysavio.workflow.message.util.XMLDocumentUtility;
import com.sysavio.workflow.web.formbeans.PaginationAndSortingForm;
import com.sysavio.workflow.web.formbeans.WorkOrderTaskDetailsForm;
import com.sysavio.workflow.web.formbeans.WorkOrderTaskForm;
import com.sysavio.workflow.web.formbeans.WorkflowMessageLogForm;
import com.sysavio.workflow.web.util.ExportUtility;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.log.NodeLog;
import org.jbpm.graph.node.StartState;
import org.w3c.dom.Document;

/**
 * Action class responsible for getting all current and future tasks for the work
 * order. Also, it prepares the tasklist, which needs to be displayed on the
 * view page after exporting it to excel.
 */
public class WorkOrderTaskAction extends BaseDispatchAction {

	private static final String FORWARD = "workOrderTaskView";

    private static final String FORWARD_TO_TASK_DETAILS = "workOrderTaskDetails";
	
	private static final Logger logger = Logger.getLogger(WorkOrderTaskAction.class);
	
	private static final String PROCESS_STATUS_ACTIVE_BUSY = "IN PROCESS";
	
	private static final String PROCESS_STATUS_PENDING = "PENDING";

    // Marks the begining of a node or node-group. Only used for display
    // purposes.
    private static final String PERCENT_COMPLETE_0 = "0";

    // Marks the end of a node or node-group. Only used for display
    // purposes.
    private static final String PERCENT_COMPLETE_100 = "100";
   
	
	private IEngineDriver driver;
	
	/**
     * Constructor
     */
    public WorkOrderTaskAction()
    {
    	// All requests handled by this action share the driver instance returned here.
    	driver = EngineDriver.getInstance();
    }
	
	/**
	 * This method prepares tasklist and current tasks list required for display
	 * 
	 * @param mapping - ActionMapping
	 * @param actionForm - ActionForm
	 * @param request - HttpServletRequest 
	 * @param response - HttpServletResponse
	 * 
	 * @return ActionForward
	 * 
	 * @throws Exception
	 */
	public ActionForward getWorkOrderTask(ActionMapping mapping, ActionForm actionForm, 
			HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		WorkOrderTaskForm workOrderTaskForm = (WorkOrderTaskForm) actionForm;
        // The work order number must parse as a long, otherwise NumberFormatException ends the
        // request.
        long woID = Long.parseLong(workOrderTaskForm.getWorkOrderNo());
		logger.debug("Receiving the WorkOrder ID "+woID+ " From WorkOrderForm");
        // From here on, logger refers to the log manager, not the log4j field.
        WorkflowLogManager logger = WorkflowLogManager.getInstance();
        
        WorkflowProcess process = driver.get(woID);
        workOrderTaskForm.setProcess(process);
        
        Collection<WorkOrderTaskForm> currentTasks = getCurrentTasks(process);
        request.setAttribute("currTasks", currentTasks);
        
        List<CustomToken> tokens = process.findAllTokens();
        
        SearchCriteria searchCriteria = workOrderTaskForm.getSearchCriteria();
        // History is paged by the search criteria, while the count below covers all history of
        // these tokens, so pagination can show the total.
        List<NodeLog> jbpmLogs = 
        	logger.getHistoryTasks(tokens, searchCriteria.getRecordsCount(), searchCriteria.getStartingRecordNumber());
        List<WorkOrderTaskForm> workOrderTaskList = getWOTForms(jbpmLogs);
        request.setAttribute("col", workOrderTaskList);
        int totalRecords = logger.getHistoryTasksCount(tokens);
        workOrderTaskForm.setTotalRecords(totalRecords);
        request.setAttribute("Search_Criteria", workOrderTaskForm);
        
        // export to excel.
        if ("export".equals(request.getParameter("exportData")))
        {
            // The export holds current and next tasks first, then only the current page of
            // history.
            List<WorkOrderTaskForm> exportList = new ArrayList<WorkOrderTaskForm>();
            exportList.addAll(currentTasks);
            exportList.addAll(workOrderTaskList);
            
            ExportUtility exportUtility = new ExportUtility();
            exportUtility.exportDataToExcel(request, response, workOrderTaskForm, exportList);
            
            // The export has already written the response, so no forward is returned.
            return null;
        }                
        
        return mapping.findForward(FORWARD);
    }

	/**
	 * This method prepares current tasks list.
	 * 
	 * @param process - WorkflowProcess
	 * 
	 * @return Collection
	 */
	private Collection<WorkOrderTaskForm> getCurrentTasks(WorkflowProcess process) 
	{
		List<WorkOrderTaskForm> woForms = new ArrayList<WorkOrderTaskForm>();			
		List<CustomToken> allTokens = process.findAllTokens(); 

        for (CustomToken token : allTokens) 
        {
            ProcessStatus tokenStatus = token.getStatus();

            /*
             * Add the current task if one of the following conditions are met
             * a) it is the root token
             * b) its status is not complete.
             */
            if (!token.isRoot() && tokenStatus == ProcessStatus.COMPLETED)
            {
            	continue;
            } 
            woForms.add(getCurrentTask(token));
            
            // Add next task
            if (!token.hasActiveChildren()) 
            {            	
                if (tokenStatus != ProcessStatus.CANCELLED 
                	&& tokenStatus != ProcessStatus.COMPLETED) 
                {
                    woForms.add(getNextTask(token));
                }
            }
        }
        
        return woForms;
    }


	/**
	 * This method returns current executing task 
	 * 
	 * @param token - CustomToken
	 * 
	 * @return WorkOrderTaskForm
	 */
	private WorkOrderTaskForm getCurrentTask(CustomToken token) 
	{
		Node currentNode = token.getCurrentNode();
		WorkOrderTaskForm currentTask = getWOTForm(currentNode, token);
		logger.debug("Current Task: "+ currentTask);
        
        return currentTask;
	}

	/**
	 * This method returns next task
	 * 
	 * @param token - CustomToken
	 * 
	 * @return WorkOrderTaskForm
	 */
	private WorkOrderTaskForm getNextTask(CustomToken token) 
	{
		Node next = getNextNode(token);
		WorkOrderTaskForm nextTask = new WorkOrderTaskForm(next);               
        nextTask.setResourceGroupName(getResourceGroupName(next));
        // A predicted next task is always shown as pending at 0 percent, under the branch name of
        // the token that will reach it.
        nextTask.setTaskStatus(PERCENT_COMPLETE_0);        
        nextTask.setNodeOperationalStatus(PROCESS_STATUS_PENDING);
        nextTask.setBranchName(token.getName());
        return nextTask;
    }

	/**
	 * This is a helper method, which returns the next node
	 * 
	 * @param token - CustomToken
	 * 
	 * @return Node
	 */
	private Node getNextNode(CustomToken token) {
        Node from = token.getNode();
        logger.debug("Node " +from.getName());
        if (from.getSuperState() != null) 
        {
            // Inside a node group the search starts from the group's last node, so the next task
            // shown is whatever follows the whole group rather than a sibling inside it. The cast
            // requires every super state to be a NodeGroup.
            from = ((NodeGroup) from.getSuperState()).last();
        }
        
        @SuppressWarnings("unchecked")
		Collection<Transition> transitions = from.getLeavingTransitions();
        
        // A node with no leaving transitions cannot yield a next task. The exception propagates
        // out of getWorkOrderTask.
        if (transitions == null || transitions.isEmpty()) {
            throw new RuntimeException("Node " + from.getName() + " of template "
                    + from.getProcessDefinition().getName() + " does not have any"
                    + " leaving transitions");
        }

        // Find the next node 
        for (Transition t : transitions) 
        {
            // Skip the transitions which stay inside the same node group
            Node to = t.getTo();
            logger.debug("Next "+ to.getName() + " parent " + to.getSuperState() );
            if (to.getSuperState() == null) {
                return to;
            } 
            
            // Transitions to another node of the same group are skipped. A target in a different
            // group returns that group itself, not its first inner node.
            if (from.getSuperState() == to.getSuperState()) 
            {
                // Both questionable node and the next node are siblings
                continue;
            }
            
            return to.getSuperState();
        }
        
        // Reached only when every leaving transition stays inside the same group. Like the
        // empty-transitions case, this exception fails the whole page.
        throw new RuntimeException("Failed to find the next node after " 
        	+ from.getName() + " of template "
            + from.getProcessDefinition().getName());
    }
	
	/**
	 * This method returns WorkOrderTaskForm
	 * 
	 * @param node - Node
	 * @param token - Token
	 * 
	 * @return WorkOrderTaskForm
	 */
	private WorkOrderTaskForm getWOTForm(Node node, Token token)
	{
		WorkOrderTaskForm woForm = new WorkOrderTaskForm(node, token);
		woForm.setResourceGroupName(getResourceGroupName(node));		
		woForm.setTaskName(node.getName());		
		woForm.setVisited(false);
		
		 if (this.isShowLink(node)) 
         {
	        //Check if the node processing is started
	        long currentTaskMsgKey = 
	        	WorkflowLogManager.getInstance().getCurrentTaskMessagesKey(token, node);
	        
	        // Save the key for the current task	         
	        if (currentTaskMsgKey != -1) 
	        {
	            woForm.setVisited(true);
	            woForm.setCurrentTaskMessagesKey(currentTaskMsgKey);
	        }
         }
		
		// For reference. The following values are mutualy exclusive. 
        // PENDING,RUNNING, BUSY, COMPLETED.
        CustomToken customToken = (CustomToken) token;
        ProcessStatus tokenStatus = customToken.getStatus();
        
        String percentComplete = null;
        // Only running or busy tokens get a computed percentage. Completed shows 100, and every
        // other status shows 0, as does a null result from the strategy.
        if (tokenStatus == ProcessStatus.RUNNING || tokenStatus == ProcessStatus.BUSY)
        {
            percentComplete = driver.getProgressTrackingStrategy().calculatePercentComplete(token);                                                      
        }
        else if (tokenStatus == ProcessStatus.COMPLETED)
        {
            percentComplete = PERCENT_COMPLETE_100;
        }
        woForm.setTaskStatus(percentComplete == null? PERCENT_COMPLETE_0 : percentComplete);                                        
                        
        // For a node group the start date is when the token entered the group, not when it entered
        // the inner node it is on now.
        Date startDate = node instanceof NodeGroup ? customToken.getSuperStateEnter() : token.getNodeEnter();                                
        woForm.setStartDate(startDate);
        
        String nodeOperationalStatus;
        if (tokenStatus == ProcessStatus.RUNNING || tokenStatus == ProcessStatus.BUSY) 
        {
            nodeOperationalStatus = PROCESS_STATUS_ACTIVE_BUSY;
        } 
        else
        {
        	// Any other status is shown by its enum text. The status must not be null here.
        	nodeOperationalStatus = tokenStatus.toString();
        }
        woForm.setNodeOperationalStatus(nodeOperationalStatus);                
        woForm.setBranchName(token.getName());
		return woForm;
	}
		
	/**
	 * This method sets all the values to WorkOrderTaskForm
	 * 
	 * @param jbpmNodeLogs - List
	 * @return List
	 */
	private synchronized List<WorkOrderTaskForm> getWOTForms(List<NodeLog> jbpmNodeLogs) 
	{
        List<WorkOrderTaskForm> woForms = new ArrayList<WorkOrderTaskForm>();

        for (int i = 0; i < jbpmNodeLogs.size(); i++) 
        {
            NodeLog jbpmNodeLog = jbpmNodeLogs.get(i);
            WorkOrderTaskForm woForm = new WorkOrderTaskForm(jbpmNodeLog.getNode(),
                    jbpmNodeLog.getToken());
            
            woForm.setResourceGroupName(getResourceGroupName(jbpmNodeLog.getNode()));
            woForm.setTaskName(jbpmNodeLog.getNode().getName());
            if (this.isShowLink(jbpmNodeLog.getNode())) {             
                woForm.setVisited(true);
                woForm.setHistoryTaskMessagesKey(jbpmNodeLog.getId());
            } else {
                woForm.setVisited(false);
            }
            woForm.setTaskStatus(PERCENT_COMPLETE_100);
            woForm.setStartDate(jbpmNodeLog.getEnter());
            woForm.setEndDate(jbpmNodeLog.getLeave());
            woForm.setNodeOperationalStatus(ProcessStatus.COMPLETED.toString());
                      
            // Entries of child tokens are held per token and flushed as a block just before the
            // next root-token entry. Each branch's history therefore stays together ahead of that
            // root entry, and its depth of 1 marks it as nested.
            if (woForm.getToken().getParent() != null) 
            {
                woForm.setDepth(1);
                woForm.setBranchName(woForm.getToken().getName());
                this.categorizeAndHold(woForm);
            } else {
                // Add all sublists which are pending to have their terminating action logged.
                woForms.addAll(this.getAndClearLists());
                woForms.add(woForm);
            }
        }
        // Flush branches still on hold when the logs run out, for example when the page of history
        // ends inside a branch.
        woForms.addAll(this.getAndClearLists());
       
        return woForms;
    }
	
	/**
	 * Branch entries on hold, keyed by token id. A completed getWOTForms call always leaves it
	 * empty because of its final flush.
	 */
	private Map<String, List<WorkOrderTaskForm>> tokenTasksMap = new HashMap<String, List<WorkOrderTaskForm>>();
    
    /**
     * Adds all the lists on hold to the final list and clears them out.
     * 
     * @return the tasks that were on hold
     */
    private List<WorkOrderTaskForm> getAndClearLists() {
        
        List<WorkOrderTaskForm> addedList = new ArrayList<WorkOrderTaskForm>();
        // Removing through the iterator empties the map while copying it. Branches come out in
        // HashMap iteration order, but each branch keeps its own entries in log order.
        Iterator <List<WorkOrderTaskForm>> iter = tokenTasksMap.values().iterator();
    	while (iter.hasNext()) {
    		addedList.addAll(iter.next());
    		iter.remove();
    	}
        
        return addedList;
    }

    /**
     * Adds all the taskEntries into the waitList till we come across the part
     * of the sub-flow where a terminating action is defined.
     * 
     * @param woTaskForm
     */
    private void categorizeAndHold(WorkOrderTaskForm woTaskForm) {
        
    	// The list for a token is created on its first entry and appended to afterwards.
    	String tokenID = Long.toString(woTaskForm.getToken().getId());
    	
        if (!tokenTasksMap.containsKey(tokenID)) {
            tokenTasksMap.put(tokenID, new ArrayList<WorkOrderTaskForm>());
        }
        
        tokenTasksMap.get(tokenID).add(woTaskForm);        
    }        

    /**
     * This method determines if a task uses an action or a task.
     * 
     * @param node
     * @return true, if task has an action driving to it
     */
    private boolean isShowLink(Node node)
    {
    	//Automatic task with automated action
        if (node instanceof AutomaticTaskNode && ((AutomaticTaskNode) node).getResourceGroupID() != null) 
        { 
        	return true;
        }
        
        //Automatic task with manual executable action
        if (node instanceof NodeGroup && ((NodeGroup) node).getResourceGroupID() != null) 
        { 
        	return true;
        }
        
        // Start state or Resource Task.
        // Should the UserTask and Resource Task be unified into one?
        if (node instanceof StartState) 
        { 
        	return true;
        }
        
        return false;
    }

    /**
     * This method finds the resource name
     * 
     * @param node - Node
     * 
     * @return String
     */
    private String getResourceGroupName(Node node) 
    {
        // Returns null when the node has no resource group, its id is null, the group is not
        // found, or the lookup throws. A lookup failure is logged, not rethrown.
        if (node instanceof ResourceGroupAware) 
        {
            ResourceGroupAware resourceNode = (ResourceGroupAware) node;
            
            ResourceGroup group = null;
            if (resourceNode.getResourceGroupID() != null) 
            {
                try 
                {
					group = ResourceManager.getInstance().getResourceGroup(resourceNode.getResourceGroupID());
				} 
                catch (FinderException fe) 
				{
					logger.warn("Exception in finding resource group for id: " 
						+ resourceNode.getResourceGroupID(), fe);
				}
				
				if (group != null)
				{
					logger.debug("Resource Group Name: " + group.getName());
					return group.getName();
				}
            }
        }

        return null;
    }
    
    /**
     * This method returns workOrderTaskDetailsList
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ActionForward getWorkOrderTaskDetails(ActionMapping mapping, ActionForm form, 
    		HttpServletRequest request, HttpServletResponse response) throws Exception 
    {        
    	WorkOrderTaskDetailsForm workOrderTaskDetailsForm = (WorkOrderTaskDetailsForm) form;                       
        
    	SearchCriteria searchCriteria = workOrderTaskDetailsForm.getSearchCriteria();
        String sortColumn = null;
		SortingOrder sortingOrder = SortingOrder.DESCENDING;
		// When several non-variable parameters carry a sort order, the last one wins. With none,
		// no column is set and the order stays descending.
		for (SearchParameterBase baseValue : searchCriteria.getSearchList()) 
		{
			if (baseValue.getSortingOrder() != null && !baseValue.isVarInstance()) 
			{
				sortColumn = baseValue.getFieldName();
				sortingOrder = baseValue.getSortingOrder();
			}
		}

        // -1 means we don't print task index
        int iteration = -1, numIterations = -1;
        List<WorkflowMessageLog> listMessageLogs;
        // A current-task key other than -1 selects the running task's messages; otherwise the
        // history key is used.
        if (workOrderTaskDetailsForm.getCurrentTaskMessagesKey() != -1)
        {
        	listMessageLogs =
                WorkflowLogManager.getInstance().getCurrentTaskMessages(workOrderTaskDetailsForm
                        .getCurrentTaskMessagesKey(), searchCriteria.getRecordsCount(),
                        searchCriteria.getStartingRecordNumber(), sortColumn, sortingOrder);
            iteration =
                WorkflowLogManager.getInstance().getCurrentTaskIteration(
                        workOrderTaskDetailsForm.getCurrentTaskMessagesKey());
            // For a running task the iteration in progress is also the count so far, e.g. a third
            // run is labelled "[3/3]".
            numIterations = iteration;
        } 
        else 
        {
        	listMessageLogs =
                WorkflowLogManager.getInstance().getHistoryTaskMessages(workOrderTaskDetailsForm
                        .getHistoryTaskMessagesKey(), searchCriteria.getRecordsCount(),
                        searchCriteria.getStartingRecordNumber(), sortColumn, sortingOrder);            
            numIterations =
                WorkflowLogManager.getInstance().getHistoryTaskNumIterations(
                        workOrderTaskDetailsForm.getHistoryTaskMessagesKey());         
            // The iteration is looked up only for repeated history tasks, e.g. the second of three
            // runs is labelled "[2/3]".
            if (numIterations > 1) 
            {
                iteration =
                    WorkflowLogManager.getInstance().getHistoryTaskIteration(
                            workOrderTaskDetailsForm.getHistoryTaskMessagesKey());
            } 
        }
        
        // A single iteration is never labelled, so a first run reads just the task name.
        if (iteration != -1 && numIterations > 1) 
        {
            workOrderTaskDetailsForm.setTaskName(workOrderTaskDetailsForm.getTaskName()
                    + " [" + iteration + "/" + numIterations + "]");
        }

        Collection<WorkflowMessageLogForm> logForms = new ArrayList<WorkflowMessageLogForm>();
        for (WorkflowMessageLog workflowMessageLog : listMessageLogs) 
        {
            // If the message is an XML, the XML is formatted.	
        	// This is just a view issue, nothing to do with stored XML,
            // so good place to change it.
            formatMessage(workflowMessageLog);

            WorkflowMessageLogForm workflowMessageLogForm = new WorkflowMessageLogForm(
                    workflowMessageLog);
            // Empty strings rather than null are handed to the view for missing names.
            String resourceName = "";
            if (workflowMessageLog.getResource() != null
                    && workflowMessageLog.getResource().getName() != null) 
            {
            	resourceName = workflowMessageLog.getResource().getName();
            }
            workflowMessageLogForm.setResourceName(resourceName);
            String resourceGroupName = "";
            if (workOrderTaskDetailsForm.getResourceGroupName() != null) 
            {
            	resourceGroupName = workOrderTaskDetailsForm.getResourceGroupName();
            }
            workflowMessageLogForm.setResourceGroupName(resourceGroupName);
            logForms.add(workflowMessageLogForm);
        }
        
        workOrderTaskDetailsForm.setWorkflowMessageLogs(logForms);
        int iTotalRecords = 0;
        // The total uses the same key choice as the message query above, so the page and the count
        // refer to the same task.
        if(workOrderTaskDetailsForm.getCurrentTaskMessagesKey() !=-1)
        {
        	iTotalRecords = WorkflowLogManager.getInstance().getCurrentTaskMessagesCount(workOrderTaskDetailsForm.getCurrentTaskMessagesKey());
        }
        else
        {
        	iTotalRecords = WorkflowLogManager.getInstance().getHistoryTaskMessagesCount(workOrderTaskDetailsForm.getHistoryTaskMessagesKey());
        }
        
        logger.debug("Total number of records -->" + iTotalRecords);        
        workOrderTaskDetailsForm.setTotalRecords(iTotalRecords);
        PaginationAndSortingForm paginationAndSortingForm = (PaginationAndSortingForm) workOrderTaskDetailsForm;      
        request.setAttribute("Search_Criteria", paginationAndSortingForm);
        
        return mapping.findForward(FORWARD_TO_TASK_DETAILS);
    }
    
    private void formatMessage(WorkflowMessageLog messageLog)
    {
    	String msg = messageLog.getMessage();
    	if(msg != null)
    	{
    		try
    		{
    			// Any failure while parsing or transforming is logged, and the message keeps its
    			// original text.
    			Document xml = XMLDocumentUtility.loadXml(msg);
    			StringWriter stringWriter = new StringWriter();    			
    			TransformerFactory tf = TransformerFactory.newInstance();    			
    		    Transformer transformer = tf.newTransformer();    		    
    		    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    		    // Serializer property of the Apache XSLT implementation that sets the indent width
    		    // to 4 spaces. INDENT alone breaks lines but may not indent them.
    		    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

    		    DOMSource source = new DOMSource(xml.getDocumentElement());
    		    StreamResult result = new StreamResult(stringWriter);
    		    transformer.transform(source, result);
    		    msg = stringWriter.getBuffer().toString();

    		    // Only the in-memory log object is changed.
    		    messageLog.setMessage(msg);
    		}
    		catch(Exception e)
    		{
    			logger.warn("Failed to load the Message XML into a document.", e);
    		}
    	}
    }
}
