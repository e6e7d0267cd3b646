/*
 * Struts dispatch action for a workflow template details page: it shows a template, serves its
 * process image and saves edited parameters and node timeouts. Display runs displayTemplate, then
 * loadTemplateToDisplay, then populateTemplateForm, which fills the form with timing averages,
 * sub-template dependencies and selector keys. updateTemplate first validates the timeouts; on any
 * error it redisplays without updating, otherwise it updates and redisplays with a result message.
 * Averages come from a NodeAverageCallable run through the "timing-monitor" distributed scheduler;
 * the per-key counts and totals it returns are summed and then divided for each template node.
 */
package com.sysavio.workflow.web.actions;

import com.ericsson.cms.neptune.cluster.service.IDistributedSchedulerService;
import com.google.common.collect.Lists;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.Selector;
import com.sysavio.workflow.core.TypeConversionException;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.entity.WorkflowTemplateAttribute;
import com.sysavio.workflow.core.graph.NodeVisitor;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.template.ITemplateService;
import com.sysavio.workflow.monitor.NodeAverageCallable;
import com.sysavio.workflow.monitor.core.ISample;
import com.sysavio.workflow.web.formbeans.WorkOrderTemplateForm;

import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.jbpm.graph.def.Node;

public class TemplateDetailsDispatchAction extends BaseDispatchAction {

	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(TemplateDetailsDispatchAction.class));
	
	/**
	 * Message key taking the template name as its argument.
	 */
	private static final String ERROR_MESSAGE = "error.templates.msg";
	/**
	 * Property under which every message in this class is added.
	 */
	private static final String INFO_MESSAGE = "infoMessages";
	/**
	 * Timeouts starting with this prefix skip format validation in parseTimeout and are not put
	 * into the returned map.
	 */
	private static final String EXPRESSION_PREFIX = "util";

	/**
	 * Method name = selectTemplateDetails.
	 * 
	 * @param mapping  
	 * @param actionform  
	 * @param request  
	 * @param response  
	 * @return an action forward.
	 * @throws Exception
	 */
	public ActionForward selectTemplateDetails(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		WorkOrderTemplateForm form = (WorkOrderTemplateForm) actionform;
		// A fresh, empty message list, so only errors from loading the template are saved.
		ActionMessages errors = new ActionMessages();
		return displayTemplate(mapping, request, form, errors);
	}
	
	/**
	 * Display the workflow template
	 * 
	 * @param mapping
	 * @param request
	 * @param form
	 * @param errors - An ActionMessages object
	 * @return
	 */
	protected ActionForward displayTemplate(ActionMapping mapping, HttpServletRequest request, WorkOrderTemplateForm form, ActionMessages errors) {
		loadTemplateToDisplay(request, form, errors);
		return mapping.findForward("DisplayTemplate");
	}

	/**
	 * A missing template or a thrown exception adds an error message. Errors are saved only when
	 * some exist.
	 */
	protected void loadTemplateToDisplay(HttpServletRequest request, WorkOrderTemplateForm form, ActionMessages errors) {
		String name = form.getTemplateName();
		try {
			WorkflowTemplate template = getTemplateService().getTemplateByFullName(name);
			// A template that isn't found and a lookup that throws both produce the same message
			// for the user; only the exception is logged.
			if (template == null) {
				errors.add(INFO_MESSAGE, new ActionMessage(ERROR_MESSAGE, name));
			} else {
				populateTemplateForm(form, template);		
			}
		} catch (Exception e) {
			logger.error("Failed to get template " + name, e);
			errors.add(INFO_MESSAGE, new ActionMessage(ERROR_MESSAGE, name));
		}
		// Saving only when non-empty keeps an empty message set off the request.
		if (errors.size() > 0) {
			saveErrors(request, errors);
		}

	}

	protected void populateTemplateForm(WorkOrderTemplateForm form, WorkflowTemplate template) {
		// getAverageFromAllClusterNodes blocks until the cluster scheduler returns, so this call
		// sets the page's response time.
		form.setAverages(getAverageFromAllClusterNodes(template));	
		form.setTemplate(template);
		form.setDependencies(getDependencies(template));
		form.setSelectKeyList(getSelectorKeyList(template));
	}

	private List<String> getDependencies(WorkflowTemplate template) {
		List<String> subNames = Lists.newArrayList();
		for (String tname : template.getSubTemplateNames()) {
			// Each sub-template is resolved by its plain name to its latest version and shown by
			// full name. If none is found, the plain name is shown instead and a warning is
			// logged.
			WorkflowTemplate latestSubTemplate = getTemplateService().getTemplateByName(tname);
			if (latestSubTemplate == null) {
				logger.warn("Cannot find latest activated template in cache for :" + tname);
			}
			String fullName = (latestSubTemplate != null ? latestSubTemplate.getFullName() : tname);
			subNames.add(fullName);
		}
		return subNames;
	}

	private List<String> getSelectorKeyList(WorkflowTemplate template) {
		List<String> selectKeyList = new ArrayList<String>();
		for (Selector selector : template.getSelectorKeys()) {
			selectKeyList.add(selector.getSelectionKey());
		}
		return selectKeyList;
	}
	
	private ITemplateService getTemplateService() {
		// Looked up from the registry on each call rather than cached.
		return ServiceRegistry.getDefault().lookup(ITemplateService.class);
	}

	/**
	 * Method name = getTemplatePreviewImage.
	 * 
	 * @param mapping  
	 * @param actionform  
	 * @param request  
	 * @param response  
	 * @return an action  forward.
	 * @throws Exception
	 */
	public ActionForward getTemplatePreviewImage(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		WorkOrderTemplateForm form = (WorkOrderTemplateForm) actionform;
		String name = form.getTemplateName();
		OutputStream out = null;

		try {
			WorkflowTemplate template = getTemplateService().getTemplateByFullName(name);
			if (template != null) {
				// Reads the image entry "processimage.jpg" from the template's definition file.
				byte imageBytes[] = template.getFileDefinition().getBytes("processimage.jpg");
				out = response.getOutputStream();
				// The content type is set before the first byte is written. If the template is
				// missing, nothing is written and the response stays empty.
				response.setContentType("image/jpeg");
				out.write(imageBytes);
			}
		} catch (Exception e) {
			logger.error("Failed to get image for template", e);
		} finally {
			// closeQuietly accepts a null stream, which covers the missing-template and
			// early-failure paths.
			IOUtils.closeQuietly(out);
		}

		// Returning null tells Struts the response is already handled, so no forward happens.
		return null;
	}

	/**
	 * Method name = updateTemplate.
	 * 
	 * @param mapping  
	 * @param actionform  
	 * @param request  
	 * @param response  
	 * @return an action forward
	 * @throws Exception
	 */
	public ActionForward updateTemplate(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		ITemplateService service = getTemplateService();
		ActionMessages message = new ActionMessages();
		WorkOrderTemplateForm form = (WorkOrderTemplateForm) actionform;
		String name = form.getTemplateName();
		
		// parseTimeout reports problems by adding to message; any entry stops the update and
		// redisplays the form.
		Map<String, Object> timeoutMap = parseTimeout(form, message, request);
		if(message.size() > 0){
			return displayTemplate(mapping, request, form, message);
		}
		
		WorkflowTemplateAttribute templateAttribute = new WorkflowTemplateAttribute(form.getTemplateName(), form.getSubmittedParameters(), timeoutMap);
		
		try {
			service.update(templateAttribute);
			
			message.add(INFO_MESSAGE, new ActionMessage("template.saved.successfully"));
		} catch (TypeConversionException e) {
			logger.error("Failed to save parameters of Template<"+ name + ">", e);
			// The conversion failure's combined message is shown to the user; other failures only
			// name the template.
			message.add(INFO_MESSAGE, new ActionMessage("error.template.parameter", e.getCombinedMessage()));
		} catch (Exception e) {
			logger.error("Failed to update Template<" + name + ">", e);
			message.add(INFO_MESSAGE, new ActionMessage("error.template.update", name));
		}
		
		// Redisplay reloads the template from the service and, since message now always holds one
		// entry, saves it as errors.
		return displayTemplate(mapping, request, form, message);
	}

	private Map<String, Object> parseTimeout(WorkOrderTemplateForm form, ActionMessages errors, HttpServletRequest request) {
		
		if(form.getTimeouts() == null){
			// With no timeouts submitted, an empty immutable map is returned and no errors are
			// added.
			return Collections.emptyMap();
		}
		Map <String, Object> map = new HashMap<String, Object>();
		
		// i walks form.getNames() in step with the timeouts, so names must have at least as many
		// entries as timeouts.
		int i =0;
		for(String timeout: form.getTimeouts()){
			String node = form.getNames()[i++];
			if(StringUtils.isBlank(timeout)) {
				// A blank timeout is reported with the localized "empty value" text in place of
				// the value, together with the node name.
				errors.add(INFO_MESSAGE, new ActionMessage("error.template.node.timeout", getLocalizedMessage(request, "error.template.node.emptyValue"), node));
			}
			else if(!timeout.startsWith(EXPRESSION_PREFIX)) {
				try {
					parseTimeoutValue(timeout);
					map.put(node , timeout);
				} catch (ParseException e) {
					logger.warn( "Failure to parse the timeout string :" + timeout);
					errors.add(INFO_MESSAGE, new ActionMessage("error.template.node.timeout", timeout, node));
				}
			}
		}
		
		return map;
	}
	
	private void parseTimeoutValue(String timeout) throws ParseException{
		
		// Non-lenient parsing rejects out-of-range fields. "01:30:00" matches this short form;
		// "02T01:30:00" fails here and is then tried against the day-prefixed form.
		SimpleDateFormat shortformat = new SimpleDateFormat("HH:mm:ss");
	    shortformat.setLenient(false);
	    
	    try {
	    	shortformat.parse(timeout);
	    } catch (ParseException e) {
	    	
	    	try {
	    		SimpleDateFormat longformat = new SimpleDateFormat("dd'T'HH:mm:ss") ;
	    		longformat.setLenient(false);
	    		longformat.parse(timeout);
	    	} catch (ParseException e1) {
	    		// The rethrown exception uses the timeout text as its message, with error offset
	    		// 0.
	    		throw new ParseException(timeout, 0);
	    	}   	
	    }
	}
	
	private <R> Collection<R> runTasks(Callable<R> callable) throws InterruptedException, ExecutionException {
		@SuppressWarnings("unchecked")
		IDistributedSchedulerService<R> scheduler = (IDistributedSchedulerService<R>) ServiceRegistry.getDefault().lookup("timing-monitor");
		Future<Collection<R>> future = scheduler.scheduleMulti(callable);	
		// Blocks until the scheduler's combined result collection is ready; interruption and task
		// failure surface as the declared exceptions.
		return future.get();	
	}
	
	protected Map<Node, Double> getAverageFromAllClusterNodes(WorkflowTemplate template) {
		
		Map<Node,Double> returnVal = new HashMap<Node, Double>();
		try {
			NodeAverageCallable callable = new NodeAverageCallable(template.getFullName());
			
			Collection<Map<String, ISample>> results = runTasks(callable);

			// Maps each watchpoint key to a two-element array: {summed count, summed total}.
			Map<String,Long[]> details = new HashMap<String,Long[]>();
			
			for (Map<String, ISample> result: results) {
				
				Iterator<String> itr = result.keySet().iterator();
				while(itr.hasNext()) {
					
					String resultKeyStr = itr.next();
					Long[] countNtotal = details.get(resultKeyStr);
					if(countNtotal == null) {
						countNtotal = new Long[] {0L, 0L}; 
						details.put(resultKeyStr, countNtotal);
					}
						
					ISample sample = result.get(resultKeyStr);
					// Samples for the same key from different results add up: counts 3 and 1 with
					// totals 600 and 200 give {4, 800}.
					countNtotal[0] += sample.getCount();
					countNtotal[1] += sample.getTotal();
				}
			}
			
			if(details.size() > 0) {
				List<Node> nodes = template.getNodes();
				for(Node node:nodes) {
					// The key must match the names in the results exactly:
					// "com.sysavio.watchpoint:type=Node,name=" + full template name + "/" +
					// node name.
					String prefix = "com.sysavio.watchpoint:type=Node,name=" + template.getFullName() + "/" + node.getName() ;
					Long[] ct = details.get(prefix);
					if(ct == null) {
						continue;
					}
					// With the example above the average is 800 / 4 = 200.0. A zero count gives 0
					// instead of the NaN that 0.0/0.0 would produce.
					returnVal.put(node, ct[0]==0 ? 0 : ((double)ct[1]/(double)ct[0]));
				}
			}
			
		} catch (InterruptedException e) {
			// Only these two failures are caught; both come from runTasks, before returnVal is
			// filled, so the caller then gets an empty map.
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return returnVal;
	}
	
	/**
	 * Reads the average execution time of each visited node from the local MBean server.
	 */
	class NodeAverageCalculator implements NodeVisitor {
		String pattern;
		Map<Node,Double> averages = new HashMap<Node,Double>();
		
		NodeAverageCalculator(String pattern){
			this.pattern = pattern;
		}
		
		public void visit(Node node) {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			try {
				// MalformedObjectNameException is a JMException, so a bad name also leads to the
				// node being skipped.
				ObjectName name = new ObjectName(pattern + node.getName());
				Double average = (Double)server.getAttribute(name, "Average");
				averages.put(node, average);
			}
			catch (JMException e) {	
				// nodes without an average are skipped
			}		
		}
		
	}

}
