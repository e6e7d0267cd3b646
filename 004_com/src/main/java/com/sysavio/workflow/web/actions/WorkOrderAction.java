package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowProcessNote;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.web.formbeans.WorkOrderForm;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class WorkOrderAction extends BaseDispatchAction
{

	private static final String FORWARD_ACTION = "WorkOrderDetail";
	private static final String FORWARD_DASHBOARD_ACTION = "Dashboard";
	private ServiceRegistry registry = ServiceRegistry.getDefault();
	
	private static final Logger logger = Logger.getLogger(WorkOrderAction.class);
	
	/**
	 * Reload the work order using its ID
	 * 
	 * @param map
	 * @param actionform
	 * @param request
	 * @param response
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward getWorkOrder(ActionMapping map, ActionForm actionform,
	        HttpServletRequest request, HttpServletResponse response)
	        throws Exception {
		WorkOrderForm form = (WorkOrderForm) actionform;
		long id = form.getId();
		
		List<ProcessPriority> priorities = Arrays.asList(ProcessPriority.values());
		form.setPriorityList(priorities);
		
		logger.debug("Loading process " + id + " from the driver");
		WorkflowProcess process;
		process = (registry.lookup(IPersistenceService.class).get(form
				.getId()));
		
		form.setProcess(process);
		form.setPriority(process.getPriority().toString());
		if (process.getNote() != null)
			form.setText(process.getNote().getText());
    	 return map.findForward(FORWARD_ACTION);
	}
	
	/**
	 * Pause a work order
	 * 
	 * @param map
	 * @param actionform
	 * @param request
	 * @param response
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward pauseWorkOrder(ActionMapping map,
			ActionForm actionform, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String forward = FORWARD_DASHBOARD_ACTION;
		WorkOrderForm form = (WorkOrderForm) actionform;

		try {
			// load token from the driver
			CustomToken token = registry.lookup(IPersistenceService.class).get(
					form.getId()).getRootToken();

			// pause
			registry.lookup(IProcessManagerService.class).pause(token);	
			forward = FORWARD_DASHBOARD_ACTION;
		}

		catch (Exception e) {
			logger.error("Failed to pause", e);
			throw e;

		}

		return map.findForward(forward);
	}
	
	/**
	 * Resume a paused work order
	 * 
	 * @param map
	 * @param actionform
	 * @param request
	 * @param response
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward resumeWorkOrder(ActionMapping map,
			ActionForm actionform, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String forward = FORWARD_DASHBOARD_ACTION;
		WorkOrderForm form = (WorkOrderForm) actionform;

		try {
			// load token from the driver
			CustomToken token = registry.lookup(IPersistenceService.class).get(
					form.getId()).getRootToken();

			// resume
			registry.lookup(IProcessManagerService.class).resume(token);	
			forward = FORWARD_DASHBOARD_ACTION;
		}

		catch (Exception e) {
			logger.error("Failed to resume", e);
			throw e;
		}

		return map.findForward(forward);
	}
	
	/**
	 * Restart a work order
	 * 
	 * @param map
	 * @param actionform
	 * @param request
	 * @param response
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward restartWorkOrder(ActionMapping map,
			ActionForm actionform, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String forward = FORWARD_DASHBOARD_ACTION;
		WorkOrderForm form = (WorkOrderForm) actionform;

		try {
			// load the process from the driver
			WorkflowProcess process = registry.lookup(IPersistenceService.class).get(
					form.getId()); 

			// restart
			registry.lookup(IProcessManagerService.class).restart(process.getId());	
			forward = FORWARD_DASHBOARD_ACTION;
		}

		catch (Exception e) {
			logger.error("Failed to restart", e);
			throw e;
		}

		return map.findForward(forward);
	}
	
	/**
	 * Retry a work order by resuming its root token
	 * 
	 * @param map
	 * @param actionform
	 * @param request
	 * @param response
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward retryWorkOrder(ActionMapping map,
			ActionForm actionform, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String forward = FORWARD_DASHBOARD_ACTION;
		WorkOrderForm form = (WorkOrderForm) actionform;
		try {
		// load token from the driver
		CustomToken token = registry.lookup(IPersistenceService.class).get(form.getId()).getRootToken();
		
		// resume
        registry.lookup(IProcessManagerService.class).resume(token);
        forward = FORWARD_DASHBOARD_ACTION;
		}catch(Exception e){
			logger.error("Failed to retry",e);
			throw e;
		}
        return map.findForward(forward);
	}
	
	/**
	 * Cancel a work order
	 * 
	 * @param map
	 * @param actionform
	 * @param request
	 * @param response
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward cancelWorkOrder(ActionMapping map,ActionForm actionform,
	        HttpServletRequest request,
	        HttpServletResponse response)
	throws Exception
	{
		String forward = FORWARD_DASHBOARD_ACTION;
		WorkOrderForm form = (WorkOrderForm) actionform;
		try
		{
			// load the token from the driver
			CustomToken token = registry.lookup(IPersistenceService.class).get(form.getId()).getRootToken();
			registry.lookup(IProcessManagerService.class).cancel(token);
		 	forward =	FORWARD_DASHBOARD_ACTION;
		}
		catch(Exception e)
		{
			logger.error("Failed to cancel work order", e);
			throw e;
		}

	return map.findForward(forward);
	}
	
	/**
	 * Save the details of a the workorder, and reload the details 
	 * 
	 * @param map
	 * @param actionform
	 * @param request
	 * @param response
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward saveWorkOrder(ActionMapping map, ActionForm actionform,
	        HttpServletRequest request,
	        HttpServletResponse response)
	throws Exception
	{
		WorkOrderForm form = (WorkOrderForm) actionform;
		try
		{
			
			// load the process from the driver
			WorkflowProcess process = registry.lookup(IPersistenceService.class).get(form.getId());
			ProcessPriority priority = ProcessPriority.valueOf(form.getPriority());
			
			// set new priority in the driver
			registry.lookup(IProcessManagerService.class).setPriority(process,priority);
			
			// set new note on the process
			String  text = form.getText();
			if(text!=null && text.trim().length()>0 )
			{
				WorkflowProcessNote note = process.getNote();
				if(note==null)
				{
					note = new WorkflowProcessNote();
					process.setNote(note);
				}
				note.setText(form.getText());
			}
			// save to the driver
			registry.lookup(IPersistenceService.class).save(process);
		}
		catch(Exception e)
		{
			logger.error("Failed to save",e);  
			throw e;
		}
		
		ActionMessages actionMessages =  new ActionMessages();
		actionMessages.add("workorder.saved.successfully",new ActionMessage("workorder.saved.successfully",true));
		addMessages(request, actionMessages);
	  return getWorkOrder(map,actionform,request,response);
	}
	
	/**
	 * Delete the work order
	 * 
	 * @param map
	 * @param actionform
	 * @param request
	 * @param response
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward deleteWorkOrder(ActionMapping map, ActionForm actionform,
	        HttpServletRequest request,
	        HttpServletResponse response)
	throws Exception
	{
		String forward = FORWARD_DASHBOARD_ACTION;
		WorkOrderForm form = (WorkOrderForm) actionform;
		try
		{
			// load the process from the driver
			WorkflowProcess process = registry.lookup(IPersistenceService.class).get(form.getId());
			registry.lookup(IProcessManagerService.class).delete(process);
			forward = FORWARD_DASHBOARD_ACTION;

		}
		catch(Exception e)
		{
			logger.error("Failed to delete the work order", e);  
			throw e;
		}
		return map.findForward(forward);
	}
    
	
	
}
