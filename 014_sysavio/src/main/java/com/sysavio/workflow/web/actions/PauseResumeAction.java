/*
 * Struts dispatch action that counts work orders in chosen statuses and then hands a bulk resume
 * or suspend job to the distributed scheduler. Each handler builds a status search, asks the
 * process search service for a count, schedules the callable, and picks the success forward only
 * if all of these return without an exception. Either way, the collected messages are saved to the
 * request, the form is reset, and the mapped forward is returned. The count is taken before
 * scheduling, so it reflects the matching work orders at request time.
 */
package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.driver.internal.callable.ResumeCallable;
import com.sysavio.workflow.driver.internal.callable.SuspendCallable;
import com.sysavio.workflow.driver.search.ListParameter;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.util.SearchCriteria;
import com.sysavio.workflow.web.formbeans.PauseResumeForm;

import java.util.ArrayList;
import java.util.Iterator;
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
 * Action for pausing and resuming all work orders
 */
@SuppressWarnings("unchecked")
public class PauseResumeAction extends BaseDispatchAction
{

	private static final Logger    log             = Logger.getLogger(PauseResumeAction.class);

	/**
	 * Forward names looked up in the action mapping. Failure is each handler's default until every
	 * step succeeds.
	 */
	private static final String    ACTION_FORWARD_SUCCESS = "loginSuccess";
	private static final String    ACTION_FORWARD_FAILURE = "loginFailure";

	   
	/**
	 * Message keys. The text passed with each key is the message's first argument.
	 */
	private static final String DISPLAY_ERRORS = "pauseAll.resumeAll.errors" ;
	private static final String DISPLAY_MESSAGE = "pauseAll.resumeAll.messages" ;

	
	public ActionForward resumeAllWorkOrder(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception 
	{

		// Starting at failure means that an exception thrown anywhere in the try block leaves the
		// user on the failure forward.
		String           forward = ACTION_FORWARD_FAILURE;
		ActionMessages   messages = new ActionMessages();
		PauseResumeForm pauseResumeForm = (PauseResumeForm) form ;
		
		// Stays 0 only if the count call throws, in which case the info message is never added.
		int count = 0 ;
		//create registry
		ServiceRegistry registry = ServiceRegistry.getDefault();
		try 
		{

			   // Only PAUSED work orders are counted for a resume.
			   ListParameter processStausParam = new ListParameter("status", SearchType.PROCESSSTATUS) ;
			   SearchCriteria searchCriteria = new SearchCriteria() ;
			   processStausParam.addValue(ProcessStatus.PAUSED) ;
			   searchCriteria.addParameter(processStausParam);
			   searchCriteria.setSearchDistinct(false) ;
			   
			   //get count of paused work orders
			   count = ((IProcessSearchService)registry.lookup(IProcessSearchService.class)).expressCount(searchCriteria) ;
			   
			   //trigger schedular to resume work orders
			   this.getScheduler().schedule(new ResumeCallable());
			   // The info message is added only after schedule returns. For example, with 5 paused
			   // work orders the text reads "5 work order(s) are scheduled to resume."
			   messages.add("infoMessages", new ActionMessage(DISPLAY_MESSAGE,count + " work order(s) are scheduled to resume."));
			   forward = ACTION_FORWARD_SUCCESS;
		} catch (Exception exc) 
		{
			// Lookup, count or scheduling failures all land here, so no info message is added and
			// the error message alone is shown.
			log.error("Exception while resuming work orders", exc);
			messages.add("errorMessages", new ActionMessage(DISPLAY_ERRORS,"Failed to resume all work orders"));
		}

		// Report the collected messages
		saveMessages(request, messages);
		// Report the collected messages as errors
		saveErrors(request, messages);
		
		//reset form
		pauseResumeForm.reset() ;
		
		// Both paths arrive here after the form reset. The mapping resolves loginSuccess only when
		// scheduling returned normally.
		return mapping.findForward(forward);
	}


	public ActionForward pauseAllWorkOrder(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception 
	{

		String           forward = ACTION_FORWARD_FAILURE;
		ActionMessages   messages = new ActionMessages();
		PauseResumeForm pauseResumeForm = (PauseResumeForm) form ;
		// The statuses counted for a pause are ACTIVE, QUEUED and BRANCHED. All three go into one
		// status parameter below.
		List<ProcessStatus> statusList = new ArrayList<ProcessStatus>() ;
		
		statusList.add(ProcessStatus.ACTIVE) ;
		statusList.add(ProcessStatus.QUEUED) ;
		statusList.add(ProcessStatus.BRANCHED) ;
		
		int count = 0 ;
		
		//create registry
		ServiceRegistry registry = ServiceRegistry.getDefault();
		try 
		{
			   ListParameter processStausParam = new ListParameter("status", SearchType.PROCESSSTATUS) ;
			   
			   Iterator status = statusList.iterator() ;
			   while(status.hasNext())
			   {
				   processStausParam.addValue((ProcessStatus)status.next()) ;
			   }
			   SearchCriteria searchCriteria = new SearchCriteria() ;
			   searchCriteria.addParameter(processStausParam);
			   searchCriteria.setSearchDistinct(false) ;
			   
			   //get count of active, queued and branched work orders
			   count = ((IProcessSearchService)registry.lookup(IProcessSearchService.class)).expressCount(searchCriteria) ;
			   
			   //trigger schedular to suspend work orders
			   this.getScheduler().schedule(new SuspendCallable());

			   forward = ACTION_FORWARD_SUCCESS;
			   // For example, a count of 12 gives "12 work order(s) are scheduled to pause."
			   messages.add("infoMessages", new ActionMessage(DISPLAY_MESSAGE,count + " work order(s) are scheduled to pause."));
			    
		} catch (Exception exc) 
		{
			// The forward stays at failure and the count is not reported.
			log.error("Exception while pausing work orders", exc);
			messages.add("errorMessages", new ActionMessage(DISPLAY_ERRORS,"Failed to pause all work orders"));
		}

		// Report the collected messages
		saveMessages(request, messages);
		// Report the collected messages as errors
		saveErrors(request, messages);
		
		//reset form
		pauseResumeForm.reset() ;
		
		return mapping.findForward(forward);
	}


	/**
	 * Does no work and simply resolves the same forward used for failures.
	 */
	public ActionForward goToLogin(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		return (mapping.findForward(ACTION_FORWARD_FAILURE)) ;
	}
	
	/**
	 * Looks the scheduler up by name on every call. The cast is unchecked and is covered by the
	 * class-level warning suppression.
	 */
	private ISchedulerService<Void> getScheduler()
	{
		return ((ISchedulerService<Void>) ServiceRegistry.getDefault().lookup("distributed-scheduler"));
	}
}
