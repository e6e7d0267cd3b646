package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowProcessNote;
import com.sysavio.workflow.driver.EngineDriver;
import com.sysavio.workflow.driver.IEngineDriver;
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

/**
 * This class contains implementation of the work order management functionality. 
 * Implements BaseDispatchAction Class Methods : deleteWorkOrder - delete a work
 * order. cancelWorkOrder - cancel a work order. getWorkOrder - get an existing
 * work order. pauseWorkOrder - pause a work order. resumeWorkOrder - resume a
 * work order. retryWorkOrder - retry a work order. saveWorkOrder - save a work
 * order details. restartWorkOrder - restart an existing work order.
 */
public class WorkOrderAction extends BaseDispatchAction
{
	/** Default Work order detail forward action name.    */
	private static final String FORWARD_ACTION = "WorkOrderDetail";

	/** Default Dash Board forward action name.    */
	private static final String FORWARD_DASHBOARD_ACTION = "Dashboard";

	/** Holds engine driver. */
	private IEngineDriver driver = EngineDriver.getInstance();

	/** Logger for this class.   */
	private static final Logger logger = Logger.getLogger(WorkOrderAction.class);

	/**
	 * Get a work order. which is an instance of the process execution. Method first get the details of the work order
	 * to be fetched from the engine, add it in the workOrderForm obj and returns ActionForward
	 * to the work order detail view.
	 *
	 * @param mapping - The ActionMapping used to select this instance
	 * @param form - The optional ActionForm bean
	 * @param request - HttpServletRequest instance encapsulates request details
	 * @param response - HttpServletResponse instance encapsulates response details
	 *              		
	 * @return ActionForward -  ActionForward instance describing where and how
	 *         control should be forwarded
	 *            	
	 * @throws Exception -  if business logic throws an exception
	 */
	public ActionForward getWorkOrder(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		WorkOrderForm workOrderForm = (WorkOrderForm) form;
		long id = workOrderForm.getId();
		
		// get list of priorities to have choice
		List<ProcessPriority> priorities = Arrays.asList(ProcessPriority.values());
		
		// setting the available priorities on the form.
		workOrderForm.setPriorityList(priorities);
		
		logger.debug( "Loading process " + id + " from the driver");

		WorkflowProcess process = driver.get(workOrderForm.getId());

		workOrderForm.setProcess(process);

		// The priority is kept as the enum constant's name so it matches an entry of the priority
		// list and can be turned back with valueOf when saved.
		workOrderForm.setPriority(process.getPriority().toString());
			
		// Without a note, the form's text is left as it was instead of being cleared.
		if (process.getNote() != null)
		{
			workOrderForm.setText(process.getNote().getText());
		}
		
		return mapping.findForward(FORWARD_ACTION);
		}

	/**
	 * Pause a work order. which is an instance of the process execution. Method first get the details of the work order
	 * to be fetched from the engine, pauses the process based on its workOrderForm obj and returns ActionForward
	 * to the dashboard.
	 *
	 * @param mapping - The ActionMapping used to select this instance
	 * @param form - The optional ActionForm bean
	 * @param request - HttpServletRequest instance encapsulates request details
	 * @param response - HttpServletResponse instance encapsulates response details
	 *              		
	 * @return ActionForward -  ActionForward instance describing where and how
	 *         control should be forwarded
	 *            	
	 * @throws Exception -  if business logic throws an exception
	 */
	public ActionForward pauseWorkOrder(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		String forward = FORWARD_DASHBOARD_ACTION;

		// Retrieving  workOrder Form attributes.
		WorkOrderForm workOrderForm = (WorkOrderForm) form;

		// Any failure while loading or pausing is logged and rethrown.
		try
		{
			// Get workflow process and its root token.
			CustomToken token = driver.get(workOrderForm.getId()).getRootToken();
			
			// Pause the process.
			driver.getProcessManagerService().pause(token);

			forward = FORWARD_DASHBOARD_ACTION;

		}
		catch (Exception e)
		{
			logger.error( "Failed to pause" , e);

			throw e;
		}

		return mapping.findForward(forward);
	}

	/**
	 * Resume a work order. which is an instance of the process execution. Method first get the details of the work order
	 * to be fetched from the engine, resumes the process based on its workOrderForm obj and returns ActionForward
	 * to the dashboard.
	 *
	 * @param mapping - The ActionMapping used to select this instance
	 * @param form - The optional ActionForm bean
	 * @param request - HttpServletRequest instance encapsulates request details
	 * @param response - HttpServletResponse instance encapsulates response details
	 *              		
	 * @return ActionForward -  ActionForward instance describing where and how
	 *         control should be forwarded
	 *            	
	 * @throws Exception -  if business logic throws an exception
	 */
	public ActionForward resumeWorkOrder(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		String forward = FORWARD_DASHBOARD_ACTION;

		// Retrieving  workOrder Form attributes.
		WorkOrderForm workOrderForm = (WorkOrderForm) form;

		// As in pauseWorkOrder, a failure is logged and rethrown.
		try
		{
			// Get workflow process and its root token.
			CustomToken token = driver.get(workOrderForm.getId()).getRootToken();
			
			// Resume the process.
			driver.getProcessManagerService().resume(token);

			forward = FORWARD_DASHBOARD_ACTION;
		}
		catch (Exception e)
		{
			logger.error("Failed to resume", e);

			throw e;
		}

		return mapping.findForward(forward);

	}

	/**
	 * Restarts a work order. which is an instance of the process execution. Method first get the details of the work order
	 * to be fetched from the engine, restarts the process based on its workOrderForm obj and returns ActionForward
	 * to the dashboard.
	 *
	 * @param mapping - The ActionMapping used to select this instance
	 * @param form - The optional ActionForm bean
	 * @param request - HttpServletRequest instance encapsulates request details
	 * @param response - HttpServletResponse instance encapsulates response details
	 *              		
	 * @return ActionForward -  ActionForward instance describing where and how
	 *         control should be forwarded
	 *            	
	 * @throws Exception -  if business logic throws an exception
	 */
	public ActionForward restartWorkOrder(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		String forward = FORWARD_DASHBOARD_ACTION;

		// Retrieving  workOrder Form attributes.
		WorkOrderForm workOrderForm = (WorkOrderForm) form;

		// Restart goes by the id of the loaded process, not by its root token as pause, resume and
		// cancel do. Failures are logged and rethrown.
		try
		{
			WorkflowProcess process = driver.get(workOrderForm.getId());

			// Restarting the process.
			driver.getProcessManagerService().restart(process.getId());

			forward = FORWARD_DASHBOARD_ACTION;
		}
		catch (Exception e)
		{
			logger.error("Failed to restart", e);

			throw e;
		}

		return mapping.findForward(forward);
	}

	/**
	 * Retries a work order. which is an instance of the process execution. Method first get the details of the work order
	 * to be fetched from the engine, resumes the process based on its workOrderForm obj and returns ActionForward
	 * to the dashboard.
	 *
	 * @param mapping - The ActionMapping used to select this instance
	 * @param form - The optional ActionForm bean
	 * @param request - HttpServletRequest instance encapsulates request details
	 * @param response - HttpServletResponse instance encapsulates response details
	 *              		
	 * @return ActionForward -  ActionForward instance describing where and how
	 *         control should be forwarded
	 *            	
	 * @throws Exception -  if business logic throws an exception
	 */
	public ActionForward retryWorkOrder(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		String forward = FORWARD_DASHBOARD_ACTION;

		// Retrieving  workOrder Form attributes.
		WorkOrderForm workOrderForm = (WorkOrderForm) form;

		// A retry is carried out as a resume of the root token, the same call that resumeWorkOrder
		// makes. Failures are logged and rethrown.
		try
		{
			// Get workflow process and its root token.
			CustomToken token = driver.get(workOrderForm.getId()).getRootToken();

			// Resume the process action.
			driver.getProcessManagerService().resume(token);

			forward = FORWARD_DASHBOARD_ACTION;

		}
		catch (Exception e)
		{
			logger.error("Failed to retry", e);

			throw e;
		}

		return mapping.findForward(forward);
	}

	/**
	 * Cancel a work order. which is an instance of the process execution. Method first get the details of the work order
	 * to be fetched from the engine, cancels the process based on its workOrderForm obj and returns ActionForward
	 * to the dashboard.
	 *
	 * @param mapping - The ActionMapping used to select this instance
	 * @param form - The optional ActionForm bean
	 * @param request - HttpServletRequest instance encapsulates request details
	 * @param response - HttpServletResponse instance encapsulates response details
	 *              		
	 * @return ActionForward -  ActionForward instance describing where and how
	 *         control should be forwarded
	 *            	
	 * @throws Exception -  if business logic throws an exception
	 */
	public ActionForward cancelWorkOrder(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		String forward = FORWARD_DASHBOARD_ACTION;

		// Retrieving  workOrder Form attributes.
		WorkOrderForm workOrderForm = (WorkOrderForm) form;

		// A failed cancel is logged and rethrown.
		try
		{
			// Get workflow process and its root token.
			CustomToken token = driver.get(workOrderForm.getId()).getRootToken();

			// Cancel the process action.
			driver.getProcessManagerService().cancel(token);

			forward = FORWARD_DASHBOARD_ACTION;

		}
		catch (Exception e)
		{
			logger.error("Failed to cancel work order", e);

			throw e;
		}

		return mapping.findForward(forward);
	}

	/**
	 * Saves an existing work order. which is an instance of the process execution. Method first get the details of the work order
	 * to be fetched from the engine, updates its priority and note from the workOrderForm obj, saves it and returns
	 * the work order detail view.
	 *
	 * @param mapping - The ActionMapping used to select this instance
	 * @param form - The optional ActionForm bean
	 * @param request - HttpServletRequest instance encapsulates request details
	 * @param response - HttpServletResponse instance encapsulates response details
	 *              		
	 * @return ActionForward -  ActionForward instance describing where and how
	 *         control should be forwarded
	 *            	
	 * @throws Exception -  if business logic throws an exception
	 */
	public ActionForward saveWorkOrder(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		WorkOrderForm workOrderForm = (WorkOrderForm) form;

		// As in the other actions, failures here are logged and rethrown. On failure no success
		// message is added and the detail view is not reloaded. The priority string must equal a
		// ProcessPriority constant name exactly, otherwise valueOf throws and nothing is saved.
		try
		{
			// Get the work flow process.
			WorkflowProcess process = driver.get(workOrderForm.getId());

			// Get the set priority.
			ProcessPriority priority = ProcessPriority.valueOf(workOrderForm.getPriority());

			// Sets the priority of the work order.
			driver.getProcessManagerService().setPriority(process, priority);

			// Fetches the text detail of the work order note.
			String text = workOrderForm.getText();

			// Only non-blank text updates the note.
			if (text != null && text.trim().length() > 0)
			{
				// This is reached only for non-blank text, so a blank field never clears an
				// existing note.
				WorkflowProcessNote note = process.getNote();

				if (note == null)
				{
					// A process without a note gets a new one attached before its text is set, so
					// the save below carries it.
					note = new WorkflowProcessNote();

					process.setNote(note);
				}
				
				// The text is stored as submitted, untrimmed. Trimming is used only for the blank
				// check.
				note.setText(workOrderForm.getText());
			}

			// The save runs after both the priority and the note have been changed.
			driver.save(process);

		}
		catch (Exception e)
		{
			logger.error("Failed to save", e);

			throw e;
		}

		/*
		 * No exception was thrown, so we show success message to the user.
		 */
		ActionMessages actionMessages = new ActionMessages();

		// The true flag makes the key be looked up in the message resources rather than shown as
		// literal text. The same string also names the message property.
		actionMessages.add("workorder.saved.successfully", new ActionMessage("workorder.saved.successfully", true));

		addMessages(request, actionMessages);

		// Reloading through getWorkOrder fetches the process from the driver again, refills the
		// priority list and note text, and ends on the detail view.
		return getWorkOrder(mapping, form, request, response);
	}

	/**
	 * Deletes a work order. which is an instance of the process execution. Method first get the details of the work order
	 * to be fetched from the engine, deletes the process based on its workOrderForm obj and returns ActionForward
	 * to the dashboard.
	 *
	 * @param mapping - The ActionMapping used to select this instance
	 * @param form - The optional ActionForm bean
	 * @param request - HttpServletRequest instance encapsulates request details
	 * @param response - HttpServletResponse instance encapsulates response details
	 *              		
	 * @return ActionForward -  ActionForward instance describing where and how
	 *         control should be forwarded
	 *            	
	 * @throws Exception -  if business logic throws an exception
	 */
	public ActionForward deleteWorkOrder(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		String forward = FORWARD_DASHBOARD_ACTION;

		// Retrieving  workOrder Form attributes.
		WorkOrderForm workOrderForm = (WorkOrderForm) form;

		// Delete is given the whole process object rather than a token or an id. A failure is
		// logged and rethrown.
		try
		{
			// Get a work flow process.
			WorkflowProcess process = driver.get(workOrderForm.getId());

			// Delete the process.
			driver.getProcessManagerService().delete(process);

			forward = FORWARD_DASHBOARD_ACTION;

		}
		catch (Exception e)
		{
			logger.error("Failed to delete the work order", e);

			throw e;
		}

		return mapping.findForward(forward);

	}
}
