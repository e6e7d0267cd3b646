/*
 * Fills the WorkOrderTemplateForm with the names of all process definitions and with the
 * definition of the chosen template, both taken from the engine's template loader service, then
 * shows the template page.
 */
package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.driver.EngineDriver;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.web.formbeans.WorkOrderTemplateForm;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class TemplateDetailsDispatchAction extends BaseDispatchAction {
    /** Logger for TemplateDetailsDispatchAction. */
    private static final Logger logger = Logger.getLogger(TemplateDetailsDispatchAction.class);

    /**
     * Dispatch method to select the template details from the work flow
     * 
     * @param mapping
     *        ActionMapping
     * @param actionform
     *        ActionForm
     * @param request
     *        HttpServletRequest
     * @param response
     *        HttpServletResponse
     * @return ActionForward
     */
    public ActionForward selectTemplateDetails(ActionMapping mapping, ActionForm actionform,
        HttpServletRequest request, HttpServletResponse response) throws Exception {

        ITemplateLoaderService service = EngineDriver.getInstance().getTemplateLoaderService();
        WorkOrderTemplateForm form = (WorkOrderTemplateForm) actionform;
        String name = form.getTemplateName();
        // Starting with an empty list means the page still has a list if loading fails below.
        form.setTemplateList(new ArrayList<String>());
        List<String> list;
        try {
            list = service.getAllProcessDefinitionNames();
            form.setTemplateList(list);
            // With no template chosen, the first name is used. An empty list makes get(0) throw,
            // and the catch below handles it.
            if (name == null) {
                name = list.get(0);
            }

            WorkflowTemplate template = service.getProcessDefinitionByName(name);
            form.setTemplate(template);
        } catch (Exception e) {
            logger.error("Failed to get list of templates", e);
        }
        return mapping.findForward("DisplayTemplate");

    }
}
