/*
 * Struts dispatch handlers for one workflow template, found by full name through the template
 * loader service. They show the template's details with per-node average timings gathered across
 * the cluster, stream its process image, and save edited start parameters and node timeouts.
 * Timeout strings are checked and keyed by node name in getTimeoutMap, then applied by
 * NodeTimeoutSetter during a depth-first traversal before the template is persisted. Averages come
 * from a callable run through the scheduler registered as "timing-monitor"; the counts and totals
 * from every result are summed before dividing.
 */
package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.core.AbstractTaskNode;
import com.sysavio.workflow.core.Selector;
import com.sysavio.workflow.core.TypeConversionException;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.graph.NodeVisitor;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.internal.DistributedScheduler;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.monitor.NodeAverageCallable;
import com.sysavio.workflow.monitor.core.ISample;
import com.sysavio.workflow.web.formbeans.WorkOrderTemplateForm;

import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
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

public class TemplateDetailsDispatchAction extends BaseDispatchAction {

	private static final Logger logger = Logger.getLogger(TemplateDetailsDispatchAction.class);
	private static final String ERROR_MESSAGE = "error.templates.msg";
	private static final String INFO_MESSAGE = "infoMessages";
	
	/**
	 * Timeout values starting with this prefix skip the time-format check in getTimeoutMap and are
	 * stored exactly as entered.
	 */
	private static final String EXPRESSION_PREFIX = "util";
	
	public TemplateDetailsDispatchAction() {
	}
	
	/**
	 * Fills the form with the named template, its node averages and its selector keys. When the
	 * template is missing or loading throws, an error message under the info key is saved instead.
	 * Either way it forwards to DisplayTemplate, so that page must cope with a form that has no
	 * template set.
	 */
	public ActionForward selectTemplateDetails(ActionMapping mapping,
            ActionForm actionform,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
		final ITemplateLoaderService service = (ITemplateLoaderService) ServiceRegistry.getDefault().lookup(ITemplateLoaderService.class);
		WorkOrderTemplateForm form = (WorkOrderTemplateForm) actionform;
		String name = form.getTemplateName();
		ActionMessages errors = new ActionMessages();
		
		try {

			WorkflowTemplate template = service.getTemplateByFullName(name);
			
			if(template == null) {
				errors.add(INFO_MESSAGE, new ActionMessage(ERROR_MESSAGE, name));
				saveErrors(request, errors);
			}
			else {
	            // A failure while gathering cluster timings gives an empty average map rather than
	            // an exception, so the details still display.
	            form.setAverages(getAverageFromAllClusterNodes(template));
				form.setTemplate(template);
				form.setSelectKeyList(getSelectorKeyList(template));
			}
		} catch (Exception e) {
			logger.error("Failed to get template " + name, e);
			errors.add(INFO_MESSAGE, new ActionMessage(ERROR_MESSAGE, name));
			saveErrors(request, errors);
		}
		
		return mapping.findForward("DisplayTemplate");
	}

    /**
     * Collects the selection key of each selector in the order getSelectorKeys returns them;
     * duplicate keys are kept.
     */
    private List<String> getSelectorKeyList(WorkflowTemplate template) {
        List<String> selectKeyList = new ArrayList<String>();
        for (Selector selector : template.getSelectorKeys()) {
        	selectKeyList.add(selector.getSelectionKey());
        }

        return selectKeyList;
    }
	
	/**
	 * Writes the template's processimage.jpg entry to the response as a JPEG body and returns
	 * null, so Struts does no forward after the body is written. A missing template leaves the
	 * response empty, and a failure is only logged.
	 */
	public ActionForward getTemplatePreviewImage(ActionMapping mapping,
			ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		final ITemplateLoaderService service = (ITemplateLoaderService) ServiceRegistry.getDefault().lookup(ITemplateLoaderService.class);
		WorkOrderTemplateForm form = (WorkOrderTemplateForm) actionform;
		String name = form.getTemplateName();

		OutputStream out = null;
		
		try {

			WorkflowTemplate template = service.getTemplateByFullName(name);
			
			if(template != null) {
				byte[] imageBytes = template.getFileDefinition().getBytes("processimage.jpg");
				out = response.getOutputStream();
				
				response.setContentType("image/jpeg");
				out.write(imageBytes);
			}
		}
		catch (Exception e) {
			logger.error("Failed to get image for template", e);
			return null;
		}
		finally {
			// The stream is opened only when a template was found, so it is closed only in that
			// case.
			if(out != null) {
				out.close();
			}
		}
		return null;
	}
	
	/**
	 * Applies the submitted start-task variables and node timeouts to the named template and
	 * persists it. On success it redirects to the default forward with templateName as a
	 * parameter, so reloading the page repeats a read and not the update.
	 */
	public ActionForward updateTemplate(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		final ITemplateLoaderService service = (ITemplateLoaderService) ServiceRegistry.getDefault().lookup(ITemplateLoaderService.class);
		
		ActionMessages errors = new ActionMessages();
		WorkOrderTemplateForm form = (WorkOrderTemplateForm) actionform;
		String name = form.getTemplateName();
		
		WorkflowTemplate template = null;
		
		try {
			template = service.getTemplateByFullName(name);
			
			// A variable that cannot be converted throws TypeConversionException here, before any
			// timeout is checked, so a bad variable is reported ahead of a bad timeout.
			template.setStartTaskVariables(form.getSubmittedParameters());
			
			// getTimeoutMap is evaluated before the traversal starts, so an invalid timeout throws
			// ParseException before any timer is changed, and service.update is skipped.
			template.depthFirstTraversal(new NodeTimeoutSetter(getTimeoutMap(form)));
			
			service.update(template);
		}
		catch (TypeConversionException e) {
			logger.error("Failed to save parameters of template " + name, e);
			errors.add(INFO_MESSAGE, new ActionMessage("error.template.parameter", e.getMessage()));
			saveErrors(request, errors);
            // The form is refilled with the unsaved template so the error page can show it again
            // next to the message.
            form.setAverages(getAverageFromAllClusterNodes(template));
			form.setTemplate(template);
			form.setSelectKeyList(getSelectorKeyList(template));
			form.setTemplateName(name);
			return mapping.findForward("error");
		}
		catch (ParseException e) {
			logger.error("Failed to parse timeout value of template " + name, e);
			errors.add(INFO_MESSAGE, new ActionMessage("error.template.timeout", e.getMessage()));
			saveErrors(request, errors);
			form.setTemplateName(name);			
            form.setAverages(getAverageFromAllClusterNodes(template));
			form.setTemplate(template);
			form.setSelectKeyList(getSelectorKeyList(template));
			return mapping.findForward("error");
		}
		catch (Exception e) {
			logger.error("Failed to update template " + name, e);
			errors.add(INFO_MESSAGE, new ActionMessage("error.template.update", name));
			form.setTemplateName(name);
 			saveErrors(request, errors);
 			return mapping.findForward("error");
		}
		
		ActionRedirect redirect = new ActionRedirect(mapping.findForwardConfig("default"));
		redirect.addParameter("templateName", name);
		
		return redirect;
	}
	
	/**
	 * Pairs each submitted timeout with the node name at the same index in getNames; for example,
	 * timeouts ["00:30:00", "01:00:00"] and names ["A", "B"] give {A=00:30:00, B=01:00:00}. The
	 * first value that fails the format check aborts the whole map with ParseException. A null
	 * timeout array gives an empty map.
	 */
	private Map<String, String> getTimeoutMap(WorkOrderTemplateForm form) throws ParseException {
		Map<String, String> map = new HashMap<String, String>();
		
		int i = 0;
		
		if(form.getTimeouts() == null) {
			return map;
		}
		
		for(String timeout : form.getTimeouts()) {
			
			if(!timeout.startsWith(EXPRESSION_PREFIX)) {
				parseTimeoutValue(timeout);				
			}

			String node = form.getNames()[i++];
			
			map.put(node, timeout);
		}
		
		return map;
	}

    /**
     * Hands the callable to the scheduler registered as "timing-monitor" and blocks on the
     * returned future until it yields the collection of results.
     */
    private <R> Collection<R> runTasks(Callable<R> callable) throws InterruptedException, ExecutionException {
        DistributedScheduler<R> scheduler = (DistributedScheduler<R>) ServiceRegistry.getDefault().lookup("timing-monitor");
        Future<Collection<R>> future = scheduler.schedule(callable);
        return future.get();
    }

    /**
     * Sums the count and total of each MBean key over all results, then divides per node. For
     * example, if two results report count 2 with total 100 and count 3 with total 200 for one
     * node, the average is 300 / 5 = 60.0. Nodes without a report are left out. Interruption or
     * task failure is printed, and the map is returned empty.
     */
    private Map<Node, Double> getAverageFromAllClusterNodes(WorkflowTemplate template) {
        Map<Node, Double> returnVal = new HashMap<Node, Double>();

        try {
            NodeAverageCallable callable = new NodeAverageCallable(template.getFullName());
            Collection<Map<String, ISample>> results = runTasks(callable);
            Map<String, Long[]> details = new HashMap<String, Long[]>();
            for(Map<String, ISample> result : results) {
                Iterator<String> itr = result.keySet().iterator();
                while(itr.hasNext()) {
                    String resultKeyStr = itr.next();
                    Long[] countNtotal = details.get(resultKeyStr);
                    if(countNtotal == null) {
                        // Index 0 accumulates sample counts and index 1 sample totals for this
                        // key.
                        countNtotal = new Long[]{0L,0L};
                        details.put(resultKeyStr, countNtotal);
                    }
                    ISample sample = result.get(resultKeyStr);
                    countNtotal[0] += sample.getCount();
                    countNtotal[1] += sample.getTotal();
                }
            }

            if(details.size() > 0) {
                List<Node> nodes = template.getNodes();
                for (Node node : nodes) {
                    // The key must match the MBean name the monitor reports:
                    // "com.sysavio.watchpoint:type=Node,name=<fullName>/<nodeName>".
                    String prefix = "com.sysavio.watchpoint:type=Node,name=" + template.getFullName() + "/" + node.getName();
                    Long[] ct = details.get(prefix);
                    if(ct == null) {
                        continue;
                    }
                    // A zero count gives 0 instead of dividing 0.0 by 0.0, which would give NaN.
                    returnVal.put(node, (ct[0] == 0) ? 0 : ((double)ct[1]/(double)ct[0]));
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return returnVal;
    }

	private Map<Node, Double> getAverage(WorkflowTemplate template) {
		String prefix = "com.sysavio.watchpoint:type=Node,name=" + template.getFullName() + "/";
		 
		NodeAverageCalculator t = new NodeAverageCalculator(prefix); 
		
		template.depthFirstTraversal(t);
		
		return t.averages;
	}
	
	/**
	 * Checks a timeout without keeping the parsed value. Strict HH:mm:ss is tried first (for
	 * example 01:30:00), then strict dd'T'HH:mm:ss (for example 02T04:00:00). If both fail, a new
	 * ParseException carrying the timeout text at offset 0 is thrown.
	 */
	private void parseTimeoutValue(String timeout) throws ParseException {
		
		SimpleDateFormat shortformat = new SimpleDateFormat("HH:mm:ss");
		shortformat.setLenient(false);
		
		try {
			shortformat.parse(timeout);
		} catch (ParseException e) {
			
			try {
				SimpleDateFormat longformat = new SimpleDateFormat("dd'T'HH:mm:ss");
				longformat.setLenient(false);
				longformat.parse(timeout);
			} catch (ParseException e1) {
				throw new ParseException(timeout, 0);
			}
		}
	}
	
	class NodeAverageCalculator implements NodeVisitor {
		
		String pattern;
		Map<Node, Double> averages;
		
		NodeAverageCalculator(String pattern) {
			this.averages = new HashMap<Node, Double>();
			this.pattern = pattern;
		}
		
		public void visit(Node node) {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			try {
				ObjectName name = new ObjectName(pattern + node.getName());
				Double average = (Double) server.getAttribute(name, "Average");
				averages.put(node, average);
			} catch (JMException e) {
				// Do nothing
			}
			
		}
		
	}
	
	/**
	 * Visitor that sets the due date of a timer on the node-enter event of each task node, or the
	 * superstate-enter event of each superstate, to the timeout mapped to the node's name. Other
	 * node types are left unchanged.
	 */
	class NodeTimeoutSetter implements NodeVisitor {

		int index;
		Map<String, String> timeouts;
		
		NodeTimeoutSetter(Map<String, String> timeouts) {
			this.timeouts = timeouts;
		}

		@SuppressWarnings("rawtypes")
		public void visit(Node node) {	
			
			Event event = null;
			
			if (node instanceof AbstractTaskNode) {
				event = node.getEvent(Event.EVENTTYPE_NODE_ENTER);
			}
			else if (node instanceof SuperState) {
				event = node.getEvent(Event.EVENTTYPE_SUPERSTATE_ENTER);
			}
			
			if ((event != null) && event.hasActions()) {
				
				String timeout = timeouts.get(node.getName());
								
				logger.debug(node.getName() + " timeout " + timeout);
				
				List actions = event.getActions();
				
				// Only the first timer action is updated; any later timer actions on the same
				// event keep their due date.
				for ( Object action : actions ) {
					if (action instanceof CreateTimerAction) {
						CreateTimerAction timer = CreateTimerAction.class.cast(action);
						timer.setDueDate(timeout);
						break;
					}
				}
			}	
		}
		
	}
}
