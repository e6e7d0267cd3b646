/*
 * Handles the pause-all and resume-all requests, plus a return to the login page that reports
 * whether the driver is halted. Each bulk action first counts the work orders it affects through
 * IProcessSearchService, then hands a suspend or resume callable to the scheduler registered as
 * "distributed-scheduler", and reports that count in a localized message. A failure anywhere in
 * those steps is logged and turned into a localized error instead. Both paths store the same
 * message set as messages and as errors, reset the form, and forward to "loginSuccess" or
 * "loginFailure". The scheduler reference is looked up once and then cached in an instance field.
 */
package com.sysavio.workflow.web.actions;

import com.ericsson.cms.neptune.cluster.service.IDistributedSchedulerService;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class PauseResumeAction extends BaseDispatchAction{

    /**
     * Message keys: each specific text is localized first and then passed as the argument of the
     * generic DISPLAY_MESSAGE or DISPLAY_ERRORS key.
     */
    private static final String DISPLAY_ERROR_PAUSE_FAILED = "pauseAll.resumeAll.messages.pauseFailed";
    private static final String DISPLAY_MESSAGES_SCHEDULE_PAUSE = "pauseAll.resumeAll.messages.schedulePause";
    private static final String DISPLAY_ERRORS_RESUME_FAILED   = "pauseAll.resumeAll.errors.resumeFailed";
    private static final String DISPLAY_MESSAGE_SCHEDULE_RESUME = "pauseAll.resumeAll.messages.scheduleResume";
    private static final Logger log = new TitleWoContextLogger(Logger.getLogger(PauseResumeAction.class));
    private static final String ACTION_FORWARD_SUCCESS = "loginSuccess";
    private static final String ACTION_FORWARD_FAILURE = "loginFailure";
    private static final String DISPLAY_ERRORS = "pauseAll.resumeAll.errors";
    private static final String DISPLAY_MESSAGE ="pauseAll.resumeAll.messages";

    
    /**
     * Filled lazily by getScheduler and reused by later calls.
     */
    private IDistributedSchedulerService<Void> distributedSchedulerService;

    /**
     * Method to resume all the paused work orders.
     * @param mapping ActionMapping
     * @param form ActionForm
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return ActionForward
     * @throws Exception from the service
     */
    public ActionForward resumeAllWorkOrder(ActionMapping mapping,
                                            ActionForm form,
                                            HttpServletRequest request,
                                            HttpServletResponse response) throws Exception {
        // Starts as failure and switches to success only after the count and the scheduling call
        // both succeed.
        String forward = (String)(ACTION_FORWARD_FAILURE);
        ActionMessages messages = new ActionMessages();
        PauseResumeForm pauseResumeForm = (PauseResumeForm)form;
        int count = 0;

        ServiceRegistry registry = ServiceRegistry.getDefault();

        try{
            ListParameter parameter = new ListParameter("status", SearchType.PROCESSSTATUS);
            SearchCriteria criteria = new SearchCriteria();
            // Only PAUSED work orders are counted as candidates for resuming.
            parameter.addValue(ProcessStatus.PAUSED);

            criteria.addParameter(parameter);
            criteria.setSearchDistinct(false);

            // The count is a snapshot taken before scheduling; it is the number shown to the user,
            // not a result reported back by the scheduler.
            count = ((IProcessSearchService) registry.lookup(IProcessSearchService.class)).expressCount(criteria);

            // If the lookup or the scheduling call throws, no info message is added and the
            // resume-failed error is shown instead.
            getScheduler().scheduleMulti(new ResumeCallable());
            messages.add("infoMessages",
                new ActionMessage(DISPLAY_MESSAGE,
                    getLocalizedMessage(request,
                        DISPLAY_MESSAGE_SCHEDULE_RESUME,
                        Integer.valueOf(count))));
            forward = ACTION_FORWARD_SUCCESS;
        } catch(Exception e){
            log.error("Exception while resuming work orders",e);
            messages.add("errorMessages",new ActionMessage(DISPLAY_ERRORS,getLocalizedMessage(request,
                DISPLAY_ERRORS_RESUME_FAILED)));
        }
        // The same ActionMessages is saved both ways; the "infoMessages" and "errorMessages"
        // properties let the page tell the two kinds apart.
        saveMessages(request, messages);
        saveErrors(request, messages);
        // The form is reset on both the success path and the failure path.
        pauseResumeForm.reset();
        return mapping.findForward(forward);
    }

    /**
     * Method to pause all the active work orders
     * @param mapping ActionMapping
     * @param form ActionForm
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return ActionForward
     * @throws Exception from the service
     */
    public ActionForward pauseAllWorkOrder(ActionMapping mapping,
                                           ActionForm form,
                                           HttpServletRequest request,
                                           HttpServletResponse response) throws Exception {
        String forward = ACTION_FORWARD_FAILURE;
        ActionMessages messages = new ActionMessages();
        PauseResumeForm pauseResumeForm = (PauseResumeForm) form;
        // Pausing targets ACTIVE, QUEUED and BRANCHED work orders; PAUSED ones are not counted
        // again.
        List<ProcessStatus> statusList = new ArrayList<ProcessStatus>();
        statusList.add(ProcessStatus.ACTIVE);
        statusList.add(ProcessStatus.QUEUED);
        statusList.add(ProcessStatus.BRANCHED);
        int count = 0;

        ServiceRegistry registry = ServiceRegistry.getDefault();

        try{
            ListParameter parameter = new ListParameter("status", SearchType.PROCESSSTATUS);

            for(ProcessStatus status : statusList){
                parameter.addValue(status);
            }
            SearchCriteria criteria = new SearchCriteria();
            criteria.addParameter(parameter);
            criteria.setSearchDistinct(false);

            count = ((IProcessSearchService) registry.lookup(IProcessSearchService.class)).expressCount(criteria);

            // Scheduled after the count, so an exception here discards the count and shows the
            // pause-failed error.
            getScheduler().scheduleMulti(new SuspendCallable());

            forward = ACTION_FORWARD_SUCCESS;
            messages.add("infoMessages",
                             new ActionMessage(DISPLAY_MESSAGE,
                                               getLocalizedMessage(request,DISPLAY_MESSAGES_SCHEDULE_PAUSE, Integer.valueOf(count))));

        } catch(Exception e){
            log.error("Exception while pausing work orders",e);
            messages.add("errorMessages",new ActionMessage(DISPLAY_ERRORS,getLocalizedMessage(request,
                DISPLAY_ERROR_PAUSE_FAILED)));
        }
        saveMessages(request, messages);
        saveErrors(request, messages);
        pauseResumeForm.reset();
        return mapping.findForward(forward);
    }

    /**
     * Method To Re-Load the Login page.
     * @param mapping ActionMapping
     * @param form ActionForm
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return ActionForward
     * @throws Exception from the service
     */

    public ActionForward goToLogin(ActionMapping mapping, ActionForm form, HttpServletRequest request,
        HttpServletResponse response) throws Exception{
        // Boolean.parseBoolean gives false for a missing property or any text other than "true"
        // (in any case), so the page treats the driver as running in those cases.
        boolean isHalted = Boolean.parseBoolean(ServiceLookup.findProcessManagerService().getProperties().getProperty("isDriverHalted"));
        request.setAttribute("isHalted", isHalted);
        // Uses the failure forward, which shows the login page again.
        return mapping.findForward(ACTION_FORWARD_FAILURE);
    }

    /**
     * Look up method for the distributed scheduler service. 
     * @return the IDistributedSchedulerService reference
     */
    private IDistributedSchedulerService<Void> getScheduler() {
        // A null result from the registry is not cached, so the lookup is retried on the next
        // call.
        if (distributedSchedulerService == null) {
            distributedSchedulerService = (IDistributedSchedulerService<Void>) 
                ServiceRegistry.getDefault().lookup("distributed-scheduler");
        }
        return distributedSchedulerService;
    }
}
