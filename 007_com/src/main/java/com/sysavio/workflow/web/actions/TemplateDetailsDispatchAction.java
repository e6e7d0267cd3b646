/*
 * Shows workflow templates and lets the user edit the timer due dates of their task nodes and
 * super states. selectTemplateDetails fills the form with the sorted names of all templates and
 * the chosen template, falling back to the first name. updateTemplate collects pairs of node name
 * and timeout from the form and checks each plain value against two time patterns. It then writes
 * the values into the template's timer actions through a depth-first NodeVisitor, saves the
 * template and redirects back to the details view.
 */
package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.core.AbstractTaskNode;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.graph.NodeVisitor;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.web.formbeans.WorkOrderTemplateForm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.ActionRedirect;
import org.jbpm.graph.def.Event;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.SuperState;
import org.jbpm.scheduler.def.CreateTimerAction;

/**
 * Type-specific Struts Action class that provides common behavior to the application
 * 
 *
 */
public class TemplateDetailsDispatchAction extends BaseDispatchAction {
    
	private static final Logger logger = Logger.getLogger(TemplateDetailsDispatchAction.class);

	private static final String ERROR_MESSAGE = "error.templates.msg";
	private static final String INFO_MESSAGE = "infoMessages";

	/**
	 * The two accepted timeout shapes are a time such as 01:30:00, or a day with a time such as
	 * 02T01:30:00. Every request handled by this action instance shares these objects, so
	 * parseTimeoutValue is synchronized around them.
	 */
	private final SimpleDateFormat shortformat = new SimpleDateFormat("HH:mm:ss");
	private final SimpleDateFormat longformat = new SimpleDateFormat("dd'T'HH:mm:ss");


	/**
	 * Values starting with this prefix are treated as expressions and stored without any format
	 * check.
	 */
	private static final String EXPRESSION_PREFIX = "util";

	 /**
     * Select template to view details.
     * 
     * @param mapping ActionMapping
	 * @param actionform ActionForm
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
     * @return ActionForward
	 * @throws Exception
     */
    public ActionForward selectTemplateDetails(
        ActionMapping mapping,
        ActionForm actionform,
        HttpServletRequest request,
        HttpServletResponse response)
        throws Exception {

		ITemplateLoaderService service = (ITemplateLoaderService) ServiceRegistry.getDefault().lookup(ITemplateLoaderService.class);
		WorkOrderTemplateForm form = (WorkOrderTemplateForm) actionform;
		String name = form.getTemplateName();
		
		ActionMessages errors = new ActionMessages();

		// always get the list to populate dropdown
		form.setTemplateList(new ArrayList<String>());
        try {
			// Names come back sorted and without duplicates. If there are none, get(0) throws, and
			// the catch below only logs it, leaving the form without a template.
			List<String> templates = getAllActiveProcessDefinitionNames(service);
			form.setTemplateList(templates);
			
	        // fall back to the first template when none is selected
			if (name == null) {
				name = templates.get(0);
			}
		
			WorkflowTemplate template = service.getTemplateByFullName(name);
			// An unknown name is reported with the name as the message argument, and the first
			// template is shown in its place.
			if (template == null) {
				errors.add(INFO_MESSAGE, new ActionMessage(ERROR_MESSAGE, name));
				saveErrors(request, errors);
				
				name = templates.get(0);
				template = service.getTemplateByFullName(name);
			}
			form.setTemplate(template);
			
        } catch (Exception e) {
			logger.error("Failed to get list of templates", e);
        }

		return (mapping.findForward("DisplayTemplate"));
    } 

    
 	public ActionForward updateTemplate(
        ActionMapping mapping,
        ActionForm actionform,
        HttpServletRequest request,
        HttpServletResponse response)
        throws Exception {

        ITemplateLoaderService service = (ITemplateLoaderService) ServiceRegistry.getDefault().lookup(ITemplateLoaderService.class);
        ActionMessages errors = new ActionMessages();

		WorkOrderTemplateForm form = (WorkOrderTemplateForm) actionform;
		String name = form.getTemplateName();
		
        try {
			WorkflowTemplate template = service.getTemplateByFullName(name);
	
			// The timeout map is built, and every plain value validated, before the traversal. A
			// bad value therefore aborts before any node is changed or the template is saved.
			template.depthFirstTraversal(new NodeTimeoutSetter(getTimeoutMap(form)));
			service.update(template);
		} catch (ParseException e) {
			logger.error("Failed to parse timeout value", e);


			errors.add(INFO_MESSAGE, new ActionMessage("error.template.timeout", e.getMessage()));
			saveErrors(request, errors);
			
			form.setTemplateList(getAllActiveProcessDefinitionNames(service));
			form.setTemplateName(name);
			return mapping.findForward("error");
			
		} catch (Exception e) {
			logger.error("Failed to update template " + name, e);

			errors.add(INFO_MESSAGE, new ActionMessage("error.template.update", name));
			form.setTemplateList(getAllActiveProcessDefinitionNames(service));
			form.setTemplateName(name);
			saveErrors(request, errors);
			return mapping.findForward("error");
		}
		// On success the browser is redirected to the default forward with templateName as a query
		// parameter, so the updated template is loaded again.
		ActionRedirect redirect = new ActionRedirect(mapping.findForwardConfig("default"));
		redirect.addParameter("templateName", name);
		return redirect;
	}
 	
 	
 	private Map<String, String> getTimeoutMap(WorkOrderTemplateForm form) 
 	throws ParseException {
 		Map<String, String> map = new HashMap<String, String>();

 		// Pairs getParamValue and getNames by position: the i-th timeout belongs to the i-th node
 		// name. If a node name appears twice, the later value overwrites the earlier one.
 		int i = 0;
 		if (form.getParamValue() == null) return map; // no tasks

 		for (String timeout: form.getParamValue()) {

			// validate the time
			if (!timeout.startsWith(EXPRESSION_PREFIX))
				parseTimeoutValue(timeout);

 			String node = form.getNames()[i++];

 			map.put(node, timeout);
		}

 		return map;
 	}

 	
 	/**
 	 * Tries the short pattern first, then the long one, and strict parsing rejects out-of-range
 	 * fields such as 25:00:00. Only a value that fails both is thrown, with the value itself as
 	 * the message.
 	 */
 	private synchronized void parseTimeoutValue(String timeout) 
 	throws ParseException {
		shortformat.setLenient(false);
		longformat.setLenient(false);
		try {
			shortformat.parse(timeout);
		} catch (ParseException e) {
			try {
			  longformat.parse(timeout);
			} catch (ParseException e1) {
				// report the offending value to the caller
				throw new ParseException(timeout, 0);
			}
		}
 	}
	private List<String> getAllActiveProcessDefinitionNames(ITemplateLoaderService service) {
        // A TreeSet sorts the full names and drops duplicates before they are copied into a list.
        Collection<String> result = new TreeSet<String>();
        
        for (WorkflowTemplate template: service.getAllTemplates()) {
     	   result.add(template.getFullName());
        }

        return new ArrayList<String>(result);
	}
 	
 	/**
 	 * Visitor run over the template graph that writes the timeouts from its map into the matching
 	 * nodes.
 	 */
 	class NodeTimeoutSetter implements NodeVisitor {
 	 	int index;
 	 	Map<String, String> timeouts;
 	 	
 	 	NodeTimeoutSetter(Map<String, String> timeouts) {
 	 		this.timeouts = timeouts;
 	 	}
 	 	
		/**
		 * For each task node or super state, get the enter event, set timeout value
		 */
		public void visit(Node node) {
		  	 Event e = null;
		  	 if (node instanceof AbstractTaskNode)
		  		 e = node.getEvent(Event.EVENTTYPE_NODE_ENTER);
		  	 else if (node instanceof SuperState)
		  		 e = node.getEvent(Event.EVENTTYPE_SUPERSTATE_ENTER);
		  	 else return;

		  	 // A node whose enter event has no actions has no timer to update and is left alone.
		  	 if (e == null || !e.hasActions()) return;

		  	 // A node missing from the map yields null, which is still passed to setDueDate.
		  	 String time = timeouts.get(node.getName());
		  	 logger.debug(node.getName() + " timeout " + time);
		  	 
		  	 // Only the first CreateTimerAction among the enter actions gets the new due date.
		  	 for (Object a: e.getActions()) {
		  		 if (a instanceof CreateTimerAction) {
		  			 CreateTimerAction t = CreateTimerAction.class.cast(a);
		  			t.setDueDate(time);
		  			return; // only one time here
		  		 }
		  	 }
		   }
 	}
}
