package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.EngineDriver;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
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
 * Action class that displays various pages regarding workorders.
 */
public class WorkOrderDispatchAction extends BaseDispatchAction
{
    private static final Logger logger = Logger.getLogger(WorkOrderDispatchAction.class);	
    private final String noTemplateError = "Please select a template.";
    private static final String ERROR_MESSAGE = "error.templates.msg";
    private static final String INFO_MESSAGE = "infoMessages";

    /**
     * Prepares the create workorder screen with a blank template name and normal priority.
     */
    public ActionForward createWorkOrderSetup(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        log.debug("Inside createWorkOrderSetup.");
        WorkOrderTemplateForm workOrderForm = (WorkOrderTemplateForm) form;

        // Set the form value to blank the first time the user visits the screen.
        workOrderForm.setTemplateName("");

        // Use the normal priority.
        workOrderForm.setPriority(ProcessPriority.NORMAL.toString());
            
        return mapping.findForward("CreateWO");
    }

    /**
     * Event handler for a user selecting a template. Takes the form value which will be the name of the template, and
     * loads the template. If successful, will load the parameters needed to create a work order for a template
     * and store them in the form, and forward to the createWOSetup jsp.
     * If a template wasn't found with the provided name, we're going to add a message to the errors and forward
     * to the createWOSetup jsp so the user can enter in a template name they want.
     * 
     * @param mapping The ActionMapping used to select this instance
     * @param form The optional ActionForm bean for this request (if any)
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are creating
     * @return The facet that is responsible for the next step.
     * @exception Exception Any exception condition that is thrown while handling the request
     */
    public ActionForward selectTemplate(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response)
		throws Exception
    {
        log.debug("Inside selectTemplate.");
        WorkOrderTemplateForm workOrderForm = (WorkOrderTemplateForm) form;
        ITemplateLoaderService service = (ITemplateLoaderService) ServiceRegistry
                .getDefault().lookup(ITemplateLoaderService.class);
        String name = workOrderForm.getTemplateName();
        
        /* Make sure they actually entered in a template name.*/
        ActionMessages errors = new ActionMessages();
        if(name == null || name.length() == 0)
        {
        	return handleInvalidateTemplateId(mapping, request);
        }
        ProcessDefinition processTemplate = service.getProcessDefinitionByName(name);
        if (processTemplate != null)
        {
        	workOrderForm.setWorkOrderParams(getProcessVariables(processTemplate));
        }
        else  // Template null. Go back to workorder screen since user entered in invalid template
        {
        	workOrderForm.setTemplateName("");
			errors.add(INFO_MESSAGE, new ActionMessage(ERROR_MESSAGE, name));
			saveErrors(request, errors);
        }
        logger.debug("Saving token...");
        saveToken(request);
        return mapping.findForward("CreateWO");
    }

    /**
     * Creates a process from the template, with the corresponding name and priority. 
     * 
     * @param mapping The ActionMapping used to select this instance
     * @param form The optional ActionForm bean for this request (if any)
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are creating
     * @return The facet that is responsible for the next step.
     * @exception Exception Any exception condition that is thrown while handling the request
     */
    public ActionForward createWorkOrder(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response)
		throws Exception
    {
        WorkOrderTemplateForm workOrderForm = (WorkOrderTemplateForm) form;
        String name = workOrderForm.getTemplateName();
        if (!isTokenValid(request, true)) 
        {
    		/* Invalid token. Browser refreshed and errors saved*/
        	// Remove the template name to force the user to have to select a vlaid template again. This is mostly to
        	// update the screen and show that the user no longer has a template associated with it.
    		workOrderForm.setTemplateName("");	
    		if(name == null || name.length() == 0)
            {
            	return handleInvalidateTemplateId(mapping, request);
            }
    		saveToken(request);
        	return mapping.findForward("CreateWO");
		}
        if(name != null && name.length() != 0)
        {
        	// Template name exists. Case forwarding from selectTemplate
            ServiceRegistry registry = ServiceRegistry.getDefault();
            IProcessManagerService service = (IProcessManagerService)registry.lookup(IProcessManagerService.class);
	        try
	        {
	            ITemplateLoaderService loader = (ITemplateLoaderService)registry.lookup(ITemplateLoaderService.class);
	            ProcessDefinition template = loader.getProcessDefinitionByName(name);
	            ProcessPriority priority = ProcessPriority.valueOf(workOrderForm.getPriority());
	            Map<String, Object> variables = new HashMap<String, Object>();
	            
	            List<TaskFormParameter> parameters = getProcessVariables(template);
	            String[] values = workOrderForm.getParamValue();
	            if(values != null)
	            {
		            for (int i = 0; i < values.length; i++)
		            {
		                variables.put(parameters.get(i).getName(), values[i]);
		            }
	            }
	            WorkflowProcess process  = (WorkflowProcess)service.create(
	                    template, priority, variables).getProcessInstance();
	            logger.info(process + ", template " + template.getName());
	            request.setAttribute("workOrderNumber", process.getId());
	            try
	            {
	                Date duration = EngineDriver.getInstance().getProgressTrackingStrategy().calculateTime(process);
	                String time = getEstimatedTime(duration);
	                request.setAttribute("duration", time);
	            }
	            catch (Exception e)
	            {
	                logger.error("Failed to estimate workorder duration", e);
	            }
	            service.start(process.getRootToken());
	        }
	        catch (Exception e)
	        {
	            logger.error("Failed to create workorder", e);
	            ActionMessages errors = new ActionMessages();
	            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("Failed to create work order.", false));
	            saveErrors(request, errors);
	            saveToken(request);
	            return mapping.findForward("CreateWO");
	        }
	        return mapping.findForward("WOCreated");
        }
        else
        {
        	return handleInvalidateTemplateId(mapping, request);
        }
    }
    
    /**
     *  Typically means a user didn't select a template name from the dropdown.
     *  Creates an error message and saves it, along with forwarding to the input page.
     * @param mapping The ActionMapping used to select this instance
     * @param request The HTTP request we are processing
     * @return The facet that is responsible for the next step.
     */
    private ActionForward handleInvalidateTemplateId(ActionMapping mapping, HttpServletRequest request) {
    	ActionMessages errors = new ActionMessages();
    	errors.add(org.apache.struts.action.ActionMessages.GLOBAL_MESSAGE,new ActionMessage(noTemplateError,false));
    	logger.debug("Adding error:" + noTemplateError);
    	saveErrors(request, errors);
    	return mapping.getInputForward();
    }

    /**
     * Gets the approximate time until completion of a workorder in
     * number of hours and minutes as a string
     * 
     * @param duration
     * @return The formatted amount of time as a string
     */
    private String getEstimatedTime(Date duration)
    {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(duration);
        long hours = duration.getTime()/3600000L;
        String time = hours + " hour(s) and " + (duration.getTime() / 60000L) % 60 + " minute(s)"; 
        return time;
    }
 
    /**
     * Gets all the fields required for a particular process definition. This
     * compiles a list of the variables of the template's start task,
     * each wrapped in a TaskFormParameter.
     * 
     * @param processDef The process definition to retrieve the variables from.
     *
     * @return 
     *      A list of TaskFormParameter's that are needed to create the process.
     */
    private List<TaskFormParameter> getProcessVariables(ProcessDefinition processDef)
    {
        List<TaskFormParameter> processParams = new ArrayList<TaskFormParameter>();

        Task startTask = processDef.getTaskMgmtDefinition().getStartTask();
        if(startTask != null)
        {
            // get the variable accesses and display the variable names in the form
            List taskVarList = startTask.getTaskController().getVariableAccesses();
            for (Object obj : taskVarList)
            {
                VariableAccess variableAccess = (VariableAccess) obj;
                TaskFormParameter parameter = new TaskFormParameter(variableAccess);
                processParams.add(parameter);
            }
        }
        return processParams;
    }
}
