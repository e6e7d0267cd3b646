package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.driver.EngineDriver;
import com.sysavio.workflow.driver.IEngineDriver;
import com.sysavio.workflow.web.formbeans.WorkOrderTemplateForm;
import com.sysavio.workflow.web.util.TaskFormParameter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.jbpm.context.def.VariableAccess;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.taskmgmt.def.Task;

/**
 * This class contains implementation of the work order management functionality. Functionality includes creating
 * work orders, selecting templates, and web page navigation.
 * <br><br>
 */
public class WorkOrderDispatchAction extends BaseDispatchAction
{
	/** Logger for this class. */
	private static final Logger logger = Logger.getLogger(WorkOrderDispatchAction.class);

	/** Default Error msg */
	private final String noTemplateError = "Please select a template.";

	/**
	 * Setting up the process of creating a work order. Method first clears the template name and sets the
	 * default priority on the Action Form, and returns the CreateWO ActionForward.
	 *
	 * @param mapping - The ActionMapping used to select this instance.
	 * @param form - The optional ActionForm bean, containing the following variables:
	 *  					templateName - Name of the Template by which it is recognized in the engine.
	 * 					 	paramValue - fetch parameter values based on different process template.
	 * @param request - HttpServletRequest instance encapsulates request details.
	 * @param response - HttpServletResponse instance encapsulates response details.
	 *              		
	 * @return ActionForward -  ActionForward instance describing where and how
	 *         control should be forwarded
	 *            	
	 * @throws Exception -  if business logic throws an exception
	 */
	public ActionForward createWorkOrderSetup(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		log.debug("Inside createWorkOrderSetup.");

		WorkOrderTemplateForm workOrderForm = (WorkOrderTemplateForm) form;
		
		// Clear the template name and use the default priority.
		workOrderForm.setTemplateName("");
		
		// The priority is stored as a constant name so createWorkOrder can convert it back with
		// valueOf.
		workOrderForm.setPriority(ProcessPriority.NORMAL.toString());

		return mapping.findForward("CreateWO");
	}

	/**
	 * Selecting the template for the new work order. Method first retrieves the form attribute, instance of the ActionForm bean,
	 * and returns the CreateWO ActionForward.
	 * 
	 * @param mapping - The ActionMapping used to select this instance.
	 * @param form - The optional ActionForm bean, containing the following variables:
	 *  				templateName - Name of the Template by which it is recognized in the engine.
	 * 					paramValue - fetch parameter values based on different process template.	
	 * @param request - HttpServletRequest instance encapsulates request details.
	 * @param response - HttpServletResponse instance encapsulates response details.
	 *              		
	 * @return ActionForward -  ActionForward instance describing where and how
	 *         control should be forwarded.
	 *            	
	 * @throws Exception -  if business logic throws an exception
	 */
	public ActionForward selectTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		log.debug("Inside selectTemplate.");

		WorkOrderTemplateForm workOrderForm = (WorkOrderTemplateForm) form;
		
		IEngineDriver engineDriver = EngineDriver.getInstance();

		// Get template name.
		String templateName = workOrderForm.getTemplateName();

		// An empty or missing name goes back to the input page with an error before any definition
		// is looked up.
		if (templateName == null || templateName.length() == 0)
		{
			return handleInvalidateTemplateId(mapping, request);

		}
		// Get a process definition.
		ProcessDefinition processDef = engineDriver.getTemplateLoaderService().getProcessDefinitionByName(templateName);

		// Set the WorkOrder params, as a list of TaskFormParameter.
		workOrderForm.setWorkOrderParams(getProcessVariables(processDef));

		logger.debug("Saving token...");

		// The transaction token saved here is what lets createWorkOrder accept a single submission
		// of this form.
		saveToken(request);

		return mapping.findForward("CreateWO");
	}

	/**
	 * Creating a work order. Method fetches the template by its name, creates a work flow process from it with the
	 * selected priority and parameter values, starts it and returns the WOCreated ActionForward. An invalid
	 * transaction token returns to the CreateWO forward instead.
	 * 
	 * @param mapping - The ActionMapping used to select this instance.
	 * @param form - The optional ActionForm bean, containing the following variables:
	 *  					templateName - Name of the Template by which it is recognized in the engine.
	 * 					 	paramValue - fetch parameter values based on different process template.
	 * @param request - HttpServletRequest instance encapsulates request details.
	 * @param response - HttpServletResponse instance encapsulates response details.
	 * @return ActionForward -  ActionForward instance describing where and how control should be forwarded
	 * @throws Exception -  if business logic throws an exception
	 */
	public ActionForward createWorkOrder(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		WorkOrderTemplateForm workOrderForm = (WorkOrderTemplateForm) form;

		String templateName = workOrderForm.getTemplateName();
		
		// isTokenValid with reset set to true consumes the token saved by selectTemplate, so a
		// resubmitted or repeated create request fails this check and does not create a second
		// process.
		if (!isTokenValid(request, true))
		{
			// On an invalid token the template name is cleared. If a name had been submitted, a
			// fresh token is saved and the creation form is shown again instead of creating the
			// process.
			workOrderForm.setTemplateName("");

			if (templateName == null || templateName.length() == 0)
			{
				return handleInvalidateTemplateId(mapping, request);

			}
			else
			{
				saveToken(request);

				return mapping.findForward("CreateWO");

			}
		}
		else
		{
			if (templateName == null || templateName.length() == 0)
			{
				return handleInvalidateTemplateId(mapping, request);
			}
		}

		// Get engine driver instance.
		IEngineDriver driver = EngineDriver.getInstance();
		
		// Any failure below is logged and rethrown, so WOCreated is only returned when the work
		// order was created and started.
		try
		{
			ProcessDefinition template = driver.getTemplateLoaderService()
				.getProcessDefinitionByName(templateName);
			
			// valueOf needs the exact constant name. createWorkOrderSetup seeds NORMAL in that
			// form, and any other string throws here.
			ProcessPriority priority = ProcessPriority.valueOf(workOrderForm.getPriority());
			
			Map<String, Object> variables = new HashMap<String, Object>();

			// Get list of process work params.
			List<TaskFormParameter> parameters = getProcessVariables(template);

			// Get the value params based on different template.
			String[] values = workOrderForm.getParamValue();
						
			// Submitted values are paired by position with the start task's variables, so
			// paramValue must follow the order from getProcessVariables. More values than
			// variables throws inside the try, and fewer values leave the remaining variables
			// unset.
			for (int i = 0; i < values.length; i++)
			{
				variables.put(parameters.get(i).getName(), values[i]);
			}
			
			// Create the process with the variables.
			WorkflowProcess process = driver.getProcessManagerService().create(template, priority, variables)
					.getProcessInstance();

			logger.info(process + ", template " + template.getName());

			request.setAttribute("workOrderNumber", process.getId());

			// The estimate is computed, and both request attributes are set, before the root token
			// is started, so they are present even when start fails. A failed estimate is logged
			// and does not stop the start.
			try
			{
				Date duration = driver.getProgressTrackingStrategy().calculateTime(process);
				
				String time = getEstimatedTime(duration);
				
				// setting the duration with process.
				request.setAttribute("duration", time);
			}
			catch (Exception e)
			{
				logger.error("Failed to estimate workorder duration", e);
			}
			
			driver.getProcessManagerService().start(process.getRootToken());
		}
		catch (Exception e)
		{
			logger.error("Failed to create workorder", e);
			throw e;
		}
		
		return mapping.findForward("WOCreated");
	}

	/**
	 * Adds the missing template error and returns the input forward.
	 * <br><br>
	 * @param mapping - The ActionMapping used to select this instance.
	 * @param request - HttpServletRequest instance encapsulates request details.
	 * @return ActionForward -  ActionForward instance describing where and how control should be forwarded
	 */
	private ActionForward handleInvalidateTemplateId(ActionMapping mapping, HttpServletRequest request)
	{
		ActionMessages errors = new ActionMessages();
		
		// The false flag shows noTemplateError as literal text rather than looking it up as a
		// resource key.
		errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(noTemplateError, false));

		logger.debug("Adding error:"+noTemplateError);
		
		saveErrors(request, errors);

		// Returns to the mapping's input page, where the saved errors are shown.
		return mapping.getInputForward();
	}
	
	/**
	 * Return Estimated time for the selected Template.
	 * <br><br>
	 * @param duration - Date object.
	 * @return String 
	 */
	private String getEstimatedTime(Date duration)
	{
		Calendar calendar = new GregorianCalendar();
		// set the calendar to the the target date.
		calendar.setTime(duration);

		// The Date is read as a length of time. Whole hours and the remaining minutes both come
		// from the raw milliseconds. For example, 5,400,000 ms gives "1 hour(s) and 30 minute(s)".
		long hours = duration.getTime()/(60 * 60 * 1000);
		long minutes = (duration.getTime() / (60 * 1000)) % 60;

		// format the estimated date string.
		String time = "" + hours + " hour(s) and " + minutes + " minute(s)";

		return time;

	}
	
	/**
	 * Get the variables associated with the selected process definition.
	 * <br><br>
	 * @param processDef - The process definition.
	 * @return List - List of TaskFormParameter objects.
	 */
	private List<TaskFormParameter> getProcessVariables(ProcessDefinition processDef)
	{
		List<TaskFormParameter> processParams = new ArrayList<TaskFormParameter>();

		// Only the start task's variable accesses become parameters. A definition without a start
		// task yields an empty list. The list order is the order that createWorkOrder matches the
		// form's values against.
		Task startTask = processDef.getTaskMgmtDefinition().getStartTask();

		if (startTask != null)
		{
			List taskVarList = startTask.getTaskController().getVariableAccesses();

			for (Object obj : taskVarList)
			{
				VariableAccess access = (VariableAccess) obj;

				TaskFormParameter parameter = new TaskFormParameter(access);

				processParams.add(parameter);

			}

		}

		return processParams;

	}
}
