/*
 * Pauses or resumes every work order through the engine driver, but only after the user re-enters
 * the name and password of the logged-in session. Each handler checks the form against the
 * session's credentials, then counts the affected work orders through the search service, then
 * calls the process manager. It forwards to "loginSuccess" only when both engine calls return
 * without an exception, and to "loginFailure" otherwise. Messages are stored both as messages and
 * as errors, and the form is reset after any authenticated attempt.
 */
package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.auth.Credentials;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.driver.EngineDriver;
import com.sysavio.workflow.driver.IEngineDriver;
import com.sysavio.workflow.web.formbeans.PauseResumeForm;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.realm.GenericPrincipal;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Struts dispatch action which pauses or resumes all work orders through the engine services after re-checking the
 * credentials of the logged in user. These methods will return a success or failure message based on the resume or
 * pause call to the engine service.
 * 
 */
public class PauseResumeAction extends BaseDispatchAction {
    /** Logger for this class */
    private static final Logger log = Logger.getLogger(PauseResumeAction.class);

    private static final String ACTION_FORWARD_SUCCESS = "loginSuccess";
    private static final String ACTION_FORWARD_FAILURE = "loginFailure";
    /**
     * One driver reference is fetched when the action is created and shared by all requests it
     * handles.
     */
    private IEngineDriver driver = EngineDriver.getInstance();
    private static final String DISPLAY_ERRORS = "pauseAll.resumeAll.errors";
    private static final String DISPLAY_MESSAGE = "pauseAll.resumeAll.messages";

    public ActionForward resumeAllWorkOrder(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Stays the failure forward unless both the count and the engine call succeed.
        String forward = ACTION_FORWARD_FAILURE;
        ActionMessages messages = new ActionMessages();
        PauseResumeForm pauseResumeForm = (PauseResumeForm) form;
        // A mismatch returns before the engine is touched, and the form is left as submitted.
        if (!checkLogin(request, pauseResumeForm)) {
            messages.add("invalid.user.credentials", new ActionMessage("invalid.user.credentials", true));
            saveMessages(request, messages);
            return mapping.findForward(forward);
        }
        int count = 0;
        try {
            // The count is taken before resume, so the message reports how many were paused at
            // that moment. With 3 paused orders it reads "3 work order(s) are scheduled to
            // resume."
            count = driver.getSearchService().count(ProcessStatus.PAUSED);
            driver.getProcessManagerService().resume();
            messages.add("infoMessages", new ActionMessage(DISPLAY_MESSAGE, count + " work order(s) are scheduled to "
                    + "resume."));
            forward = ACTION_FORWARD_SUCCESS;
        } catch (Exception e) {
            log.error("Exception while resuming work orders", e);
            messages.add("errorMessages", new ActionMessage(DISPLAY_ERRORS, "Failed to resume all work orders"));
        }
        saveMessages(request, messages);
        // The same collection is saved under both keys, so a page showing either errors or
        // messages gets the info or failure text.
        saveErrors(request, messages);
        pauseResumeForm.reset();
        return mapping.findForward(forward);
    }

    public ActionForward pauseAllWorkOrder(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        String forward = ACTION_FORWARD_FAILURE;
        ActionMessages messages = new ActionMessages();
        PauseResumeForm pauseResumeForm = (PauseResumeForm) form;
        if (!checkLogin(request, pauseResumeForm)) {
            messages.add("invalid.user.credentials", new ActionMessage("invalid.user.credentials", true));
            saveMessages(request, messages);
            return mapping.findForward(forward);
        }
        // Only these three statuses are counted as orders that a pause will affect.
        List<ProcessStatus> statusList = new ArrayList<ProcessStatus>();
        statusList.add(ProcessStatus.ACTIVE);
        statusList.add(ProcessStatus.QUEUED);
        statusList.add(ProcessStatus.BRANCHED);
        int count = 0;
        try {
            count = driver.getSearchService().count(statusList);
            // If pause throws, the count already read is not reported, and the failure forward is
            // kept.
            driver.getProcessManagerService().pause();
            forward = ACTION_FORWARD_SUCCESS;
            messages.add("infoMessages", new ActionMessage(DISPLAY_MESSAGE, count + " work order(s) are scheduled to "
                    + "pause."));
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
     * Sends the user to the failure forward, the same target used when a credential check fails.
     */
    public ActionForward goToLogin(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        return mapping.findForward(ACTION_FORWARD_FAILURE);
    }

    private boolean checkLogin(HttpServletRequest request, PauseResumeForm form) {
        // Expects a Credentials object in the session whose principal is a Tomcat
        // GenericPrincipal, so its stored password can be read.
        Credentials credentials = (Credentials) request.getSession().getAttribute("credentials");
        String name = credentials.getName();

        String password = ((GenericPrincipal) credentials.getPrincipal()).getPassword();
        // The name is compared without case and the password exactly. For example, session "Admin"
        // matches form "admin" only if the passwords are identical.
        boolean authenticated = name.equalsIgnoreCase(form.getUserName()) && password.equals(form.getPassWord());
        if (!authenticated)
            log.warn("User credentials do not match");
        return authenticated;
    }

}
