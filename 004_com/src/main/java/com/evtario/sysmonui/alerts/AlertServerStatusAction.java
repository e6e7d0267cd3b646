/*
 * Gatekeeps navigation to the alert, alert-pattern and alert-history pages on the health of the
 * alert system. Struts' DispatchAction picks one of the to* methods from a request parameter. Each
 * of those methods first calls getSystemStatus, which polls the health manager singleton, records
 * the outcome as a request attribute and, when the system is in ERROR, attaches a global error
 * message. A down status sends the request to the "systemDown" forward; otherwise it goes to the
 * page forward that belongs to that method. The only state kept between requests is the errors
 * collection held by the action instance.
 */
package com.evtario.sysmonui.alerts;

import com.sysavio.workflow.core.health.ComponentHealthStatus;
import com.sysavio.workflow.monitor.AlertSystemHealthManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.actions.DispatchAction;

/**
 * This class checks if the alert system is running, if not goes to the down page
 *
 */
public class AlertServerStatusAction extends DispatchAction {
	/**
	 * Held by the action instance, not built per request, so every request that finds the system
	 * down saves this same collection; it is filled at most once (see getSystemStatus).
	 */
	ActionMessages errors = new ActionMessages();
	private static final Logger logger = Logger.getLogger(AlertServerStatusAction.class);
	/**
	 * The status string returned by getSystemStatus when the health check does not report ERROR.
	 */
	private static final String ALERT_SYSTEM_RUNNING = "running";
	/**
	 * Used both as the "down" status value and as the name of the forward taken when the system is
	 * down, so the Struts mapping needs a forward with exactly this name.
	 */
	private static final String ALERT_SYSTEM_DOWN = "systemDown";
	/**
	 * Request attribute under which getSystemStatus publishes "running" or "systemDown" for the
	 * page to read.
	 */
	private static final String ALERT_SERVER_STATUS = "alertServerStatus";
	
	/**
	 * Forward names looked up with mapping.findForward; each must match a forward in this action's
	 * Struts mapping, or findForward finds nothing and the method returns null.
	 */
	private static final String REDIRECT_TO_LIST_ALERT_PAGE = "listAlerts";
	private static final String REDIRECT_TO_CREATE_ALERT_PAGE = "createAlert";
	private static final String REDIRECT_TO_EDIT_ALERT_PAGE = "editAlert";
	private static final String REDIRECT_TO_MODIFY_ALERTS_PAGE = "modifyAlerts";
	private static final String REDIRECT_TO_REPORT_ALERT_PAGE = "reportAlerts";
	private static final String REDIRECT_TO_SAVE_CREATED_ALERT_PAGE = "saveCreatedAlert";
	private static final String REDIRECT_TO_SAVE_MODIFIED_ALERT_PAGE = "saveModifiedAlert";
	private static final String REDIRECT_TO_LIST_ALERTPATTERNS_PAGE = "listAlertPatterns";
	private static final String REDIRECT_TO_CREATE_ALERTPATTERNS_PAGE = "createAlertPattern";
	private static final String REDIRECT_TO_EDIT_ALERTPATTERNS_PAGE = "editAlertPattern";
	private static final String REDIRECT_TO_MODIFY_ALERTPATTERNS_PAGE = "modifyAlertPatterns";
	private static final String REDIRECT_TO_REPORT_ALERTPATTERNS_PAGE = "reportAlertPatterns";
	private static final String REDIRECT_TO_SAVE_CREATED_ALERTPATTERNS_PAGE = "saveCreatedAlertPattern";
	private static final String REDIRECT_TO_SAVE_MODIFIED_ALERTPATTERNS_PAGE = "saveModifiedAlertPattern";
	private static final String REDIRECT_TO_LIST_ALERT_HISTORY_PAGE = "listAlertHistory";
	private static final String REDIRECT_TO_FILTER_ALERT_HISTORY_PAGE = "filterAlertHistory";
	private static final String REDIRECT_TO_REPORT_ALERT_HISTORY_PAGE = "reportAlertHistory";
	private static final String REDIRECT_TO_ALERT_HISTORY_DETAIL_PAGE = "alertHistoryDetail";	
	/**
	 * Literal message text; it is passed to ActionMessage with resource set to false, so Struts
	 * shows it as-is instead of treating it as a resource-bundle key.
	 */
	private static final String ERROR_MESSAGE  = "Alert system is down";
	
	/**
	 * Checks if the alert system is running, else saves an error message on the request.
	 * The status is also stored as a request attribute.
	 * @param request the current request
	 * @return the alert system status
	 */
	public String getSystemStatus(HttpServletRequest request){
		// Starts as running; only an ERROR health status changes it.
		String status = ALERT_SYSTEM_RUNNING;
		AlertSystemHealthManager alertSystemHealthManager = AlertSystemHealthManager.getInstance();
		// The manager is asked to poll before its status is read. Any status other than
		// ComponentHealthStatus.ERROR is treated as running.
		alertSystemHealthManager.pollHealthStatus();
		if (alertSystemHealthManager.getHealthStatus() == ComponentHealthStatus.ERROR) {
			// Locks the instance-wide collection so that two requests which see the system down at
			// once do not both add the message.
			synchronized (errors) {
			// Because the collection is never cleared, the message is added only by the first
			// failing request; every later failure reuses it, so the page never shows it twice.
			if (errors.isEmpty()) {
            	errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage(ERROR_MESSAGE, false));
        	}
			}
			// Struts saveErrors puts the collection on the request under its standard error key,
			// where the page's error tags pick it up.
			this.saveErrors(request, errors);
			status = ALERT_SYSTEM_DOWN;
		}
		// Set on both outcomes, so the page can read the status even when the system is running.
		request.setAttribute(ALERT_SERVER_STATUS, status);
		return status;		
	}
	
	/**
	 * Every to* method below follows the same two steps: check the status, forward to "systemDown"
	 * if down, otherwise forward to its own page. Each check polls the health manager again.
	 */
	public ActionForward toListAlerts(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
			// getSystemStatus always returns one of the two constants, never null, so calling
			// equals on its result cannot throw.
			if(this.getSystemStatus(request).equals(ALERT_SYSTEM_DOWN))
				return(mapping.findForward(ALERT_SYSTEM_DOWN));    
		return(mapping.findForward(REDIRECT_TO_LIST_ALERT_PAGE));    
	}
	public ActionForward toCreateAlert(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
			if(this.getSystemStatus(request).equals(ALERT_SYSTEM_DOWN))
				return(mapping.findForward(ALERT_SYSTEM_DOWN));    
		return(mapping.findForward(REDIRECT_TO_CREATE_ALERT_PAGE));    
	}
	public ActionForward toEditAlert(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
			if(this.getSystemStatus(request).equals(ALERT_SYSTEM_DOWN))
				return(mapping.findForward(ALERT_SYSTEM_DOWN));    
		return(mapping.findForward(REDIRECT_TO_EDIT_ALERT_PAGE));    
	}
	public ActionForward toModifyAlerts(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
			if(this.getSystemStatus(request).equals(ALERT_SYSTEM_DOWN))
				return(mapping.findForward(ALERT_SYSTEM_DOWN));    
		return(mapping.findForward(REDIRECT_TO_MODIFY_ALERTS_PAGE));    
	}
	public ActionForward toReportAlerts(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
			if(this.getSystemStatus(request).equals(ALERT_SYSTEM_DOWN))
				return(mapping.findForward(ALERT_SYSTEM_DOWN));    
		return(mapping.findForward(REDIRECT_TO_REPORT_ALERT_PAGE));    
	}
	/**
	 * Despite the "save" name, this method and the other save methods only forward; any saving is
	 * done by whatever the forward leads to.
	 */
	public ActionForward toSaveCreatedAlert(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
			if(this.getSystemStatus(request).equals(ALERT_SYSTEM_DOWN))
				return(mapping.findForward(ALERT_SYSTEM_DOWN));    
		return(mapping.findForward(REDIRECT_TO_SAVE_CREATED_ALERT_PAGE));    
	}
	public ActionForward toSaveModifiedAlert(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
			if(this.getSystemStatus(request).equals(ALERT_SYSTEM_DOWN))
				return(mapping.findForward(ALERT_SYSTEM_DOWN));    
		return(mapping.findForward(REDIRECT_TO_SAVE_MODIFIED_ALERT_PAGE));    
	}
	/**
	 * Alert-pattern pages: the same status check, forwarding to the pattern list, create, edit,
	 * modify, report and save forwards.
	 */
	public ActionForward toListAlertPatterns(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
			if(this.getSystemStatus(request).equals(ALERT_SYSTEM_DOWN))
				return(mapping.findForward(ALERT_SYSTEM_DOWN));    
		return(mapping.findForward(REDIRECT_TO_LIST_ALERTPATTERNS_PAGE));    
	}
	public ActionForward toCreateAlertPattern(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
			if(this.getSystemStatus(request).equals(ALERT_SYSTEM_DOWN))
				return(mapping.findForward(ALERT_SYSTEM_DOWN));    
		return(mapping.findForward(REDIRECT_TO_CREATE_ALERTPATTERNS_PAGE));    
	}
	public ActionForward toEditAlertPattern(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
			if(this.getSystemStatus(request).equals(ALERT_SYSTEM_DOWN))
				return(mapping.findForward(ALERT_SYSTEM_DOWN));    
		return(mapping.findForward(REDIRECT_TO_EDIT_ALERTPATTERNS_PAGE));    
	}
	public ActionForward toModifyAlertPatterns(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
			if(this.getSystemStatus(request).equals(ALERT_SYSTEM_DOWN))
				return(mapping.findForward(ALERT_SYSTEM_DOWN));    
		return(mapping.findForward(REDIRECT_TO_MODIFY_ALERTPATTERNS_PAGE));    
	}
	public ActionForward toReportAlertPatterns(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
			if(this.getSystemStatus(request).equals(ALERT_SYSTEM_DOWN))
				return(mapping.findForward(ALERT_SYSTEM_DOWN));    
		return(mapping.findForward(REDIRECT_TO_REPORT_ALERTPATTERNS_PAGE));    
	}
	public ActionForward toSaveCreatedAlertPattern(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
			if(this.getSystemStatus(request).equals(ALERT_SYSTEM_DOWN))
				return(mapping.findForward(ALERT_SYSTEM_DOWN));    
		return(mapping.findForward(REDIRECT_TO_SAVE_CREATED_ALERTPATTERNS_PAGE));    
	}
	public ActionForward toSaveModifiedAlertPattern(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
			if(this.getSystemStatus(request).equals(ALERT_SYSTEM_DOWN))
				return(mapping.findForward(ALERT_SYSTEM_DOWN));    
		return(mapping.findForward(REDIRECT_TO_SAVE_MODIFIED_ALERTPATTERNS_PAGE));    
	}
	/**
	 * Alert-history pages: the same status check, forwarding to the history list, filter, report
	 * and detail forwards.
	 */
	public ActionForward toListAlertHistory(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
			if(this.getSystemStatus(request).equals(ALERT_SYSTEM_DOWN))
				return(mapping.findForward(ALERT_SYSTEM_DOWN));    
		return(mapping.findForward(REDIRECT_TO_LIST_ALERT_HISTORY_PAGE));    
	}
	public ActionForward toFilterAlertHistory(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
			if(this.getSystemStatus(request).equals(ALERT_SYSTEM_DOWN))
				return(mapping.findForward(ALERT_SYSTEM_DOWN));    
		return(mapping.findForward(REDIRECT_TO_FILTER_ALERT_HISTORY_PAGE));    
	}
	/**
	 * The dispatch parameter must carry this method name as spelled, "toReportAlertsHistory", even
	 * though it forwards to "reportAlertHistory".
	 */
	public ActionForward toReportAlertsHistory(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
			if(this.getSystemStatus(request).equals(ALERT_SYSTEM_DOWN))
				return(mapping.findForward(ALERT_SYSTEM_DOWN));    
		return(mapping.findForward(REDIRECT_TO_REPORT_ALERT_HISTORY_PAGE));    
	}
	public ActionForward toAlertHistoryDetail(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
			if(this.getSystemStatus(request).equals(ALERT_SYSTEM_DOWN))
				return(mapping.findForward(ALERT_SYSTEM_DOWN));    
		return(mapping.findForward(REDIRECT_TO_ALERT_HISTORY_DETAIL_PAGE));    
	}
	
	
	/**
	 * Unlike the to* methods, this one takes only the mapping and the request. It runs the same
	 * status check but has no page of its own to forward to.
	 */
	public ActionForward toSystemDown(ActionMapping mapping, HttpServletRequest request)
			{
			if(this.getSystemStatus(request).equals(ALERT_SYSTEM_DOWN))
				return(mapping.findForward(ALERT_SYSTEM_DOWN));    
		// When the system is running there is no forward, so the caller gets null and must handle
		// it.
		return(null);    
	}
	
}
