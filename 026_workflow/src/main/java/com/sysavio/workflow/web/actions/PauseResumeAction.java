/*
 * Struts dispatch action that pauses or resumes every work order. Each of the two handlers counts
 * the processes in the affected statuses through the process search service, passes a suspend or
 * resume callable to the distributed scheduler's scheduleMulti, and reports the count in a
 * localized info message. On any exception it logs the error and reports a localized error
 * instead. goToLogin exposes the process manager's "isDriverHalted" property to the page.
 */
package com.sysavio.workflow.web.actions;

import com.ericsson.cms.neptune.cluster.service.IDistributedSchedulerService;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.internal.ServiceLookup;
import com.sysavio.workflow.driver.internal.callable.ResumeCallable;
import com.sysavio.workflow.driver.internal.callable.SuspendCallable;
import com.sysavio.workflow.driver.search.ListParameter;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.util.SearchCriteria;
import com.sysavio.workflow.web.formbeans.PauseResumeForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class PauseResumeAction extends BaseDispatchAction {

	private static final String DISPLAY_ERROR_PAUSE_FAILED = "pauseAll.resumeAll.messages.pauseFailed";
	private static final String DISPLAY_MESSAGES_SCHEDULE_PAUSE = "pauseAll.resumeAll.messages.schedulePause";
	private static final String DISPLAY_ERRORS_RESUME_FAILED = "pauseAll.resumeAll.errors.resumeFailed";
	private static final String DISPLAY_MESSAGE_SCHEDULE_RESUME = "pauseAll.resumeAll.messages.scheduleResume";
    
	private static final Logger log = Logger.getLogger(PauseResumeAction.class);

	/**
	 * Both handlers forward to "loginSuccess" only after the try block completes. goToLogin always
	 * uses "loginFailure".
	 */
	private static final String ACTION_FORWARD_SUCCESS = "loginSuccess";
	private static final String ACTION_FORWARD_FAILURE = "loginFailure";

	private static final String DISPLAY_ERRORS = "pauseAll.resumeAll.errors";
	private static final String DISPLAY_MESSAGE = "pauseAll.resumeAll.messages";

	/**
	 * Looked up lazily by getScheduler and then reused by later requests to this action instance.
	 */
	private IDistributedSchedulerService<Void> distributedSchedulerService;


	public ActionForward resumeAllWorkOrder(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String forward = ACTION_FORWARD_FAILURE;

		ActionMessages messages = new ActionMessages();
		PauseResumeForm pauseResumeForm = (PauseResumeForm) form;
		int waitCount=0;
		
		ServiceRegistry reg = ServiceRegistry.getDefault();
		
		try {
			
			ListParameter listParam = new ListParameter("status",SearchType.PROCESSSTATUS);
			SearchCriteria sCriteria = new SearchCriteria();
			
			listParam.addValue(ProcessStatus.PAUSED);
			sCriteria.addParameter(listParam);
			sCriteria.setSearchDistinct(false);
			
			// The count of PAUSED processes is taken before scheduling, so the reported number is
			// a snapshot, not a confirmed count of resumed orders.
			waitCount = ((IProcessSearchService)reg.lookup(IProcessSearchService.class)).expressCount(sCriteria);	
			
			// An exception from the lookup, the count or the scheduling skips the info message and
			// the success forward.
			getScheduler().scheduleMulti(new ResumeCallable());

			messages.add(
					"infoMessages",
					new ActionMessage(DISPLAY_MESSAGE,
							getLocalizedMessage(request, DISPLAY_MESSAGE_SCHEDULE_RESUME, waitCount)));
			forward = ACTION_FORWARD_SUCCESS;

		} catch (Exception se) {

			log.error("Exception while resuming work orders", se);
			messages.add(
					"errorMessages",
					new ActionMessage(DISPLAY_ERRORS,
							getLocalizedMessage(request, DISPLAY_ERRORS_RESUME_FAILED)));

		}
		
		// Save any/all messages into the Struts request object
		saveMessages(request, messages);

		// The same message set is saved under both the messages and the errors request keys.
		saveErrors(request, messages);

		// The form is reset after every call, whether it succeeded or failed.
		pauseResumeForm.reset();

		return mapping.findForward(forward);

	}

	
	public ActionForward pauseAllWorkOrder(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String forward = ACTION_FORWARD_FAILURE;

		ActionMessages messages = new ActionMessages();
		PauseResumeForm pauseResumeForm = (PauseResumeForm) form;		
		
		// Pausing counts ACTIVE, QUEUED and BRANCHED processes together as one list parameter.
		List<ProcessStatus> statusList = new ArrayList<ProcessStatus>();
		statusList.add(ProcessStatus.ACTIVE);
		statusList.add(ProcessStatus.QUEUED);
		statusList.add(ProcessStatus.BRANCHED);	
		int waitCount = 0;
		
		ServiceRegistry reg = ServiceRegistry.getDefault();
		
		try {
			
			ListParameter listParam = new ListParameter("status",SearchType.PROCESSSTATUS);
			
			for (ProcessStatus s : statusList) {
				listParam.addValue(s);
			}
			SearchCriteria sCriteria = new SearchCriteria();
			sCriteria.addParameter(listParam);
			sCriteria.setSearchDistinct(false);
			waitCount = ((IProcessSearchService)reg.lookup(IProcessSearchService.class)).expressCount(sCriteria);
							
			// The count above is taken before the suspend callable is scheduled, so it can differ
			// from the number actually paused.
			getScheduler().scheduleMulti(new SuspendCallable());

			forward = ACTION_FORWARD_SUCCESS;
			messages.add(
					"infoMessages",
					new ActionMessage(DISPLAY_MESSAGE,
							getLocalizedMessage(request, DISPLAY_MESSAGES_SCHEDULE_PAUSE,
									waitCount)));

		} catch (Exception se) {
			log.error("Exception while pausing work orders", se);
			messages.add(
					"errorMessages",
					new ActionMessage(DISPLAY_ERRORS,
							getLocalizedMessage(request, DISPLAY_ERROR_PAUSE_FAILED)));

		}
		
		// Save any/all messages into the Struts request object
		saveMessages(request, messages);

		saveErrors(request, messages);

		pauseResumeForm.reset();
				
		
		return mapping.findForward(forward);

	}

	public ActionForward goToLogin(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Properties properties =ServiceLookup.findProcessManagerService().getProperties();
		String isPaused = properties.getProperty("isDriverHalted");
        // Boolean.parseBoolean gives true only for "true" in any letter case. A missing property
        // gives false.
        boolean isHalted = Boolean.parseBoolean(isPaused); 
		
		request.setAttribute("isHalted", isHalted);
		// The flag is stored as a Boolean request attribute, and the forward is always
		// "loginFailure".
		return mapping.findForward(ACTION_FORWARD_FAILURE);

	}
	
	@SuppressWarnings("unchecked")
	private IDistributedSchedulerService<Void> getScheduler() {
		// The lookup uses the "distributed-scheduler" registry name and happens only while the
		// field is null.
		if (distributedSchedulerService == null) {
			distributedSchedulerService = (IDistributedSchedulerService<Void>) ServiceRegistry
					.getDefault().lookup("distributed-scheduler");
		}
		return distributedSchedulerService;
	}
	
}
