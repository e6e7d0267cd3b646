/*
 * Handles alert screens by choosing one of four helpers from the actionType request parameter and
 * mapping its boolean result to the "success" or "failure" forward. Helper errors collect in one
 * ActionErrors that is saved on the request. The add and edit paths put the alert pattern map in
 * the session. Save and update turn the submitted AlertForm into an AlertDataBean and hand it to
 * AlertManager. Edit loads a bean and turns it back into a form. Durations travel as total seconds
 * in the bean and as separate hours, minutes and seconds on the screen.
 */
package com.evtario.sysmonui.alerts;

import com.evtario.action.N2bbAction;
import com.sysavio.workflow.web.util.N2bbException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Defines an action to work with an alert.
 *
 */
public final class AlertAction extends N2bbAction {

    /**
     * Takes the incoming user request, decides what action needs to be performed,
     * performs it and forwards processing on to the appropriate view (jsp).
     *
     * @param mapping  a ActionMapping instance
     * @param form  a ActionForm instance
     * @param request  a HttpServletRequest instance
     * @param response  a HttpServletResponse instance
     *
     * @return an ActionForward instance
     */
    public ActionForward execute(final ActionMapping mapping, 
                                 final ActionForm form, 
                                 final HttpServletRequest request, 
                                 final HttpServletResponse response)
    throws IOException, ServletException {
        
        // A missing or empty actionType falls back to "add", which only loads the pattern list.
        String defaultAction = "add";
        HttpSession session = request.getSession();
        
        String action = request.getParameter("actionType");
        
        if(action == null || action.equals("")){
            action = defaultAction;
        }

        n2bbLog.debug("action... " + action);
        
        ActionErrors  errors = new ActionErrors();
        // The "home" forward stays if actionType is none of the four known values, or if an
        // exception escapes a helper before a new lookup.
        ActionForward fwd = mapping.findForward("home");
        
        try{

            if(action.equals("add")) {
                if(addAlert(errors, session)) {
                    fwd = mapping.findForward("success");        
                }else{
                    fwd = mapping.findForward("failure");
                }           
            }else if(action.equals("save")) {
                if(saveAlert(errors, form)) {
                    fwd = mapping.findForward("success");        
                }else{
                    fwd = mapping.findForward("failure");
                }
            }else if(action.equals("edit")) {
                if(editAlert(errors, session, request)){
                    fwd = mapping.findForward("success");        
                }else{
                    fwd = mapping.findForward("failure");
                }
            }else if (action.equals("update")){
                if(updateAlert(errors, form)) {
                    fwd = mapping.findForward("success");        
                }else{
                    fwd = mapping.findForward("failure");
                }
            }      
        }catch(Exception e) {
            n2bbLog.error(e.getMessage(), e);
        }

        // Errors go on the request only when a helper added some.
        if (!errors.isEmpty()) {
            saveErrors(request, errors);
        }
            
    return fwd;
    }
    
    /*
     *  Retrieve The List Of Alerts Names
     */
    private boolean addAlert(ActionErrors errors, HttpSession session){
        n2bbLog.debug("enter");
        
        try{
            // The edit path fills the same session attribute, so both screens read their drop-down
            // from one place.
            session.setAttribute("alertNameMap", AlertManager.getAlertPatternMap());  
            return true;
        }catch (Exception e) {
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.alertAction.add"));
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.other"));
            n2bbLog.error(e.getMessage(), e);
            return false;
        }
    }
    
    /*
     *  Save
     */
    private boolean saveAlert(ActionErrors errors, ActionForm form) {
        try{
            // Only N2bbException is caught here, and a failed cast propagates to the catch in
            // execute.
            AlertDataBean bean = convertFormToBean((AlertForm) form);
            
            AlertManager.saveAlert(bean);
            return true;
        }catch (N2bbException e) {
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.alertAction.save"));
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(e.getErrorCode()));
            n2bbLog.error("failed to save - message... " + e.getMessage(), e);
            return false;
        }
    }
    
    /*
     *  Request Screen Change, Get Data
     */
    private boolean editAlert(ActionErrors errors, HttpSession session, HttpServletRequest request) {
        //Populate Drop Down
        try{
            //Set Screen Identifer - Used To Reset Tab For Validation Errors 
            request.setAttribute("TabbedAlertsModify", "TabbedAlertsModify");
            // If the pattern lookup fails, the method returns before the alert is loaded, so no
            // "alertForm" attribute is set.
            session.setAttribute("alertNameMap", AlertManager.getAlertPatternMap());  
        }catch (N2bbException e) {
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.alertAction.edit"));
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.alertAction.names"));
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(e.getErrorCode()));
            return false;
        }
        
        //Retrieve Data (Populate Screen)
        try{
            String alertIdentifier = request.getParameter("alertIdentifier");
            // The alert is looked up by the raw alertIdentifier parameter. The rebuilt form is
            // then marked "edit" and exposed to the view as the "alertForm" request attribute.
            AlertDataBean bean = AlertManager.getAlert(alertIdentifier);
            AlertForm form = convertBeanToForm(bean);
            form.setAction("edit");
            request.setAttribute("alertForm", form); 
            return true; 
        }catch (N2bbException e) {
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.alertAction.edit"));
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(e.getErrorCode()));
            n2bbLog.error("failed to get alert exception - message... " + e.getMessage(), e);
            return false;
        }    
    }
    
    /*
     *  Update
     */
    private boolean updateAlert(ActionErrors errors, ActionForm form) {
        try{
            AlertDataBean bean = convertFormToBean((AlertForm) form); 
            AlertManager.updateAlert(bean);
            return true;
        }catch (N2bbException e) {
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.alertAction.update"));
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(e.getErrorCode()));
            n2bbLog.error("failed to update - message... " + e.getMessage(), e);
            return false;
        }
    }
    
    /*
     *  Convert Screen Values To A Bean
     */
    private AlertDataBean convertFormToBean(AlertForm form) {

        AlertDataBean bean = new AlertDataBean();

        bean.setAlertIdentifier(form.getAlertIdentifier());
        bean.setAlertPattern(form.getAlertPattern());
        
        //Frequency
        int fc; 
        // A missing or non-numeric count becomes 1 rather than 0.
        try { 
            fc = Integer.parseInt(form.getFrequencyCount()); 
        } catch (Exception e) {
            fc = 1;
        }
        bean.setFrequencyCount(fc);

        // Each part is converted to seconds, and a part that does not parse adds 0. For example,
        // hours "1", minutes "2" and seconds "5" give 3600 + 120 + 5 = 3725.
        int fhr = 0;int fmin = 0;int fsec = 0;int ftot = 0;
        try { fhr = Integer.parseInt(form.getFrequencyHr()) * 3600; } catch (Exception e) {}
        try { fmin = Integer.parseInt(form.getFrequencyMin()) * 60; } catch (Exception e) {}
        try { fsec = Integer.parseInt(form.getFrequencySec()); } catch (Exception e) {}
        ftot = fhr + fmin + fsec;
        bean.setFrequencySecs(ftot);

        //Threshold
        int tc; 
        try { 
            tc = Integer.parseInt(form.getThresholdCount()); 
        } catch (Exception e) {
            tc = 1;
        }
        bean.setThresholdCount(tc);

        int thr = 0;int tmin = 0;int tsec = 0;int ttot = 0;
        try { thr = Integer.parseInt(form.getThresholdHr()) * 3600; } catch (Exception e) {}
        try { tmin = Integer.parseInt(form.getThresholdMin()) * 60; } catch (Exception e) {}
        try { tsec = Integer.parseInt(form.getThresholdSec()); } catch (Exception e) {}
        ttot = thr + tmin + tsec;
        bean.setThresholdSecs(ttot);
        
        // Email and SNMP targets are copied only when their checkbox is ticked, so text left in an
        // unticked box is dropped.
        if(form.getChkEmail()){
            bean.setEmail(form.getTxtEmail());
        }
        
        if(form.getChkSnmp()){
            bean.setSNMP(form.getTxtSnmp());
        }

        return bean;
    }
    
    /*
     *  Populate Screen
     */
    private AlertForm convertBeanToForm(AlertDataBean bean) {
        
        AlertForm form = new AlertForm();
        form.setAlertIdentifier(bean.getAlertIdentifier());
        form.setAlertPattern(bean.getAlertPattern());
        
        form.setFrequencyCount(bean.getFrequencyCount()+"");
        
        //Convert Back To Hrs, Min, Secs
        int fseconds=0;int fminutes=0;int fhours=0;
        // This reverses the split made in convertFormToBean. For example, 3725 seconds gives 1
        // hour and a remainder of 125, which becomes 2 minutes and 5 seconds.
        fhours = bean.getFrequencySecs() / 3600;
        int fsecsLeft = bean.getFrequencySecs() % 3600;        

        // A zero remainder leaves minutes and seconds at 0. A remainder under 60 is all seconds.
        if(fsecsLeft != 0){
            if(fsecsLeft > 59){
                fminutes = fsecsLeft / 60;
                fseconds = fsecsLeft % 60;
            }else{
                fseconds = fsecsLeft;
            }
        }
        
        form.setFrequencyHr(fhours+"");
        form.setFrequencyMin(fminutes+"");
        form.setFrequencySec(fseconds+"");
        
        form.setThresholdCount(bean.getThresholdCount()+"");
        
        // The threshold is split in the same way as the frequency, for example 90 seconds gives 0
        // hours, 1 minute and 30 seconds.
        int tseconds=0;int tminutes=0;int thours=0;        
        thours = bean.getThresholdSecs() / 3600;           
        int tsecsLeft = bean.getThresholdSecs() % 3600;    
        if(tsecsLeft != 0){
            if(tsecsLeft > 59){
                tminutes = tsecsLeft / 60;
                tseconds = tsecsLeft % 60;
            }else{
                tseconds = tsecsLeft;
            }
        }
        
        form.setThresholdHr(thours+"");
        form.setThresholdMin(tminutes+"");
        form.setThresholdSec(tseconds+"");
        
        // A non-empty email ticks its checkbox and fills the text, while an empty one leaves both
        // unset, mirroring how convertFormToBean only copies ticked targets.
        if(!bean.getEmail().equals("")){
            form.setChkEmail(true);
            form.setTxtEmail(bean.getEmail());
        }
        
        // SNMP follows the same rule as email.
        if(!bean.getSNMP().equals("")){
            form.setChkSnmp(true);
            form.setTxtSnmp(bean.getSNMP());
        }
        
        
        return form;
    }

}
