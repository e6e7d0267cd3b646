package com.sysavio.workflow.web.actions;

import com.ericsson.cms.neptune.cluster.service.IDistributedSchedulerService;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.internal.callable.ResumeCallable;
import com.sysavio.workflow.driver.internal.callable.SuspendCallable;
import com.sysavio.workflow.driver.search.ListParameter;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.util.SearchCriteria;
import com.sysavio.workflow.web.formbeans.PauseResumeForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Struts dispatch action whose handlers pass bulk pause or resume to the distributed scheduler.
 * They report how many work orders were counted at request time. Both outcomes reuse the
 * "loginSuccess" and "loginFailure" forwards.
 */
public class PauseResumeAction extends BaseDispatchAction {

	/** Logger variable for the class */
	private static final Logger log = Logger.getLogger(PauseResumeAction.class);

	/** String for forwarding if the action succeed */
	private static final String ACTION_FORWARD_SUCCESS = "loginSuccess";

	/** String for forwarding if the action fails */
	private static final String ACTION_FORWARD_FAILURE = "loginFailure";
	
	/** Key for accessing error messages display */
	private static final String DISPLAY_ERRORS = "pauseAll.resumeAll.errors";
	
	/** Key for accessing success display messages */
	private static final String DISPLAY_MESSAGE = "pauseAll.resumeAll.messages";

	
	/**
	 * Method which resumes all PAUSED work orders
	 * 
	 * @param mapping the ActionMapping for the action used to access this method
	 * @param form the ActionFrom associated to this method
	 * @param request the HttpServletRequest associated to this method
	 * @param response the HttpServletResponse associated to this method
	 * @return an ActionForward to the appropriate JSP for displaying
	 * @throws Exception
	 */
	public ActionForward resumeAllWorkOrder(ActionMapping mapping, ActionForm form, 
								HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		// Initialized variables
		String forward = ACTION_FORWARD_FAILURE;
		ActionMessages messages = new ActionMessages();
		PauseResumeForm pauseResumeForm = (PauseResumeForm)form;
		int count = 0;
		
		// Service handlers
		IProcessSearchService processSearchService = null;
		ServiceRegistry registry = ServiceRegistry.getDefault();
		
		// Try to resume work orders
		try {
			processSearchService = registry.lookup(IProcessSearchService.class);
			// The count is taken before scheduling, so the message gives the number paused at
			// request time. The resume runs later and may touch a different number.
			count = processSearchService.count(statusCriteria(Arrays.asList(ProcessStatus.PAUSED)));
			
			// This returns once the callable is queued; the request does not wait for the resume
			// to run.
			getScheduler().scheduleMulti(new ResumeCallable());
			messages.add("infoMessages", new ActionMessage(DISPLAY_MESSAGE, count + " work order(s) are scheduled to resume."));
			forward = ACTION_FORWARD_SUCCESS;
		} catch (Exception e) {
			log.error("Exception while resuming work orders", e);
			messages.add("errorMessages", new ActionMessage(DISPLAY_ERRORS, "Failed to resume all work orders"));
		}
		
		// The same collection is saved as both messages and errors. The page tells them apart by
		// the infoMessages and errorMessages properties.
		saveMessages(request, messages);
		saveErrors(request, messages);
		// This runs on the success and failure paths alike, so the form is cleared whichever path
		// was taken.
		pauseResumeForm.reset();
		
		return mapping.findForward(forward);
	}
	
	
	/**
	 * Method which pauses all ACTIVE, BRANCHED, and QUEUED work orders
	 * 
	 * @param mapping the ActionMapping for the action used to access this method
	 * @param form the ActionFrom associated to this method
	 * @param request the HttpServletRequest associated to this method
	 * @param response the HttpServletResponse associated to this method
	 * @return an ActionForward to the appropriate JSP for displaying
	 * @throws Exception
	 */
	public ActionForward pauseAllWorkOrder(ActionMapping mapping, ActionForm form, 
								HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		// Initialized variables
		String forward = ACTION_FORWARD_FAILURE;
		ActionMessages messages = new ActionMessages();
		PauseResumeForm pauseResumeForm = (PauseResumeForm)form;
		// Only these three statuses are counted for the message. Which work orders SuspendCallable
		// pauses is not chosen here.
		List<ProcessStatus> statusList = new ArrayList<ProcessStatus>();
		statusList.add(ProcessStatus.ACTIVE);
		statusList.add(ProcessStatus.QUEUED);
		statusList.add(ProcessStatus.BRANCHED);
		int count = 0;
		
		// Service handlers
		IProcessSearchService processSearchService = null;
		ServiceRegistry registry = ServiceRegistry.getDefault();
		
		// Try to pause work orders
		try {
			processSearchService = registry.lookup(IProcessSearchService.class);
			// As with resume, the count is a snapshot taken before the suspend is queued.
			count = processSearchService.count(statusCriteria(statusList));
			
			getScheduler().scheduleMulti(new SuspendCallable());
			forward = ACTION_FORWARD_SUCCESS;
			messages.add("infoMessages", new ActionMessage(DISPLAY_MESSAGE, count + " work order(s) are scheduled to pause."));
		} catch (Exception e) {
			log.error("Exception while pausing work orders", e);
			messages.add("errorMessages", new ActionMessage(DISPLAY_ERRORS, "Failed to pause all work orders"));
		}
		
		saveMessages(request, messages);
		saveErrors(request, messages);
		pauseResumeForm.reset();
		
		return mapping.findForward(forward);
	}
	
	
	/**
	 * Simple mapping to LoginFailure JSP if authorization fails
	 * 
	 * @throws Exception
	 */
	public ActionForward goToLogin(ActionMapping mapping, ActionForm form, 
										HttpServletRequest request,	HttpServletResponse response) throws Exception {
		return mapping.findForward(ACTION_FORWARD_FAILURE);
	}
	
	/**
	 * Get scheduler
	 */
	private IDistributedSchedulerService<Void> getScheduler() {
		// The scheduler is looked up by name on every call. Callers invoke this inside their try
		// blocks, so a failing lookup or cast ends as the failure message.
		return (IDistributedSchedulerService<Void>)ServiceRegistry.getDefault().lookup("distributed-scheduler");
	}

	/**
	 * Search criteria for the work orders in any of the given states.
	 */
	private SearchCriteria statusCriteria(List<ProcessStatus> statuses) {
		ListParameter parameter = new ListParameter("status", SearchType.PROCESSSTATUS);
		parameter.setValues(statuses);
		SearchCriteria criteria = new SearchCriteria();
		criteria.addParameter(parameter);
		return criteria;
	}
}
