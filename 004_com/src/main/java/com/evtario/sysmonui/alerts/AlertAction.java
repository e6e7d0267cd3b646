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
 * Handles the alert pages, dispatching on the actionType request parameter.
 */
public final class AlertAction extends N2bbAction
{

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {

        //in case unable to get action type, do add as default
        String defaultAction = "add";
        HttpSession session = request.getSession();
        String action = request.getParameter("actionType");

        //if no action found, set to default add
        if (action == null || action.equals(""))
            action = defaultAction;

        n2bbLog.debug("action... " + action);
        ActionErrors errors = new ActionErrors();
        // "home" is the fallback. Any actionType other than add, save, edit or update, and any
        // exception a handler lets escape, ends here.
        ActionForward fwd = mapping.findForward("home");

        try
        {
            //based on the action performed  display success, failure or home
            if (action.equals("add"))
            {//if adding, display success/failure accordingly
                if (addAlert(errors, session))
                    fwd = mapping.findForward("success");
                else
                    fwd = mapping.findForward("failure");
            }
            else if (action.equals("save"))
            {//if saving, display success/failure accordingly
                if (saveAlert(errors, form))
                    fwd = mapping.findForward("success");
                else
                    fwd = mapping.findForward("failure");
            }
            else if (action.equals("edit"))
            {
                 //if editing, display correct page accordingly
                if (editAlert(errors, session, request))
                    fwd = mapping.findForward("success");
                else
                    fwd = mapping.findForward("failure");
            }
            else if (action.equals("update"))
            {//if updating, display success/failure accordingly
                if (updateAlert(errors, form))
                    fwd = mapping.findForward("success");
                else
                    fwd = mapping.findForward("failure");
            }
        }
        catch (Exception e)
        {
            // Catches what the helpers do not, for example a ClassCastException when the form is
            // not an AlertForm, or a runtime exception from AlertManager. The request then goes to
            // "home".
            n2bbLog.error(e.getMessage(), e);
        }
        if (!errors.isEmpty())
        {
            saveErrors(request, errors);
        }
      return fwd;
    }

  /**
    *Method to add alert
    *@param   errors: to store action errors such as parsing errors
    *@param   session: to get/set session attribute...
    *@return true if success; otherwise false
    */
    private boolean addAlert(ActionErrors errors, HttpSession session)
    {
        // Adding only places the alert pattern map in the session for the entry page; nothing is
        // stored yet.
        n2bbLog.debug("enter");
        try
        { //get alert name map and save in session
            session.setAttribute("alertNameMap", AlertManager.getAlertPatternMap());
            return true;
        }
        catch (Exception e)
        {
            // Any exception is caught here, unlike the other helpers, which catch only
            // N2bbException.
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.alertAction.add"));
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.other"));
            n2bbLog.error(e.getMessage(), e);
            return false;
        }
    }

  /**
    *Method to save alert
    *@param   errors: to store action errors such as parsing errors
    *@param   form: the alert form to save
    *@return true if success; otherwise false
    */
    private boolean saveAlert(ActionErrors errors, ActionForm form)
    {
        // Only N2bbException is handled here; other exceptions propagate to execute and lead to
        // "home".
        try
        {
            //convert the form to bean
            AlertDataBean bean = convertFormToBean( (AlertForm) form);
            AlertManager.saveAlert(bean);
            return true;
        }
        catch (N2bbException e)
        {
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.alertAction.save"));
            // The error code carried by the exception is used directly as a message key.
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(e.getErrorCode()));
            n2bbLog.error("failed to save - message... " + e.getMessage(), e);
            return false;
        }
    }
  /**
    *Method to edit alert
    *@param   errors: to store action errors such as parsing errors
    *@param   session: to get/set session attribute...
    *@param   request: holds the alert id and receives the alert form
    *@return true if success; otherwise false
    */
    private boolean editAlert(ActionErrors errors, HttpSession session, HttpServletRequest request)
    {
        try
        {
            //get alert name map and set in session
            request.setAttribute("TabbedAlertsModify", "TabbedAlertsModify");
            session.setAttribute("alertNameMap", AlertManager.getAlertPatternMap());
        }
        catch (N2bbException e)
        {
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.alertAction.edit"));
            // If the pattern map cannot be loaded, the alert itself is never fetched.
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.alertAction.names"));
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(e.getErrorCode()));
            return false;
        }

        try
        {
            //get the alert id from request
            String alertIdentifier = request.getParameter("alertIdentifier");
            //get the alert
            AlertDataBean bean = AlertManager.getAlert(alertIdentifier);
            //convert the bean to form
            AlertForm form = convertBeanToForm(bean);
            // Marks the form so the page treats it as an edit of an existing alert.
            form.setAction("edit");
            // make this available to the page
            request.setAttribute("alertForm", form);
            return true;
        }
        catch (N2bbException e)
        {
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.alertAction.edit"));
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(e.getErrorCode()));
            n2bbLog.error("failed to get alert exception - message... " + e.getMessage(), e);
            return false;
        }

    }
  /**
    *Method to update alert
    *@param   errors: to store action errors such as parsing errors
    *@param   form: the alert form to update
    *@return true if success; otherwise false
    */
    private boolean updateAlert(ActionErrors errors, ActionForm form)
    {
        try
        {
            //convert form to bean
            AlertDataBean bean = convertFormToBean( (AlertForm) form);
            //update the alert
            AlertManager.updateAlert(bean);
            return true;
        }
        catch (N2bbException e)
        {
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.alertAction.update"));
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(e.getErrorCode()));
            n2bbLog.error("failed to update - message... " + e.getMessage(), e);
            return false;
        }
    }

  /**
     *Method to convert form to bean
     *@param   form
     *@return the alert bean
     */
    private AlertDataBean convertFormToBean(AlertForm form)
    {
        AlertDataBean bean = new AlertDataBean();
        bean.setAlertIdentifier(form.getAlertIdentifier());
        bean.setAlertPattern(form.getAlertPattern());

        int fc;
        try {
            fc = Integer.parseInt(form.getFrequencyCount());
        }
        catch (Exception e)
        {
            // A count that is missing or does not parse, including null, falls back to 1.
            fc = 1;
        }
        bean.setFrequencyCount(fc);

        int fhr = 0;
        int fmin = 0;
        int fsec = 0;
        int ftot = 0;

        // Each part defaults to 0 on its own if missing or unparseable. For example 1 h, 2 min, 3
        // s gives 3600 + 120 + 3 = 3723 seconds. There is no range check: negatives are kept, and
        // more than 596523 hours overflows int.
        try {
            fhr = Integer.parseInt(form.getFrequencyHr())*3600;
        } catch (Exception e) {}
        try {
            fmin = Integer.parseInt(form.getFrequencyMin())*60;
        } catch (Exception e) {}
        try {
            fsec = Integer.parseInt(form.getFrequencySec());
        } catch (Exception e) {}

        ftot = fhr + fmin + fsec;

        bean.setFrequencySecs(ftot);

        int tc;
        try {
            tc = Integer.parseInt(form.getThresholdCount());
        }
        catch (Exception e)
        {
            // Same fallback to 1 as the frequency count.
            tc = 1;
        }
        bean.setThresholdCount(tc);

        int thr = 0;
        int tmin = 0;
        int tsec = 0;
        int ttot = 0;

        try {
            thr = Integer.parseInt(form.getThresholdHr())*3600;
        } catch (Exception e){}
        try {
            tmin = Integer.parseInt(form.getThresholdMin())*60;
        } catch (Exception e) {}
        try {
            tsec = Integer.parseInt(form.getThresholdSec());
        } catch (Exception e) {}
        // Same conversion as the frequency, e.g. 0 h, 5 min, 0 s gives 300.
        ttot = thr + tmin + tsec;

        bean.setThresholdSecs(ttot);
        // Email and SNMP targets are copied only when their box is ticked; otherwise they stay
        // null, which the bean reports as "".
        if (form.getChkEmail() == true)
        {
            bean.setEmail(form.getTxtEmail());
        }
        if (form.getChkSnmp() == true)
        {
            bean.setSNMP(form.getTxtSnmp());
        }
        return bean;
    }
  /**
     *Method to convert bean to form
     *@param   bean
     *@return the alert form
     */
    private AlertForm convertBeanToForm(AlertDataBean bean)
    {
        AlertForm form =new AlertForm();
        form.setAlertIdentifier(bean.getAlertIdentifier());
        form.setAlertPattern(bean.getAlertPattern());
        form.setFrequencyCount(bean.getFrequencyCount() + "");

        int fseconds = 0;
        int fminutes = 0;
        int fhours = 0;

        // Splits the total back into parts, e.g. 3723 gives 1 h, 2 min, 3 s and 45 gives 0 h, 0
        // min, 45 s. For 0..59 the inner branch gives the same result as the division would. A
        // negative total keeps its sign in the seconds, since Java's / and % truncate toward zero.
        fhours = bean.getFrequencySecs()/3600;
        int fsecsLeft = bean.getFrequencySecs()%3600;
        if (fsecsLeft != 0)
        {
            if (fsecsLeft > 59)
            {
                fminutes = fsecsLeft/60;
                fseconds = fsecsLeft%60;
            }
            else
                fseconds = fsecsLeft;
        }

        form.setFrequencyHr(fhours + "");
        form.setFrequencyMin(fminutes + "");
        form.setFrequencySec(fseconds + "");
        form.setThresholdCount(bean.getThresholdCount() + "");

        int tseconds = 0;
        int tminutes = 0;
        int thours = 0;

        // Same split as the frequency above.
        thours = bean.getThresholdSecs()/3600;
        int tsecsLeft = bean.getThresholdSecs()%3600;
        if (tsecsLeft != 0)
        {
            if (tsecsLeft > 59)
            {
                tminutes = tsecsLeft/60;
                tseconds = tsecsLeft%60;
            }
            else
                tseconds = tsecsLeft;
        }

        form.setThresholdHr(thours + "");
        form.setThresholdMin(tminutes + "");
        form.setThresholdSec(tseconds + "");

        // The bean's getter never returns null, so equals is safe here. The box is ticked only for
        // a non-empty target.
        if (bean.getEmail().equals("") == false)
        {
            form.setChkEmail(true);
            form.setTxtEmail(bean.getEmail());
        }
        if (bean.getSNMP().equals("") == false)
        {
            form.setChkSnmp(true);
            form.setTxtSnmp(bean.getSNMP());
        }
        return form;
    }




}
