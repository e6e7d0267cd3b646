/*
 * Serves Struts dispatch requests that act on one existing work order, named by the form's id:
 * showing it, pausing, resuming, retrying, restarting, cancelling, deleting and saving its
 * priority or notes. Every command except showing first loads the process through the work order
 * loader. A null result is treated as a legacy work order, and the user goes back to the default
 * page with an error for that command. Resume, retry and restart are published as workflow
 * messages, pause and cancel go straight to the process manager, delete goes through
 * UICommandUtil, and save runs an update on the distributed scheduler and waits for it.
 */
package com.sysavio.workflow.web.actions;

import com.ericsson.cms.neptune.cluster.service.IDistributedSchedulerService;
import com.google.common.collect.Maps;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.internal.WorkflowProcessConvertor;
import com.sysavio.workflow.driver.internal.callable.UpdateProcessCallable;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.producer.ComponentType;
import com.sysavio.workflow.message.producer.MessagePublishException;
import com.sysavio.workflow.web.formbeans.WorkOrderForm;
import com.sysavio.workflow.web.util.PrincipalFinder;
import com.sysavio.workflow.web.util.ServiceLookup;
import com.sysavio.workflow.web.util.UICommandUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.ActionRedirect;

public class WorkOrderAction extends BaseDispatchAction {
    /**
     * Both names must match forwards in the Struts mapping; "Default" also supplies the config
     * that toWorkOrderDetailPage redirects through.
     */
    private static final String FORWARD_DEFAULT_ACTION = "Default";
    private static final String FORWARD_CONFIRMATION = "confirmation";

    /**
     * Message group keys; deleteWorkOrder reads ERROR_MESSAGE back, so it only detects errors that
     * doOperation files under this same group.
     */
    private static final String INFO_MESSAGE = "infoMessages";
    private static final String ERROR_MESSAGE = "errorMessages";

    /**
     * Resource bundle keys for success notices, each paired with its command in the handler that
     * passes it on.
     */
    private static final String PAUSE_SCHEDULED = "info.workorder.pauseScheduled";
    private static final String RESUME_SCHEDULED = "info.workorder.resumeScheduled";
    private static final String RETRY_SCHEDULED = "info.workorder.retryScheduled";
    private static final String CANCEL_SCHEDULED = "info.workorder.cancelScheduled";
    private static final String RESTART_SCHEDULED = "info.workorder.restartScheduled";
    private static final String DELETE_SCHEDULED = "info.workorder.deleteScheduled";

    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(WorkOrderAction.class));

    /**
     * Error key per command, shown by toLegacyWOAlertPage when the work order cannot be loaded;
     * every command that reaches that method here has an entry, filled once when the class loads.
     */
    private static final Map<UICommandUtil.UICommandType , String> CMD_MSG = Maps.newConcurrentMap();
    static {
        CMD_MSG.put(UICommandUtil.UICommandType.PAUSE, "error.workorderdetails.pause.legacy");
        CMD_MSG.put(UICommandUtil.UICommandType.RESUME, "error.workorderdetails.resume.legacy");
        CMD_MSG.put(UICommandUtil.UICommandType.CANCEL, "error.workorderdetails.cancel.legacy");
        CMD_MSG.put(UICommandUtil.UICommandType.RETRY, "error.workorderdetails.retry.legacy");
        CMD_MSG.put(UICommandUtil.UICommandType.DELETE, "error.workorderdetails.delete.legacy");
        CMD_MSG.put(UICommandUtil.UICommandType.SAVE, "error.workorderdetails.save.legacy");
        CMD_MSG.put(UICommandUtil.UICommandType.RESTART, "error.workorderdetails.restart.legacy");
    }


    /**
     * Redirects to the detail page for the form's id without loading the process, so no legacy
     * check is made here.
     */
    public ActionForward getWorkOrder(ActionMapping map, ActionForm actionform,
                                HttpServletRequest request, HttpServletResponse response) throws Exception {
        WorkOrderForm form = (WorkOrderForm) actionform;
        return toWorkOrderDetailPage(map, form.getId());
    }


    /**
     * The pause, resume, retry, restart and cancel handlers differ only in the command and notice
     * key they pass to executeWorkOrder.
     */
    public ActionForward pauseWorkOrder(ActionMapping map, ActionForm actionform,
                                HttpServletRequest request, HttpServletResponse response) throws Exception {
        return executeWorkOrder(map, actionform, request,
                PAUSE_SCHEDULED, UICommandUtil.UICommandType.PAUSE);
    }

    public ActionForward resumeWorkOrder(ActionMapping map, ActionForm actionform,
                                 HttpServletRequest request, HttpServletResponse response) throws Exception {
        return executeWorkOrder(map, actionform, request,
                RESUME_SCHEDULED, UICommandUtil.UICommandType.RESUME);
    }

    public ActionForward retryWorkOrder(ActionMapping map, ActionForm actionform,
                                HttpServletRequest request, HttpServletResponse response) throws Exception {
        return executeWorkOrder(map, actionform, request, RETRY_SCHEDULED,
                UICommandUtil.UICommandType.RETRY);
    }

    public ActionForward restartWorkOrder(ActionMapping map, ActionForm actionform,
                                 HttpServletRequest request, HttpServletResponse response) throws Exception {
        return executeWorkOrder(map, actionform, request, RESTART_SCHEDULED,
                UICommandUtil.UICommandType.RESTART);
    }

    public ActionForward cancelWorkOrder(ActionMapping map, ActionForm actionform,
                                 HttpServletRequest request, HttpServletResponse response) throws Exception {
        return executeWorkOrder(map, actionform, request, CANCEL_SCHEDULED,
                UICommandUtil.UICommandType.CANCEL);
    }

    /**
     * Delete takes its own path through UICommandUtil, passing the id as a one-element string
     * array (id 42 becomes {"42"}), and ends on the confirmation forward rather than the default
     * page.
     */
    public ActionForward deleteWorkOrder(ActionMapping map, ActionForm actionform,
                                HttpServletRequest request, HttpServletResponse response) throws Exception {
        WorkOrderForm form = (WorkOrderForm) actionform;

        // A null from the loader stops here with the legacy error, so doOperation is never called
        // for it.
        WorkflowProcess process = loadProcess(form);
        if (process == null) {
            return toLegacyWOAlertPage(map, request,
                    UICommandUtil.UICommandType.DELETE, form.getId());
        }

        ActionMessages actionMessages = new ActionMessages();
        try {
            UICommandUtil uICommandUtil = UICommandUtil.getInstance();
            final String user = PrincipalFinder.current(request).getName();
            uICommandUtil.doOperation(user, new String[]{String.valueOf(form.getId())},
                    actionMessages, UICommandUtil.UICommandType.DELETE);
        } catch (Exception e) {
            logger.error("Failed to delete the work order", e);
            // Rethrown after logging so Struts exception handling, not this page, deals with the
            // failure.
            throw e;
        }

        // doOperation reports problems by adding messages instead of throwing; any entry under
        // ERROR_MESSAGE replaces the success notice with those errors.
        if (actionMessages.get(ERROR_MESSAGE).hasNext()) {
            saveErrors(request, actionMessages);
        } else {
            // The true flag makes DELETE_SCHEDULED a resource key to look up rather than literal
            // text.
            actionMessages.add(INFO_MESSAGE, new ActionMessage(
                    DELETE_SCHEDULED, true));
            addMessages(request, actionMessages);
        }

        return map.findForward(FORWARD_CONFIRMATION);
    }

    /**
     * Shared path: load the process, divert to the legacy alert on null, dispatch by command,
     * write the audit line, then show msgKey on the default page. Any exception from dispatch or
     * logging is logged with the command and rethrown, so no notice is added then.
     */
    private ActionForward executeWorkOrder(ActionMapping map, ActionForm actionform,
                                 HttpServletRequest request, String msgKey,
                                 UICommandUtil.UICommandType cmd)
                                         throws Exception {
        WorkOrderForm form = (WorkOrderForm) actionform;

        WorkflowProcess process = loadProcess(form);
        if (process == null) {
            return toLegacyWOAlertPage(map, request, cmd, form.getId());
        }

        try {
            // Resume, retry and restart are built from the loaded process as messages and
            // published; pause and cancel act on the root token through the process manager; any
            // other command makes no call here.
            switch (cmd) {
                case RESUME:
                    WorkflowMessage resumeMessage = WorkflowProcessConvertor.toResumeMessage(process);
                    publishMessage(resumeMessage);
                    break;
                case RETRY:
                    WorkflowMessage retryMsg = WorkflowProcessConvertor.toRetryMessage(process);
                    publishMessage(retryMsg);
                    break;
                case PAUSE:
                    ServiceLookup.findProcessManager().pause(process.getRootToken());
                    break;
                case CANCEL:
                    ServiceLookup.findProcessManager().cancel(process.getRootToken());
                    break;
                case RESTART:
                    WorkflowMessage restartMessage = WorkflowProcessConvertor.toRestartMessage(process);
                    publishMessage(restartMessage);
                    break;
                default:
                    break;
            }
            // Reached only when the command call returned normally, so the audit line never
            // records a call that threw.
            logAction(process.getRootToken(), request, cmd.getText());
        } catch (Exception e) {
            logger.error("Failed to operate Work Order by : " + cmd, e);
            throw e;
        }

        return toDefaultPage(map, msgKey, request);
    }

    /**
     * Exceptions from the producer propagate to executeWorkOrder, which logs and rethrows them.
     */
    private void publishMessage(WorkflowMessage message) throws MessagePublishException {
        ServiceLookup.findMessageProducerService()
                .publish(ComponentType.WORKFLOW_UI, message);
    }

    /**
     * Puts the command's error from CMD_MSG with the id in brackets (id 42 gives the argument
     * "[42]") into the request errors and returns the default forward; no command is attempted.
     */
    private ActionForward toLegacyWOAlertPage(ActionMapping map,
                                              HttpServletRequest request, UICommandUtil.UICommandType cmd, long id) {
        logger.info("The Work Order is legacy , cancel current operation. ID:" + id);
        ActionMessages actionMessages = new ActionMessages();
        actionMessages.add(ERROR_MESSAGE, new ActionMessage(CMD_MSG.get(cmd), "[" + id + "]"));

        saveErrors(request, actionMessages);
        return map.findForward(FORWARD_DEFAULT_ACTION);
    }


    /**
     * Form priority must be the exact name of a ProcessPriority constant, otherwise valueOf throws
     * IllegalArgumentException before anything is scheduled.
     */
    public ActionForward saveWorkOrder(ActionMapping map, ActionForm actionform,
    		HttpServletRequest request, HttpServletResponse response) throws Exception{
        WorkOrderForm form = (WorkOrderForm) actionform;

        WorkflowProcess process = loadProcess(form);
        if (process == null) {
            return toLegacyWOAlertPage(map, request, UICommandUtil.UICommandType.SAVE, form.getId());
        }

        String updatedNotes = form.getNewNotes();
        ProcessPriority priority = ProcessPriority.valueOf(form.getPriority());

        // An update runs only when the priority differs or the new notes have non-blank text; the
        // same priority with notes of only spaces skips the scheduler.
        boolean dataChanged = priority != process.getPriority() || StringUtils.isNotBlank(updatedNotes);
        if (dataChanged) {
            try {
                // get() blocks until the UpdateProcessCallable finishes, so its failure arrives
                // here and the notice and redirect are skipped.
                getScheduler().schedule(new UpdateProcessCallable(process.getRootToken(),
                        priority, updatedNotes)).get();
            } catch (Exception e) {
                logger.error("Failed to save", e);
                throw e;
            }
        }

        // This notice is reported even when nothing changed and no update was scheduled.
        // Kept in the session, as the redirect below drops the request.
        ActionMessages actionMessages = new ActionMessages();
        actionMessages.add("workorder.saved.successfully", new ActionMessage("workorder.saved.successfully", true));
        saveMessages(request.getSession(), actionMessages);
        return toWorkOrderDetailPage(map, process.getId());
    }

    /**
     * Builds a redirect from the Default forward config plus a workOrderNo parameter (id 42 adds
     * workOrderNo=42), so the browser makes a fresh request for the detail page.
     */
    private ActionForward toWorkOrderDetailPage(ActionMapping map, long processId) {
        ActionRedirect redirect = new ActionRedirect(map.findForwardConfig(FORWARD_DEFAULT_ACTION));
        redirect.addParameter("workOrderNo", processId);
        return redirect;
    }

    /**
     * Wraps one resource-keyed message under typeKey; addMessages merges it into messages already
     * on the request instead of replacing them.
     */
    private void reportInfo(String typeKey, String msgKey, HttpServletRequest request) {
        ActionMessages actionMessages = new ActionMessages();
        actionMessages.add(typeKey, new ActionMessage(msgKey, true));
        addMessages(request, actionMessages);
    }

    private ActionForward toDefaultPage(ActionMapping map, String msgKey, HttpServletRequest request) {
        reportInfo(INFO_MESSAGE, msgKey, request);
        return map.findForward(FORWARD_DEFAULT_ACTION);
    }

    /**
     * Loader lookup by form id; each command that calls this treats null as a legacy work order.
     */
    private WorkflowProcess loadProcess(WorkOrderForm form) {
        return ServiceLookup.findWorkOrderLoader().get(form.getId());
    }

    /**
     * Looked up by name in the default registry on each call; the unchecked cast takes the
     * "distributed-scheduler" entry as a scheduler for CustomToken work.
     */
    @SuppressWarnings("unchecked")
    private IDistributedSchedulerService<CustomToken> getScheduler() {
        return (IDistributedSchedulerService<CustomToken>) ServiceRegistry.getDefault().lookup("distributed-scheduler");
    }

    /**
     * Audit line of the form "[User] <name> <action> <token> (<node>), template <template>", with
     * the node taken from the token's current node and the template from its process definition.
     */
    private void logAction(CustomToken token, HttpServletRequest request, String action) {
        String node = token.getCurrentNode().getName();
        String template = token.getProcessInstance().getProcessDefinition().getName();
        String user = PrincipalFinder.current(request).getName();
        logger.info("[User] " + user + " " + action
                            + " " + token + " (" + node + "), template " + template);
    }

}
