/*
 * Struts dispatch action that fills a WorkOrderTemplateForm for the template display page. It
 * stores every template full name, sorted in descending order, on the form. It then loads the
 * template the form names, falling back to the first listed name when none is named or the named
 * one is not found. Any exception is logged and the request still forwards to "DisplayTemplate".
 */
package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.web.formbeans.WorkOrderTemplateForm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class TemplateDetailsDispatchAction extends BaseDispatchAction {


private static final Logger logger = Logger.getLogger(TemplateDetailsDispatchAction.class);
private final static String ERROR_MESSAGE = "error.templates.msg";
private final static String INFO_MESSAGE = "infoMessages";

	
	public ActionForward selectTemplateDetails(ActionMapping mapping, ActionForm actionform,
			HttpServletRequest request, HttpServletResponse response) throws Exception {

		ITemplateLoaderService service = (ITemplateLoaderService) ServiceRegistry.getDefault().lookup(
				ITemplateLoaderService.class);
		
		WorkOrderTemplateForm form = (WorkOrderTemplateForm) actionform;
		String name = form.getTemplateName();
		WorkflowTemplate template;
		ActionMessages errors = new ActionMessages();
		// Starts with an empty list so the page gets a non-null template list even if the lookup
		// below throws before the real list is set.
		form.setTemplateList(new ArrayList<String>());
		
		try {
			List<String> list = getAllActiveProcessDefinitionNames(service);
			form.setTemplateList(list);
			if (name == null){
				// With no name requested, the first entry is shown; an empty list makes get(0)
				// throw, which the catch below logs.
				name = list.get(0);
			}
			
			template = service.getTemplateByFullName(name);
			if (template == null)
			{
				// An unknown name is reported under the "infoMessages" key with the name as its
				// argument, and the page falls back to the first listed template.
				errors.add(INFO_MESSAGE, new ActionMessage (ERROR_MESSAGE, name));
				saveErrors(request, errors);

				name = list.get(0);
				template = service.getTemplateByFullName(name);
			}
			form.setTemplate(template);
		} catch (Exception e) {
			logger.error("Failed to get list of templates", e);
		}

		return mapping.findForward("DisplayTemplate");
	}
	
	
	private List<String> getAllActiveProcessDefinitionNames(ITemplateLoaderService service) {
		List<String> processDefNames = new ArrayList<String>();
		List<WorkflowTemplate> templates = service.getAllTemplates();
		for (WorkflowTemplate template : templates)
		{
			processDefNames.add(template.getFullName());
		}
		// Negating compareTo sorts in descending order with nulls last: for "Alpha" and "Beta",
		// compare returns 1, so "Beta" comes first.
		Collections.sort(processDefNames, new Comparator<String>() {
			public int compare(String o1, String o2) {
                if (o1 == null) return 1;
                if (o2 == null) return -1;
                return -o1.compareTo(o2);
            }});
		return processDefNames;
	}
}
