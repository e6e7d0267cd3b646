package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.IProgressTrackingStrategy;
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
 * This Action is used specifically for creating WorkOrders. A form bean is set
 * up which exposes the template name, and params for the process instance.
 */
public class WorkOrderDispatchAction extends BaseDispatchAction
{
    private static final Logger logger = Logger.getLogger(WorkOrderDispatchAction.class);

    private final String noTemplateError = "Please select a template.";
    private static final String ERROR_MESSAGE = "error.templates.msg";
    private static final String INFO_MESSAGE = "infoMessages";

    /**
     * This is the main method that set's the process priority to normal and
     * and forwards to the WO creation dialog.
     */
    public ActionForward createWorkOrderSetup(ActionMapping mapping,
                                              ActionForm form,
                                              HttpServletRequest request,
                                              HttpServletResponse response)
            throws Exception
    {
        log.debug("Inside createWorkOrderSetup.");
        WorkOrderTemplateForm workOrderForm = ((WorkOrderTemplateForm) form);
        // The token is not saved here, so a work order can only be submitted after selectTemplate.
        workOrderForm.setTemplateName("");
        workOrderForm.setPriority(ProcessPriority.NORMAL.toString());
        return mapping.findForward("CreateWO");
    }

    /**
     * This action is performed when a template is selected on the create wo
     * page.  It retrieves the params for the selected template job definition.
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return ActionForward
     * @throws Exception
     */
    public ActionForward selectTemplate(ActionMapping mapping,
                                        ActionForm form,
                                        HttpServletRequest request,
                                        HttpServletResponse response)
            throws Exception
    {
        log.debug("Inside selectTemplate.");
        WorkOrderTemplateForm workOrderForm = ((WorkOrderTemplateForm) form);
        ITemplateLoaderService service = (ITemplateLoaderService)
            ServiceRegistry.getDefault().lookup(ITemplateLoaderService.class);
        String name = workOrderForm.getTemplateName();

        ActionMessages errors = new ActionMessages();
        if ((name == null) || (name.length() == 0))
        {
            return handleInvalidateTemplateId(mapping, request);
        }

        ProcessDefinition processTemplate = service.getTemplateByFullName(name);
        if (null != processTemplate)
        {
            workOrderForm.setWorkOrderParams(getProcessVariables(processTemplate));
        }
        else
        {
            workOrderForm.setTemplateName("");
            // The message goes under the INFO_MESSAGE property, with the unknown name as its
            // argument. The name is cleared so the page shows no selection.
            errors.add(INFO_MESSAGE, new ActionMessage(ERROR_MESSAGE, name));
            saveErrors(request, errors);
        }
        logger.debug("Saving token...");
        // A token is saved whether or not the template was found, so the following createWorkOrder
        // submit passes the token check.
        saveToken(request);
        return mapping.findForward("CreateWO");
    }

    public ActionForward createWorkOrder(ActionMapping mapping,
                                         ActionForm form,
                                         HttpServletRequest request,
                                         HttpServletResponse response)
            throws Exception
    {
        WorkOrderTemplateForm workOrderForm = ((WorkOrderTemplateForm) form);
        String name = workOrderForm.getTemplateName();

        // Passing true also clears the session token, so a repeated or replayed submit fails this
        // check and cannot start a second work order. A token exists only after selectTemplate has
        // run.
        if (!isTokenValid(request, true))
        {
            // On a stale token, the template selection is cleared and a fresh token is issued so
            // the user can pick again and resubmit.
            workOrderForm.setTemplateName("");
            if ((name == null) || (name.length() == 0))
            {
                return handleInvalidateTemplateId(mapping, request);
            }
            saveToken(request);
            return mapping.findForward("CreateWO");
        }

        if ((name == null) || (name.length() == 0))
        {
            return handleInvalidateTemplateId(mapping, request);
        }

        ServiceRegistry registry = ServiceRegistry.getDefault();
        IProcessManagerService service = (IProcessManagerService) registry
                .lookup(IProcessManagerService.class);

        try
        {
            ITemplateLoaderService templateService = (ITemplateLoaderService) registry
                    .lookup(ITemplateLoaderService.class);
            ProcessDefinition template = templateService.getTemplateByFullName(name);
            // valueOf throws for a priority that is not a ProcessPriority constant name, and that
            // exception is caught below.
            ProcessPriority priority = ProcessPriority.valueOf(workOrderForm.getPriority());
            Map<String, Object> variables = new HashMap<String,Object>();
            List<TaskFormParameter> parameters = getProcessVariables(template);

            // Building up the variables passed to start the workflow
            String values[] = workOrderForm.getParamValue();
            if (values != null)
            {
                // Values are matched to parameters by position, so getProcessVariables must return
                // them in the same order the page rendered them. More values than parameters
                // throws, and the catch below handles it.
                for (int i = 0; i < values.length; i++)
                {
                    TaskFormParameter taskForm = parameters.get(i);
                    String key = taskForm.getName();
                    String value = values[i];
                    variables.put(key, value);
                }
            }

            WorkflowProcess process = service.create(template, priority, variables ).getProcessInstance();
            logger.info(process + ", template " + template.getName());
            request.setAttribute("workOrderNumber", process.getId());

            // Template performance tracking service
            IProgressTrackingStrategy progress = (IProgressTrackingStrategy) ServiceRegistry
                    .getDefault().lookup(IProgressTrackingStrategy.class);

            try
            {
                Date duration = progress.calculateTime(process);
                String time = getEstimatedTime(duration);
                request.setAttribute("duration", time);
            }
            catch (Exception e)
            {
                logger.error("Failed to estimate workorder duration", e);
            }

            // Start runs last. A failure in the duration estimate is logged and does not stop
            // the start.
            service.start(process.getRootToken());
        }
        catch (Exception e)
        {
            // A failure is logged and the user is sent back to the creation page with an error
            // and a fresh token, so the submit can be repeated.
            logger.error("Failed to create workorder", e);
            ActionMessages errors = new ActionMessages();
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("Failed to create work order.", false));
            saveErrors(request, errors);
            saveToken(request);
            return mapping.findForward("CreateWO");
        }
        return mapping.findForward("WOCreated");
    }

    private ActionForward handleInvalidateTemplateId(ActionMapping mapping,
                                                     HttpServletRequest request)
    {
        ActionMessages errors = new ActionMessages();
        // With false, the text is shown as given rather than looked up as a resource key.
        errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(noTemplateError, false));
        logger.debug("Adding error:" + noTemplateError);
        saveErrors(request, errors);
        return mapping.getInputForward();
    }

    /**
     * This method provide's an estimate on what time the WorkOrder will
     * be completed in a user friendly time format.
     */
    private String getEstimatedTime(Date duration)
    {
        Calendar c = new GregorianCalendar();
        c.setTime(duration);
        // Hours come from the total milliseconds and can exceed 23, minutes from the remainder. For
        // example, 5,400,000 ms gives "1 hour(s) and 30 minute(s)".
        long hours = duration.getTime() / (1000L * 60 * 60);
        String time = hours + " hour(s) and " + (duration.getTime() / (1000L * 60)) % 60 + " minute(s)";
        return time;
    }

    /**
     * This method parses through the JBPM process variables and converts them
     * into a TaskFormParameter.
     */
    @SuppressWarnings({"unchecked"})
    private List<TaskFormParameter> getProcessVariables(ProcessDefinition processDef)
    {
        List<TaskFormParameter> processParams = new ArrayList<TaskFormParameter>();
        Task startTask = processDef.getTaskMgmtDefinition().getStartTask();
        // A template without a start task yields an empty list, so no parameters are shown or
        // sent.
        if (startTask != null)
        {
            List taskVarList = startTask.getTaskController().getVariableAccesses();
            for (Object obj : taskVarList)
            {
                VariableAccess variableAccess = (VariableAccess)obj;
                TaskFormParameter parameter = new TaskFormParameter(variableAccess);
                processParams.add(parameter);
            }
        }
        return processParams;
    }
}
