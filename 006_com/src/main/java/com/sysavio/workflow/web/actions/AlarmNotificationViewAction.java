/*
 * A Struts dispatch action that fetches alarms from the alarm notification service in the default
 * service registry. It stores them on the AlarmNotificationForm and forwards to the mapping's
 * "forward" target.
 */
package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.monitor.core.alarm.AlarmNotification;
import com.sysavio.workflow.monitor.core.alarm.IAlarmNotificationService;
import com.sysavio.workflow.web.formbeans.AlarmNotificationForm;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AlarmNotificationViewAction extends BaseDispatchAction {
    
    public AlarmNotificationViewAction() {
        super();
    }

    /**
     * Called by DispatchAction when the request's dispatch parameter names getAlarms; the action
     * form must be an AlarmNotificationForm, or the cast fails.
     */
    public ActionForward getAlarms(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        AlarmNotificationForm form = (AlarmNotificationForm) actionForm;
        form.setAlarms(getAlarms());
        return mapping.findForward("forward");
    }
    
    /**
     * Looks up the service on each call instead of keeping a reference.
     */
    private List<AlarmNotification> getAlarms() {
        IAlarmNotificationService service = ServiceRegistry.getDefault().lookup(IAlarmNotificationService.class);
        return service.getAlarms(0L);
    }    
}
