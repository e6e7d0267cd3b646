/*
 * Struts dispatch action for viewing, adding and removing selector keys on workflow templates,
 * with each method looking up the template loader service from the default ServiceRegistry on
 * every request. getSelectorKeyDetails fills the TemplateSelectorKeyForm with the latest
 * templates, the keys of the selected template and a name-to-keys summary. addSelectorKey and
 * deleteSelectorKey change one template's keys, using the template id held in the form's
 * templateName field. Failures are saved as Struts messages, and each method returns one fixed
 * forward whatever the outcome.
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
import java.util.Collection;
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

public class SelectorKeyDispatchAction extends BaseDispatchAction{
   
    /** Logger */
    private static final Logger logger = Logger.getLogger(SelectorKeyDispatchAction.class);
    
    /** Error message key used by the Struts Messages bundle property files */
	private static final String ERROR_MESSAGE = "error.templates.msg";

	/**
	 * Message property under which the template-not-found message is stored, kept apart from the
	 * global message property used by the other error paths.
	 */
	private static final String INFO_MESSAGE = "infoMessages";

    /**
     * Gets the selector keys
     */
    public ActionForward getSelectorKeyDetails(ActionMapping mapping, ActionForm actionform,
                    HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	
    	ITemplateLoaderService service = 
    		(ITemplateLoaderService) ServiceRegistry.getDefault().lookup(ITemplateLoaderService.class);

    	ActionMessages errors = new ActionMessages();
    	
        TemplateSelectorKeyForm form = (TemplateSelectorKeyForm) actionform;
        
        WorkflowTemplate selectedTemplate=null;
        // The form's templateName holds a template id, not a name; the display name comes from the
        // tempName request parameter and is used only in the not-found message.
        String id=  form.getTemplateName();
        String name = request.getParameter("tempName");
        // The list is reset to an empty map first, so the form carries no template list from an
        // earlier request when no templates are found.
        form.setTemplateList(new HashMap<String,String>());
        
        try 
        {
        	List<WorkflowTemplate> templates = service.getLatestTemplates();
        	
        	if (templates==null || templates.isEmpty())
        	{
        		logger.info("No templates found");
        		return mapping.findForward("AddModifyDone"); 	
        	}
        	else 
        	{
        		// LinkedHashMap keeps the service's template order, so the first value read below
        		// belongs to the first template returned; templates sharing a full name overwrite
        		// one entry, which keeps the later id.
        		Map<String, String> list= new LinkedHashMap<String,String>();
        		
        		for (WorkflowTemplate template: templates)
        		{
        			 list.put(template.getFullName(),String.valueOf(template.getId()));
        		}
        		form.setTemplateList(list);
        		// With no id in the form, the first template's id is used as the default; the loop
        		// always stops after one element.
        		if (id == null)
        		{
        			Collection<String> ids = list.values();
        			for (Iterator idIterator = ids.iterator(); idIterator.hasNext();)
        			{
        				String myid = (String) idIterator.next();
        				id=myid;
        				break;
        			}
        		}
        		List<String> selectKeyList= new ArrayList<String>();
        		// A non-numeric id makes parseLong throw NumberFormatException, which the catch
        		// below reports with the generic failure message.
        		selectedTemplate = service.getTemplate(Long.parseLong(id));
        		// If the requested id no longer resolves, a not-found message naming tempName is
        		// saved and the first listed template is loaded in its place.
        		if(selectedTemplate==null)
        		{
        			errors.add(INFO_MESSAGE, new ActionMessage(ERROR_MESSAGE, name));
        			saveErrors(request, errors);
        			
        			Collection<String> ids = list.values();
        			for (Iterator idIterator = ids.iterator(); idIterator.hasNext();)
        			{
        				String myid = (String) idIterator.next();
        				id=myid;
        				break;
        			}
        			selectedTemplate =service.getTemplate(Long.parseLong(id));
        		}
        		for(Selector selector : selectedTemplate.getSelectorKeys()) 
        		{
        			selectKeyList.add(selector.getSelectionKey());
        		}
        		// selectKeyList holds only the selected template's keys, in the order that
        		// getSelectorKeys returns them.
        		form.setSelectKeyList(selectKeyList);
        		
        		/*Template Name<-->SelectorKey mapping*/
        		
        		List<TemplateKey> templateKeysList = new ArrayList<TemplateKey>();
 
        		// One TemplateKey is built per template, with its keys joined by commas and no
        		// spaces; for example, keys a and b give "a,b", and a template with no keys gives
        		// an empty string.
        		for (WorkflowTemplate template : templates)
        		{
        			logger.debug(template);
        			Iterator<Selector> i = template.getSelectorKeys().iterator();
        			String keys = "";
        			while (i.hasNext()) 
        			{
        				Selector selector = i.next();
        				logger.debug(selector.getSelectionKey());
        				keys += selector.getSelectionKey();
        				// A comma is added only when another key follows, so the string never ends
        				// with a separator.
        				if (i.hasNext()) 
        					keys += ",";
               		}
        			templateKeysList.add(new TemplateKey(template.getFullName(), keys));
        		}
        		form.setTemplateKeysList(templateKeysList);

        	}
        	
        }catch (Exception e) {
        		// The false flag makes Struts show this text literally instead of looking it up as
        		// a resource key.
        		errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage("Failed to get list of template Selector Keys ", false));
        		saveErrors(request, errors);
        		logger.error("Failed to get list of template Selector Keys", e);
        		return mapping.findForward("AddModifyDone");
        	}
        
        return mapping.findForward("AddModifyDone");
    }
    
    
    /**
     * Add a new selector key to the template that the user is editing
     */
    public ActionForward addSelectorKey(ActionMapping mapping, ActionForm actionform,
                    HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	ITemplateLoaderService service = 
    		(ITemplateLoaderService) ServiceRegistry.getDefault().lookup(ITemplateLoaderService.class);
    	
    	ActionMessages errors = new ActionMessages();
        TemplateSelectorKeyForm form = (TemplateSelectorKeyForm) actionform;
        // Surrounding whitespace is removed, so the key that is stored and named in messages is
        // the trimmed value.
        String key=form.getSelectorKeyName().trim();
        String id=  form.getTemplateName();
        
        try{
        	service.addSelector(Long.parseLong(id), new Selector(key));
        	// The input field is cleared only on success, so after a failure the user's entry
        	// stays in the form.
        	form.setSelectorKeyName("");
        }catch (SelectorExistsException e){
        	// A duplicate key reports the exception's own message as literal text, while any other
        	// failure gets the generic message below that names the key.
        	errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage(e.getMessage(), false));
        	saveErrors(request, errors);
        	logger.error("Failed to add selector key " + key, e);

        	return mapping.findForward("AddSuccess");
        }catch (Exception e){
        	errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage("Key could not be added: " +  key, false));
        	saveErrors(request, errors);
        	logger.error("Failed to add Selector Key", e);
        	return mapping.findForward("AddSuccess");
        }
        
        // Every outcome uses the AddSuccess forward, so only the saved messages tell success from
        // failure.
        return mapping.findForward("AddSuccess");
    }
    
    /**
    * Deletes the user selected selector key from the previously selected template
    */
    public ActionForward deleteSelectorKey(ActionMapping mapping, ActionForm actionform,
                    HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	ITemplateLoaderService service = 
    		(ITemplateLoaderService) ServiceRegistry.getDefault().lookup(ITemplateLoaderService.class);
    	
    	ActionMessages errors = new ActionMessages();
    	TemplateSelectorKeyForm form = (TemplateSelectorKeyForm) actionform;
    	
    	String id=form.getTemplateName();
    	// The key to delete comes from the delSelectorKey request parameter, not from the form's
    	// selectorKeyName, and is trimmed before use.
    	String key= request.getParameter("delSelectorKey").trim();
    	
    	try {
        	// The template id again comes from templateName; a non-numeric id fails in parseLong
        	// and is reported through the catch below.
        	service.removeSelector(Long.parseLong(id), new Selector(key));
        	form.setSelectorKeyName("");	
		}catch (Exception e) {
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage("Error while deleting the key: " + key, false));
			saveErrors(request, errors);
			logger.error("Failed to delete Selector Key", e);
			return mapping.findForward("DeleteSuccess");
		}

    	// As in addSelectorKey, DeleteSuccess is returned on every path, and only the saved
    	// messages show that the delete failed.
    	return mapping.findForward("DeleteSuccess");
    }
    
}
