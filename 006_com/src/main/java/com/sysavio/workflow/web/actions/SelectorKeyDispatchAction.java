/*
 * Struts actions for listing workflow templates with their selector keys and for adding or
 * removing a key on a template through ITemplateLoaderService. The listing fills a dropdown
 * mapping full name to id and a comma-joined key string per template, forwarding to "list". Adding
 * and deleting redirect to the "default" forward with the template name so the page reloads, or
 * forward to "error" with a global message on failure.
 */
package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.core.Selector;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.driver.template.SelectorExistsException;
import com.sysavio.workflow.web.formbeans.TemplateSelectorKeyForm;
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
import org.apache.struts.util.ResponseUtils;

public class SelectorKeyDispatchAction extends BaseDispatchAction
{
	private static final Logger logger = Logger.getLogger(SelectorKeyDispatchAction.class);

	/**
	 * Method to fetch the list of templates from Templateloader on start of the page.
	 */
	public ActionForward getSelectorKeyDetails(ActionMapping mapping, ActionForm actionform, HttpServletRequest request,
		HttpServletResponse response)	throws Exception
	{
		ITemplateLoaderService service = (ITemplateLoaderService)ServiceRegistry.getDefault().lookup(
			ITemplateLoaderService.class);
		ActionMessages errors = new ActionMessages();

		TemplateSelectorKeyForm form = (TemplateSelectorKeyForm)actionform;		
		// An empty map is set first so the page has a template list even when none are found or
		// loading fails.
		form.setTemplateList( new HashMap<String, String>() );
		
		try
		{
			List<WorkflowTemplate> templates = service.getLatestTemplates();
			
			if ((templates == null ) || (templates.isEmpty()))
			{
				logger.debug("No templates found");
				return mapping.findForward("list");
			}

			// Set the drop down list box for the 'Templates'
      Map<String, String> list = new LinkedHashMap<String, String>();
	    for (WorkflowTemplate template : templates)
	      list.put(template.getFullName(), String.valueOf(template.getId()));
	    form.setTemplateList(list);
			
			// Set the template selectors. 
	    List<TemplateKey> templateKeysList = new ArrayList<TemplateKey>();
	    for(WorkflowTemplate template : templates)
      {
        logger.debug(template);
        Iterator<Selector> i = template.getSelectorKeys().iterator();

  			// Keys are joined with commas and no trailing comma: keys "a", "b", "c" give "a,b,c",
  			// and a template without keys gives "".
  			String keys = "";
  			while(i.hasNext())
  			{
  				Selector selector = i.next();
  				logger.debug(selector.getSelectionKey());

  				keys += selector.getSelectionKey();
  			
  				if(i.hasNext())
  				  keys += ",";
  			}
  			
        templateKeysList.add(new TemplateKey(template.getFullName(), keys));
      }

      form.setTemplateKeysList( templateKeysList );
    } // End of try...
    catch( Exception e )
    {
			// Passing false makes Struts show the text as written instead of treating it as a
			// resource bundle key.
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage(
					"Failed to get list of templates ", false));

			saveErrors(request, errors);
			logger.error("Failed to get list of templates", e);
			return mapping.findForward("list");
		}

		return mapping.findForward("list");
	}
	
	/**
	 * Method called on click of the button to add Selector Key for a Workflow Template
	 */
	public ActionForward addSelectorKey(ActionMapping mapping, ActionForm actionform,
		HttpServletRequest request, HttpServletResponse response)	throws Exception
	{
		ITemplateLoaderService service = (ITemplateLoaderService)ServiceRegistry.getDefault().lookup(
				ITemplateLoaderService.class);

		ActionMessages errors = new ActionMessages();

		TemplateSelectorKeyForm form = (TemplateSelectorKeyForm) actionform;
		// The name is trimmed so surrounding spaces are not passed to the service as part of the
		// key.
		String key = form.getSelectorKeyName().trim();
		long id = form.getId();
		
		try
		{
			service.addSelector(id, new Selector(key));
			// The input is cleared only after a successful add, so after a failure the entered key
			// is still in the form.
			form.setSelectorKeyName("");
		}
		catch (SelectorExistsException e)
		{
		  // The exception message is shown literally, so it is HTML-filtered first.
		  errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage(ResponseUtils.filter(e.getMessage()), false));

		  saveErrors(request, errors);
			logger.error("Failed to add selector key " + key, e);
			return mapping.findForward("error");
		} // End of catch...		
		catch(Exception e)
		{
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage(
					"Key could not be added: " + ResponseUtils.filter(key), false));

			saveErrors(request, errors);
			logger.error("Failed to add Selector Key", e);
			return mapping.findForward("error");
		} 
		
		// A redirect, not a forward, so the page is reloaded with the template name as a request
		// parameter.
		ActionRedirect redirect = new ActionRedirect(mapping.findForwardConfig("default"));
		redirect.addParameter("templateName", form.getTemplateName());
		
		return redirect;
	}
	
	
	/**
	 * Method called when a Selector key of a Workflow Template is deleted.
	 */
	public ActionForward deleteSelectorKey(ActionMapping mapping, ActionForm actionform,
		HttpServletRequest request,	HttpServletResponse response)	throws Exception
	{
		ITemplateLoaderService service = (ITemplateLoaderService)ServiceRegistry.getDefault().lookup(
				ITemplateLoaderService.class);
		
		ActionMessages errors = new ActionMessages();
		
    TemplateSelectorKeyForm form = (TemplateSelectorKeyForm) actionform;
    // The key to delete comes from the "delSelectorKey" request parameter, while the template id
    // comes from the form.
    String key = request.getParameter("delSelectorKey").trim();
		
		try
		{
			service.removeSelector(form.getId(), new Selector(key));
			form.setSelectorKeyName("");
		}
		catch (Exception e)
		{
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage(
				"Error while deleting the key: " + ResponseUtils.filter(key), false));

			saveErrors(request, errors);
			logger.error("Failed to delete Selector Key", e);
			return mapping.findForward("error");
		}
		
		ActionRedirect redirect = new ActionRedirect(mapping.findForwardConfig("default"));
		redirect.addParameter("templateName", form.getTemplateName());
		
		return redirect;
	}
}
