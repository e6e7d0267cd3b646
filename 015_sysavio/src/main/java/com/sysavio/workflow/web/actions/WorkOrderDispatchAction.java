/*
 * Creates work orders from workflow templates through a Struts dispatch flow. createWorkOrderSetup
 * clears the form and sets a default priority. selectTemplate resolves the chosen template and
 * fills the form with its start-task variables, and createWorkOrder sends those variables and the
 * priority through UIRequestRouter. Failures return to the input page with a message; success goes
 * to the WOCreated forward, with the returned id in the createId request attribute.
 * bulkCreateWorkOrder repeats the creation only for a test request from the local host.
 */
package com.sysavio.workflow.web.actions;

import com.google.common.base.Stopwatch;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.comm.routing.impl.UIRequestRouter;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.util.Configuration;
import com.sysavio.workflow.driver.template.ITemplateService;
import com.sysavio.workflow.web.formbeans.WorkOrderTemplateForm;
import com.sysavio.workflow.web.util.TaskFormParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class WorkOrderDispatchAction extends BaseDispatchAction {

    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(WorkOrderDispatchAction.class));

    
    /**
     * Resource keys for the error pages; INFO_MESSAGE is the message group several handlers file
     * their errors under.
     */
    private static final String noTemplateError = "error.template.noTemplateSelected";
    private static final String ERROR_MESSAGE = "error.templates.msg";
    private static final String ERROR_WO_CREATION = "error.workorder.creation";
    private static final String INFO_MESSAGE = "infoMessages";

    
    /**
     * Starts a blank creation: no template selected and P10 as the default priority before the
     * CreateWO page.
     */
    public ActionForward createWorkOrderSetup(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        log.debug("Inside createWorkOrderSetup.");
        WorkOrderTemplateForm workOrderForm = (WorkOrderTemplateForm) form;
        workOrderForm.setTemplateName("");
        workOrderForm.setPriority(ProcessPriority.P10.toString());
        return mapping.findForward("CreateWO");
    }

    public ActionForward selectTemplate(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        log.debug("Inside selectTemplate.");
        WorkOrderTemplateForm workOrderForm = (WorkOrderTemplateForm) form;
        ITemplateService service = ServiceRegistry.getDefault().lookup(ITemplateService.class);
        String name = workOrderForm.getTemplateName();
        ActionMessages errors = new ActionMessages();
        // Blank or whitespace-only names stop here with the global "no template selected" error.
        if (StringUtils.isBlank(name)) {
            return handleInvalidateTemplateId(mapping, request);
        } else {
            WorkflowTemplate processTemplate = service.getTemplateByFullName(name);
            //  Validation check for invalid version.
            if (processTemplate != null && !service.getLatestTemplates().contains(processTemplate)) {
                return handleInvalidTemplateVersion(mapping, request, processTemplate);
            }
            if (processTemplate != null) {
                // Replaces the form's parameters with one entry per start-task variable of the
                // selected template.
                workOrderForm.setWorkOrderParams(getProcessVariables(processTemplate));
            } else {
                // Unknown name: the selection is cleared and the entered name is shown in the
                // error, filed under the INFO_MESSAGE group but saved as request errors; the page
                // still forwards to CreateWO.
                workOrderForm.setTemplateName("");
                errors.add(INFO_MESSAGE,
                        new ActionMessage(ERROR_MESSAGE, name));
                this.saveErrors(request, errors);
            }

        }

        return mapping.findForward("CreateWO");
    }

    public ActionForward createWorkOrder(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        WorkOrderTemplateForm workOrderForm = (WorkOrderTemplateForm) form;
        String name = workOrderForm.getTemplateName();
        if (StringUtils.isBlank(name)) {
            return handleInvalidateTemplateId(mapping, request);
        }

        // Timing only feeds the debug line; the watch is stopped on both outcomes.
        Stopwatch stopwatch = Stopwatch.createStarted();
        if (createWorkOrder(request, workOrderForm, name)) {
            stopwatch.stop();
            logger.debug("Create the work order : ["
                    + request.getAttribute("createId") + "] in "
                    + stopwatch.elapsed(TimeUnit.MILLISECONDS) + " ms.");
            return mapping.findForward("WOCreated");
        } else {
            stopwatch.stop();
            return handleWOCreationError(mapping, request);
        }
    }
    
    public ActionForward bulkCreateWorkOrder(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        WorkOrderTemplateForm workOrderForm = (WorkOrderTemplateForm) form;
        String name = workOrderForm.getTemplateName();
        if (StringUtils.isBlank(name)) {
            return handleInvalidateTemplateId(mapping, request);
        }

        Stopwatch stopwatch = Stopwatch.createStarted();

        // Work orders are created only inside this branch.
        if (bulkRequestForTest(request)) {
            String no = StringUtils.trimToEmpty(request.getParameter("test-no"));
            // test-no is trimmed and parsed with 10 as the fallback handed to
            // Configuration.toInteger; a value above 10000 becomes 100, so 20000 yields 100 while
            // 5000 stays 5000.
            int amount = Configuration.toInteger(no, 10);
            amount = amount > 10000? 100 : amount;
            logger.info("Create " + amount
                    + " Test work orders now: >> " + workOrderForm.getTemplateName());
            // Stops at the first failed creation; orders created before it remain, and createId
            // holds the last successful id.
            for (int i = 0; i < amount; i++) {
                if (!createWorkOrder(request, workOrderForm, name)) {
                    return handleWOCreationError(mapping, request);
                }
            }
        }

        stopwatch.stop();
        logger.debug("Create the work order, create id is : ["
                + request.getAttribute("createId") + "] in "
                + stopwatch.elapsed(TimeUnit.MILLISECONDS) + " ms.");
        return mapping.findForward("WOCreated");
    }

    private boolean bulkRequestForTest(HttpServletRequest request) {
        String magic = request.getParameter("no-magic");
        boolean isLocalhost = "127.0.0.1".equals(request.getRemoteHost());
        return  "godistestking".equals(magic) && isLocalhost;
    }

    /**
     * Form parameters go into a name-to-value map, where a later duplicate name overwrites an
     * earlier one, and are sent with the template name and priority. Any exception, including an
     * unknown priority name, is logged and becomes false, so callers see only success or failure.
     */
    private boolean createWorkOrder(HttpServletRequest request,
            WorkOrderTemplateForm workOrderForm, String name) {
        try {
            ProcessPriority priority = ProcessPriority.valueOf(workOrderForm.getPriority());
            Map<String, Object> variables = new HashMap<String, Object>();
            for (TaskFormParameter parameter : workOrderForm.getWorkOrderParams()) {
                variables.put(parameter.getName(), parameter.getParamValue());
            }

            String createId = new UIRequestRouter().send(name, priority, variables);
            // Set on each success, so a caller that loops keeps only the latest id.
            request.setAttribute("createId", createId);
            return true;
        } catch (Exception e) {
            logger.error("Failed to create", e);
        }
        return false;
    }

    /**
     * Shows the generic creation error and returns to the mapping's input page.
     */
    private ActionForward handleWOCreationError(ActionMapping mapping,
            HttpServletRequest request) {
        ActionMessages errors = new ActionMessages();
        errors.add(INFO_MESSAGE,
                new ActionMessage(ERROR_WO_CREATION, true));
        this.saveErrors(request, errors);
        return mapping.getInputForward();
    }

    /**
     * Rejects a template that is not the latest version, naming it by full name in the error.
     */
    private ActionForward handleInvalidTemplateVersion(ActionMapping mapping,
            HttpServletRequest request, WorkflowTemplate template) {
        ActionMessages errors = new ActionMessages();
        errors.add(INFO_MESSAGE,
                new ActionMessage("error.template.invalid", template.getFullName()));
        this.saveErrors(request, errors);
        return mapping.getInputForward();
    }

    /**
     * Unlike the other error handlers, files its message under the global group, not INFO_MESSAGE.
     */
    private ActionForward handleInvalidateTemplateId(ActionMapping mapping,
            HttpServletRequest request) {
        ActionMessages errors = new ActionMessages();
        errors.add(ActionMessages.GLOBAL_MESSAGE,
                new ActionMessage(noTemplateError));
        this.saveErrors(request, errors);
        return mapping.getInputForward();
    }

    /**
     * One TaskFormParameter per start-task variable, in the template's order; a template without
     * such variables gives an empty list.
     */
    private List<TaskFormParameter> getProcessVariables(WorkflowTemplate template) {
        List<TaskFormParameter> list = new ArrayList<TaskFormParameter>();
        for (TaskVariable variable : template.getStartTaskVariables()) {
                list.add(new TaskFormParameter(variable));
        }
        return list;
    }
}
