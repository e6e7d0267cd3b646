/*
 * Handles alert add, save, edit and update requests from a Struts page, picking one of four
 * private helpers from the actionType request parameter. Add and edit put AlertManager's pattern
 * map into the session as alertNameMap. Edit also loads one alert and places it in the request as
 * an AlertForm. Save and update turn the submitted AlertForm into an AlertDataBean and pass it to
 * AlertManager. Each helper adds its failures as global ActionMessages to one shared ActionErrors,
 * which execute stores on the request only when it is non-empty.
 */
package com.evtario.sysmonui.alerts;

import com.evtario.action.N2bbAction;
import com.sysavio.workflow.web.util.N2bbException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public final class AlertAction extends N2bbAction {
	
	/**
	 * Returns "success" or "failure" according to the chosen helper's boolean result. An
	 * actionType outside the four handled values leaves the "home" forward in place, and so does
	 * an exception that escapes a helper.
	 */
	public ActionForward execute(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
			throws IOException, ServletException {
		
		// A missing or empty actionType is treated as "add", so a bare request only loads the
		// pattern map for a new alert.
		String defaultAction = "add" ;
		HttpSession session = request.getSession();
		String action = request.getParameter("actionType");
		if (action==null || action.equals(""))
			action = defaultAction ;
		n2bbLog.debug("action... " + action);
		ActionErrors errors = new ActionErrors();
		// Fallback forward, kept whenever no branch below replaces it.
		ActionForward fwd = mapping.findForward("home") ;
		
		try {

		    /*****************************************************
			 * Add action
		     *******************************************************/
	    	if(action.equals("add")) {

	        	if(addAlert(errors, session))
	        		fwd = mapping.findForward("success");
				else 
					fwd = mapping.findForward("failure");

				///////////////////////////////////
				// Close of Add action
				///////////////////////////////////
			}

		    /*****************************************************
			 * Save action
		     ******************************************************/
	    	else if(action.equals("save")) {

	        	if(saveAlert(errors, form))
	        		fwd = mapping.findForward("success");
				else 
					fwd = mapping.findForward("failure");

				///////////////////////////////////
				// Close of Save action
				///////////////////////////////////
			}

		    /*****************************************************
			 * Edit action
		     ******************************************************/
	    	else if(action.equals("edit")) {

	        	if(editAlert(errors, session, request))
	        		fwd = mapping.findForward("success");
				else 
					fwd = mapping.findForward("failure");

				///////////////////////////////////
				// Close of Edit action
				///////////////////////////////////
			}

		    /*****************************************************
			 * Update action
		     ******************************************************/
	    	else if(action.equals("update")) {

	        	if(updateAlert(errors, form))
	        		fwd = mapping.findForward("success");
				else 
					fwd = mapping.findForward("failure");

				///////////////////////////////////
				// Close of Update action
				///////////////////////////////////
			}

			///////////////////////////////////
			// Close of large if/else
			///////////////////////////////////
		}
		catch(Exception e) {
			// Only exceptions a helper does not catch itself arrive here, such as a failed cast of
			// the form to AlertForm. They are logged but add no message, so the user lands on the
			// home forward without an error shown.
			n2bbLog.error(e.getMessage(), e);
		}

		if (!errors.isEmpty()) {
			// saveErrors is called only when some helper reported a failure.
			saveErrors(request, errors);
		}

		///////////////////////////////////
		// Close of execute method
		///////////////////////////////////
		return fwd;
	}

	/**
	 * Stores the pattern map in the session so the next page can offer the pattern names. Any
	 * exception while fetching it adds a generic add message and a general one, and returns false.
	 */
	private boolean addAlert(ActionErrors errors, HttpSession session) {
		n2bbLog.debug("enter");
    	try {
			session.setAttribute("alertNameMap", AlertManager.getAlertPatternMap());
		}
		catch(Exception e) {
    		errors.add(
       			ActionErrors.GLOBAL_MESSAGE,
       			new ActionMessage("error.alertAction.add"));
    		errors.add(
       			ActionErrors.GLOBAL_MESSAGE,
       			new ActionMessage("error.other"));
			n2bbLog.error(e.getMessage(), e);
    		return false;
		}
		///////////////////////////////////
		// Close of addAlert method
		///////////////////////////////////
		return true;
	}

	/**
	 * Converts the submitted form and hands the bean to AlertManager.saveAlert. An N2bbException
	 * adds the generic save message and then the exception's own error code as a second message
	 * key. Any other exception, including a ClassCastException when the form is not an AlertForm,
	 * is not caught here and reaches execute.
	 */
	private boolean saveAlert(ActionErrors errors, ActionForm form) {
	    	try {
				AlertDataBean alert = convertFormToBean((AlertForm)form);
				AlertManager.saveAlert(alert);
			}
			catch(N2bbException e) {
	    		errors.add(
	       			ActionErrors.GLOBAL_MESSAGE,
	       			new ActionMessage("error.alertAction.save"));
	    		errors.add(
	       			ActionErrors.GLOBAL_MESSAGE,
	       			new ActionMessage(e.getErrorCode()));
				n2bbLog.error("failed to save - message... " + e.getMessage(), e);
	    		return false;
			}
			///////////////////////////////////
			// Close of saveAlert method
			///////////////////////////////////
			return true;
		}

		/**
		 * Works in two stages that each return early on failure. First the pattern map goes into
		 * the session. Only then is the alert named by the alertIdentifier request parameter
		 * loaded, converted and placed in the request as alertForm.
		 */
		private boolean editAlert(ActionErrors errors, HttpSession session, HttpServletRequest request) {

	    	try {
				// Set before the map is fetched, so this request marker is present even when the
				// fetch fails.
				request.setAttribute("TabbedAlertsModify", "TabbedAlertsModify");
				session.setAttribute("alertNameMap", AlertManager.getAlertPatternMap());
			}
			catch(N2bbException e) {
	    		errors.add(
	       			ActionErrors.GLOBAL_MESSAGE,
	       			new ActionMessage("error.alertAction.edit"));
	    		errors.add(
	       			ActionErrors.GLOBAL_MESSAGE,
	       			new ActionMessage("error.alertAction.names"));
	    		errors.add(
		       		ActionErrors.GLOBAL_MESSAGE,
        			new ActionMessage(e.getErrorCode()));
    			return false;
	    	}

	    	try {
				String alertIdentifier = request.getParameter("alertIdentifier");
				AlertDataBean alert = AlertManager.getAlert(alertIdentifier);
				AlertForm form = convertBeanToForm(alert);
				// Tells the page that the form holds an existing alert rather than a new one;
				// AlertForm's own default for this field is "".
				form.setAction("edit");
				request.setAttribute("alertForm", form);
			}
			catch(N2bbException e) {
	    		errors.add(
	       			ActionErrors.GLOBAL_MESSAGE,
	       			new ActionMessage("error.alertAction.edit"));
	    		errors.add(
		       		ActionErrors.GLOBAL_MESSAGE,
        			new ActionMessage(e.getErrorCode()));
				n2bbLog.error("failed to get alert exception - message... " + e.getMessage(), e);
    			return false;
			}
			///////////////////////////////////
			// Close of editAlert method
			///////////////////////////////////
			return true;
		}

	/**
	 * Same flow as saveAlert, but calls AlertManager.updateAlert and reports the update message
	 * first.
	 */
	private boolean updateAlert(ActionErrors errors, ActionForm form) {
		    	try {
					AlertDataBean alert = convertFormToBean((AlertForm)form);
					AlertManager.updateAlert(alert);
				}
				catch(N2bbException e) {
		    		errors.add(
		       			ActionErrors.GLOBAL_MESSAGE,
		       			new ActionMessage("error.alertAction.update"));
		    		errors.add(
		       			ActionErrors.GLOBAL_MESSAGE,
		       			new ActionMessage(e.getErrorCode()));
					n2bbLog.error("failed to update - message... " + e.getMessage(), e);
		    		return false;
				}
				///////////////////////////////////
				// Close of updateAlert method
				///////////////////////////////////
				return true;
			}


	/**
	 * Builds a bean from the form's text fields. A count that fails to parse, including an empty
	 * one, becomes 1. An hour, minute or second part that fails to parse counts as 0. Example:
	 * hours "1", minutes "30" and seconds "" give 3600 + 1800 + 0 = 5400 frequency seconds.
	 */
	private AlertDataBean convertFormToBean(AlertForm form) {

    	AlertDataBean bean = new AlertDataBean();
    	bean.setAlertIdentifier(form.getAlertIdentifier());
    	bean.setAlertPattern(form.getAlertPattern());

        int fc;
        try {
          fc = Integer.parseInt(form.getFrequencyCount());
        }
        catch(Exception e) {
         // Used when the field is empty or not an integer.
         fc = 1;
        }
        bean.setFrequencyCount(fc);

        int fhr = 0, fmin = 0, fsec = 0, ftot = 0;
        try {
        	fhr = (Integer.parseInt(form.getFrequencyHr()))*3600;
        }
        catch(Exception e) {
        	;
        }
        try {
        	fmin = (Integer.parseInt(form.getFrequencyMin()))*60;
        }
        catch(Exception e) {
        	;
        }
        try {
        	fsec =(Integer.parseInt(form.getFrequencySec()));
        }
        catch(Exception e) {
        	;
        }
        // Each part is already scaled to seconds, so a plain sum gives the total.
        ftot = fhr + fmin + fsec;
        bean.setFrequencySecs(ftot);

        int tc;
        try {
          tc = Integer.parseInt(form.getThresholdCount());
        }
        catch(Exception e) {
         tc = 1;
        }
        bean.setThresholdCount(tc);

        // The threshold fields follow the same rules as the frequency fields above.
        int thr = 0, tmin = 0, tsec = 0, ttot = 0;
        try {
        	thr = (Integer.parseInt(form.getThresholdHr()))*3600;
        }
        catch(Exception e) {
        	;
        }
        try {
        	tmin = (Integer.parseInt(form.getThresholdMin()))*60;
        }
        catch(Exception e) {
        	;
        }
        try {
        	tsec =(Integer.parseInt(form.getThresholdSec()));
        }
        catch(Exception e) {
        	;
        }
        ttot = thr + tmin + tsec;
        bean.setThresholdSecs(ttot);

    	// Email and SNMP targets are copied only when their checkbox is set; otherwise the bean
    	// keeps the value its constructor gave.
    	if(form.getChkEmail())
    		bean.setEmail(form.getTxtEmail());
    	if(form.getChkSnmp()) {
    		bean.setSNMP(form.getTxtSnmp());
    	}

		///////////////////////////////////
		// Close of convertFormToBean method
		///////////////////////////////////
		return bean;
	}

	/**
	 * Reverses convertFormToBean, splitting each seconds total back into hour, minute and second
	 * text. Example: 5400 gives 1 hour with a remainder of 1800, which is over 59, so 30 minutes
	 * and 0 seconds. 45 gives 0 hours, 0 minutes and 45 seconds.
	 */
	private AlertForm convertBeanToForm(AlertDataBean bean) {

		AlertForm form = new AlertForm();
        form.setAlertIdentifier(bean.getAlertIdentifier());
        form.setAlertPattern(bean.getAlertPattern());

        form.setFrequencyCount(bean.getFrequencyCount()+"");

        // Convert frequencySecs to hours minutes seconds
        int fseconds = 0, fminutes = 0, fhours = 0;
        fhours = bean.getFrequencySecs() / 3600;
        int fsecsLeft = bean.getFrequencySecs() % 3600;
        // A remainder of 0 leaves minutes and seconds at 0, and a remainder from 1 to 59 is all
        // seconds.
        if(fsecsLeft != 0) {
           if(fsecsLeft > 59) {
             fminutes = fsecsLeft / 60;
             fseconds = fsecsLeft % 60;
           }
           else {
             fseconds = fsecsLeft;
          }
        }
        form.setFrequencyHr(fhours+"");
        form.setFrequencyMin(fminutes+"");
        form.setFrequencySec(fseconds+"");

        form.setThresholdCount(bean.getThresholdCount()+"");

        // Convert thresholdSecs to hours minutes seconds
        int tseconds = 0, tminutes = 0, thours = 0;
        // Same split as for frequency. For example, 90 gives 0 hours, 1 minute and 30 seconds.
        thours = bean.getThresholdSecs() / 3600;
        int tsecsLeft = bean.getThresholdSecs() % 3600;
        if(tsecsLeft != 0) {
           if(tsecsLeft > 59) {
             tminutes = tsecsLeft / 60;
             tseconds = tsecsLeft % 60;
           }
           else {
             tseconds = tsecsLeft;
          }
        }
        form.setThresholdHr(thours+"");
        form.setThresholdMin(tminutes+"");
        form.setThresholdSec(tseconds+"");

        // Set email checkbox and recipients
        if(!bean.getEmail().equals("")) {
        	form.setChkEmail(true);
        	form.setTxtEmail(bean.getEmail());
        }

        // Set snmp checkbox and recipients
        if(!bean.getSNMP().equals("")) {
        	form.setChkSnmp(true);
        	form.setTxtSnmp(bean.getSNMP());
        }

		///////////////////////////////////
		// Close of convertBeanToForm method
		///////////////////////////////////
		return form;
	}

}
