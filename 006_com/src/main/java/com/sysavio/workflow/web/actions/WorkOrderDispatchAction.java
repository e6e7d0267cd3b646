/*
 * Struts dispatch handlers run a three-step creation of a work order through a
 * WorkOrderTemplateForm that carries template name, priority and parameters across requests. Setup
 * clears the template and defaults the priority to NORMAL. selectTemplate resolves the chosen full
 * name through the template loader, refuses versions that are not among the latest templates, and
 * fills the form with one parameter per start-task variable. createWorkOrder turns those
 * parameters into a variable map, builds the process with the factory from the jBPM configuration
 * and starts its root token.
 */
package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.graph.IProcessFactory;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.web.formbeans.WorkOrderTemplateForm;
import com.sysavio.workflow.web.util.TaskFormParameter;

import java.util.ArrayList;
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
import org.jbpm.JbpmConfiguration;

/**
 * This action is used to create a work order.
 * 
 */
public class WorkOrderDispatchAction extends BaseDispatchAction {

    private static final Logger logger = Logger.getLogger(WorkOrderDispatchAction.class);

    /**
     * Literal text, not a bundle key: handleInvalidateTemplateId wraps it with resource set to
     * false, so Struts shows it as written.
     */
    private final String noTemplateError = "Please select a template.";

    /**
     * Bundle key for an unknown template name, given the submitted name as its first argument.
     */
    private static final String ERROR_MESSAGE = "error.templates.msg";

    private static final String INFO_MESSAGE = "infoMessages";
    
    /**
     * Forward to the create work order page.
     * 
     * @param mapping
     *            ActionMapping.
     * 
     * @param form
     *            ActionForm.
     * 
     * @param request
     *            HttpServletRequest.
     * 
     * @param response
     *            HttpServletResponse.
     * 
     * @return ActionForward to the create work order page.
     * 
     * @throws Exception
     *             if an exception occurs while populating the form.
     */
    public ActionForward createWorkOrderSetup(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response) throws Exception {
        log.debug("Inside createWorkOrderSetup.");
        WorkOrderTemplateForm workOrderForm = (WorkOrderTemplateForm) form;
        // An empty name means no template is chosen yet; submitting in this state takes the
        // handleInvalidateTemplateId path in both later handlers.
        workOrderForm.setTemplateName("");
        workOrderForm.setPriority(ProcessPriority.NORMAL.toString());
        return mapping.findForward("CreateWO");
    }

    /**
     * Loads the task variables for the selected template into the form.
     * 
     * @param mapping
     *            ActionMapping.
     * 
     * @param form
     *            ActionForm.
     * 
     * @param request
     *            HttpServletRequest.
     * 
     * @param response
     *            HttpServletResponse.
     * 
     * @return ActionForward to the create work order page.
     * 
     * @throws Exception
     *             if an exception occurs while populating the form.
     */
    public ActionForward selectTemplate(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response) throws Exception {

        log.debug("Inside selectTemplate.");
        WorkOrderTemplateForm workOrderForm = (WorkOrderTemplateForm) form;

        ServiceRegistry registry = ServiceRegistry.getDefault();
        ITemplateLoaderService templateLoaderService = registry
            .lookup(ITemplateLoaderService.class);

        String selectedTemplate = workOrderForm.getTemplateName();

        ActionMessages errors = new ActionMessages();

        // Null and empty both count as no selection and return the input page.
        if ((selectedTemplate != null) && (selectedTemplate.length() != 0)) {
            WorkflowTemplate selectedTemplateObject = templateLoaderService
                .getTemplateByFullName(selectedTemplate);
            // Checked before the unknown-name case: a known template missing from
            // getLatestTemplates (contains, so equals decides) is refused with the input page.
            if (selectedTemplateObject != null
                && !templateLoaderService.getLatestTemplates().contains(selectedTemplateObject)) {
                return handleInvalidTemplateVersion(mapping, request, selectedTemplateObject);
            }
            if (selectedTemplateObject != null) {
                // Sets a fresh parameter list built from this template's start-task variables.
                workOrderForm.setWorkOrderParams(getProcessVariables(selectedTemplateObject));
            } else {
                // Unknown name: the name is cleared and an error is saved, yet control still falls
                // through to CreateWO rather than the input forward.
                workOrderForm.setTemplateName("");
                errors.add(INFO_MESSAGE, new ActionMessage(ERROR_MESSAGE, selectedTemplate));
                saveErrors(request, errors);
            }
        } else { // No template selected.
            return handleInvalidateTemplateId(mapping, request);
        }
        return mapping.findForward("CreateWO");
    }

    /**
     * Creates the work order.
     * 
     * @param mapping
     *            ActionMapping.
     * 
     * @param form
     *            ActionForm.
     * 
     * @param request
     *            HttpServletRequest.
     * 
     * @param response
     *            HttpServletResponse.
     * 
     * @return ActionForward to the Work orders creation page.
     * 
     * @throws Exception
     *             if an exception occurs while populating the form.
     */
    public ActionForward createWorkOrder(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response) throws Exception {

        WorkOrderTemplateForm workOrderForm = (WorkOrderTemplateForm) form;

        String selectedTemplate = workOrderForm.getTemplateName();

        // Null and empty both skip creation and return the input page with the no-template error.
        if ((selectedTemplate != null) && (selectedTemplate.length() != 0)) {
            ServiceRegistry registry = ServiceRegistry.getDefault();
            IProcessManagerService procMgrService = registry.lookup(IProcessManagerService.class);
            try {
                /* Load the template */
                ITemplateLoaderService templateLoaderService = registry
                    .lookup(ITemplateLoaderService.class);
                WorkflowTemplate templateObj = templateLoaderService
                    .getTemplateByFullName(selectedTemplate);

                /* Get the parameters */
                ProcessPriority priority = ProcessPriority.valueOf(workOrderForm.getPriority());
                // Later parameters with the same name overwrite earlier ones: [(a,1),(a,2)] yields
                // a=2.
                Map<String, Object> vars = new HashMap<String, Object>();
                for (TaskFormParameter param : workOrderForm.getWorkOrderParams()) {
                    vars.put(param.getName(), param.getParamValue());
                }

                // The factory is resolved by name from the current jBPM configuration and cast to
                // IProcessFactory.
                final IProcessFactory processFactory = (IProcessFactory) JbpmConfiguration.Configs
                    .getObject("jbpm.process.factory");
                WorkflowProcess process = processFactory.create(templateObj, priority, vars);

                /* Send the created wo no to the next page. */
                request.setAttribute("workOrderNumber", process.getId());

                procMgrService.start(process.getRootToken());
            } catch (Exception e) {
                logger.error("Failed to create", e);
                // Rethrown after logging so Struts exception handling still sees the failure.
                throw e;
            }

        } else { // No template passed.
            return handleInvalidateTemplateId(mapping, request);
        }

        return mapping.findForward("WOCreated");
    }

    private ActionForward handleInvalidTemplateVersion(ActionMapping mapping,
        HttpServletRequest request, WorkflowTemplate selectedTemplateObject) {
        ActionMessages errors;
        errors = new ActionMessages();
        // Filed under INFO_MESSAGE although saved as errors; the argument is the template's full
        // name.
        errors.add(INFO_MESSAGE, new ActionMessage("error.template.invalid",
            selectedTemplateObject.getFullName()));
        saveErrors(request, errors);
        // Returns the mapping's input page so the form is shown again with the error.
        return mapping.getInputForward();
    }

    private ActionForward handleInvalidateTemplateId(ActionMapping mapping,
        HttpServletRequest request) {
        ActionMessages errors;
        errors = new ActionMessages();
        // Filed under the global property, so pages that show global messages display it.
        errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(this.noTemplateError, false));
        saveErrors(request, errors);
        return mapping.getInputForward();
    }

    private List<TaskFormParameter> getProcessVariables(WorkflowTemplate templateObj) {
        List<TaskFormParameter> params = new ArrayList<TaskFormParameter>();
        // One parameter per start-task variable, in the order the template returns them; a
        // template with none yields an empty list.
        for (TaskVariable v : templateObj.getStartTaskVariables()) {
            params.add(new TaskFormParameter(v));
        }
        return params;
    }

}
