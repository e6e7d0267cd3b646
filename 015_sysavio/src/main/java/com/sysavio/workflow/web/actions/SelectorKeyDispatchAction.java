/*
 * Manages selector keys on workflow templates. getSelectorKeyDetails fills the form with the
 * latest templates, mapping each full name to its id and pairing it with a comma-joined list of
 * its keys. addSelectorKey and deleteSelectorKey find the template by full name, change the key
 * through the template service using the template's name, then redirect to the template page. On
 * any failure they instead forward to an error view, with a template form built by the inherited
 * populateTemplateForm.
 */
package com.sysavio.workflow.web.actions;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.Selector;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.template.ITemplateService;
import com.sysavio.workflow.web.formbeans.TemplateSelectorKeyForm;
import com.sysavio.workflow.web.formbeans.WorkOrderTemplateForm;
import com.sysavio.workflow.web.util.ServiceLookup;
import com.sysavio.workflow.web.util.TemplateKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
import org.apache.struts.action.ActionRedirect;

public class SelectorKeyDispatchAction extends TemplateDetailsDispatchAction {

    /**
     * Message resource keys for the three failure cases. The add and delete messages each take one
     * argument: the exception text and the key.
     */
    private static final String DISPLAY_ERROR_DELETE_KEY_FAILED = "error.template.selectorkey.deleteKeyFailed";
    private static final String DISPLAY_ERROR_ADD_KEY_FAILED = "error.template.selectorkey.addKeyFailed";
    private static final String DISPLAY_ERROR_GET_LIST_FAILED = "error.template.selectorkey.getListFailed";
    private static final Logger logger = new TitleWoContextLogger(Logger
            .getLogger(SelectorKeyDispatchAction.class));
    
    public ActionForward getSelectorKeyDetails(final ActionMapping mapping,
            final ActionForm actionform, final HttpServletRequest request,
            final HttpServletResponse response) throws Exception {
        final ITemplateService service = ServiceRegistry.getDefault().lookup(
                ITemplateService.class);
        final ActionMessages errors = new ActionMessages();

        final TemplateSelectorKeyForm form = (TemplateSelectorKeyForm) actionform;
        // Starts with an empty map, so the list view still gets a template list when none are
        // found or loading fails.
        form.setTemplateList(new HashMap<String, String>());

        try {
            final List<WorkflowTemplate> templates = service.getLatestTemplates();
            if (templates == null || templates.isEmpty()) {
                logger.debug("No templates found");
                return mapping.findForward("list");
            }

            // Insertion order keeps the service's template order for display. A repeated full name
            // keeps one entry here, with the later id, while templateKeysList still gets one row
            // per template.
            final Map<String, String> list = new LinkedHashMap<String, String>();

            final List<TemplateKey> templateKeysList = new ArrayList<TemplateKey>();
            for (final WorkflowTemplate template : templates) {
                list.put(template.getFullName(), String.valueOf(template.getId()));
                final String keys = getSelectorKeysFromTemplate(template);
                TemplateKey aTemplateKey = new TemplateKey(template.getFullName(), keys);
                templateKeysList.add(aTemplateKey);
            }

            logger.debug("Found " + list.size() + " Active Templates to display");
            form.setTemplateList(list);
            form.setTemplateKeysList(templateKeysList);
        } catch (Exception e) {
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(
                            DISPLAY_ERROR_GET_LIST_FAILED));
            saveErrors(request, errors);
            logger.error("Failed to get list of templates", e);
            return mapping.findForward("list");
        }

        return mapping.findForward("list");
    }

    private String getSelectorKeysFromTemplate(final WorkflowTemplate aTemplate) {
        // Joins keys with commas and no trailing separator: keys A, B, C give "A,B,C", and a
        // template without keys gives an empty string.
        String keys = "";
        Iterator<Selector> itr = aTemplate.getSelectorKeys().iterator();
        while (itr.hasNext()) {
            Selector aSelector = itr.next();
            logger.debug(aSelector.getSelectionKey());
            keys += aSelector.getSelectionKey();
            if (itr.hasNext()) {
                keys += ",";
            }
        }
        return keys;
    }

    /**
     * Add a selector key to a template
     */
    public ActionForward addSelectorKey(final ActionMapping mapping,
            final ActionForm actionform, final HttpServletRequest request,
            final HttpServletResponse response) throws Exception {
        final ITemplateService service = ServiceLookup.findTemplateService();
        final ActionMessages errors = new ActionMessages();

        final TemplateSelectorKeyForm form = (TemplateSelectorKeyForm) actionform;
        // Surrounding whitespace is trimmed before the key is stored.
        final String key = form.getSelectorKeyName().trim();
        WorkflowTemplate template = null;
        try {
            // The form carries the full name, but the service is called with the template's name.
            // If the lookup throws, template stays null when passed to the error page.
            template = service.getTemplateByFullName(form.getTemplateName());
            service.addSelectorKey(key, template.getName());
            // The entry field is cleared only after the key was added.
            form.setSelectorKeyName("");
        } catch (Exception e) {
            String error = "Error while adding the key:" + e.getMessage();
            logger.error(error);
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(
                    DISPLAY_ERROR_ADD_KEY_FAILED, e.getMessage()));
            return toTemplatePageWithError(mapping, request, template, errors);
        }
        return toTemplatePage(mapping, form);
    }

    /**
     * Delete selector key from a template
     */
    public ActionForward deleteSelectorKey(final ActionMapping mapping,
            final ActionForm actionform, final HttpServletRequest request,
            final HttpServletResponse response) throws Exception {
        final ITemplateService service = ServiceRegistry.getDefault().lookup(
                ITemplateService.class);
        final ActionMessages errors = new ActionMessages();

        final TemplateSelectorKeyForm form = (TemplateSelectorKeyForm) actionform;
        // The key to delete comes from the "delSelectorKey" request parameter, not from the form's
        // selector key field, and is trimmed.
        final String key = request.getParameter("delSelectorKey").trim();
        WorkflowTemplate template = null;
        try {
            template = service.getTemplateByFullName(form.getTemplateName());
            service.removeSelectorKey(key, template.getName());
            form.setSelectorKeyName("");
        } catch (Exception e) {
            // The error message names the key that could not be removed.
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(
                            DISPLAY_ERROR_DELETE_KEY_FAILED, key));

            logger.error("Failed to delete Selector Key", e);
            return toTemplatePageWithError(mapping, request, template, errors);
        }

        return toTemplatePage(mapping, form);
    }

    private ActionForward toTemplatePageWithError(final ActionMapping mapping,
            final HttpServletRequest request, final WorkflowTemplate template, ActionMessages errors) {
        // A new form is stored under request attribute "workOrderTemplateForm" so the error view
        // can show the template details beside the saved errors. Errors are saved only when there
        // is at least one.
        final WorkOrderTemplateForm form = new WorkOrderTemplateForm();
        populateTemplateForm(form, template);
        if (errors.size() > 0) {
            saveErrors(request, errors);
        }

        request.setAttribute("workOrderTemplateForm", form);

        return mapping.findForward("error");
    }

    private ActionForward toTemplatePage(final ActionMapping mapping, final TemplateSelectorKeyForm form) {
        // Redirects to the "default" forward with templateName as a query parameter. The browser
        // then loads the template page with a new request, so a reload does not resend the change.
        final ActionRedirect redirect = new ActionRedirect(mapping.findForwardConfig("default"));
        redirect.addParameter("templateName", form.getTemplateName());
        return redirect;
    }
}
