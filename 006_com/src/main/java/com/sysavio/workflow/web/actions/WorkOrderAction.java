/*
 * Struts dispatch handlers act on one existing work order, identified by the form's id. Each
 * state-changing handler loads the WorkflowProcess through the persistence service. It then passes
 * the process or its root token to the process manager; save instead runs a callable on the
 * distributed scheduler. After that it writes an audit line, queues a bundle message and forwards.
 * Failures are logged and rethrown, so no message or forward is produced for them, and services
 * are looked up in the registry on every call.
 */
package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.driver.internal.callable.SaveProcessCallable;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.web.formbeans.WorkOrderForm;
import com.sysavio.workflow.web.util.PrincipalFinder;

import java.util.concurrent.Future;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.ActionRedirect;

/**
 * This class is the WorkOrderAction to get/pause/resume a workorder.
 */
public class WorkOrderAction extends BaseDispatchAction {

    /**
     * Forward name used both for plain forwards and as the target config of redirects; restart and
     * delete go to FORWARD_CONFIRMATION instead.
     */
    private static final String FORWARD_DEFAULT_ACTION = "Default";
    
    private static final String FORWARD_CONFIRMATION = "confirmation";
    
    /**
     * Message property under which every state-change notice is grouped, so the page can render
     * them together.
     */
    private static final String INFO_MESSAGE = "infoMessages";
    
    /**
     * Resource bundle keys, one per operation; each is wrapped as ActionMessage(key, true), which
     * selects the boolean constructor so Struts resolves the key from the bundle instead of
     * showing it verbatim.
     */
    private static final String PAUSE_SCHEDULED="info.workorder.pauseScheduled";
    
    private static final String RESUME_SCHEDULED="info.workorder.resumeScheduled";
    
    private static final String RETRY_SCHEDULED="info.workorder.retryScheduled";
    
    private static final String CANCEL_SCHEDULED="info.workorder.cancelScheduled";
    
    private static final String RESTART_SCHEDULED="info.workorder.restartScheduled";
    
    private static final String DELETE_SCHEDULED="info.workorder.deleteScheduled";

    /**
     * Captured once when the action instance is built; getScheduler reads
     * ServiceRegistry.getDefault() directly instead of using this field.
     */
    private ServiceRegistry registry = ServiceRegistry
        .getDefault();

    private static final Logger logger = Logger.getLogger(WorkOrderAction.class);
    
    /**
     * Redirects to the default forward with the workOrderNo param.
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward getWorkOrder(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

        // The dispatched form must be a WorkOrderForm; any other bean fails here with
        // ClassCastException.
        WorkOrderForm workOrderForm = (WorkOrderForm) form;
        long id = workOrderForm.getId();
        // A redirect rather than a forward, so the browser URL carries the id: for id 42 the
        // Default path gets workOrderNo=42 appended as a query parameter.
        ActionRedirect redir = new ActionRedirect(mapping.findForwardConfig(FORWARD_DEFAULT_ACTION));
        redir.addParameter("workOrderNo", id);
        return redir;
    }

    public ActionForward pauseWorkOrder(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

        WorkOrderForm workOrderForm = (WorkOrderForm) form;

        try {
            IPersistenceService persistenceService = registry.lookup(IPersistenceService.class);
            WorkflowProcess workflowInstance = persistenceService.get(workOrderForm.getId());
            CustomToken process = workflowInstance.getRootToken();

            IProcessManagerService procMgr =
                registry.lookup(IProcessManagerService.class);
            // Acts on the root token, not the process object; the process is loaded first only to
            // reach that token.
            procMgr.pause(process);

            // Runs only once pause returns, so the audit line records completed calls; an
            // exception thrown while building it still lands in the catch below.
            logAction(process, request, "paused");
        } catch (Exception e) {
            logger.error("Failed to pause", e);
            // Rethrown after logging so Struts exception handling still sees it; the success
            // message below is then skipped.
            throw e;
        }

        ActionMessages messages = new ActionMessages();
        // Queued in request scope via addMessages, which merges with messages already there; it
        // survives the forward but would not survive a redirect.
        messages.add(INFO_MESSAGE, new ActionMessage(PAUSE_SCHEDULED, true));
        this.addMessages(request, messages);
        return mapping.findForward(FORWARD_DEFAULT_ACTION);
    }

    public ActionForward resumeWorkOrder(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

        WorkOrderForm workOrderForm = (WorkOrderForm) form;

        try {
            IPersistenceService persistenceService = registry.lookup(IPersistenceService.class);
            WorkflowProcess workflowInstance = persistenceService.get(workOrderForm.getId());
            CustomToken process = workflowInstance.getRootToken();

            IProcessManagerService procMgr =
                registry.lookup(IProcessManagerService.class);
            procMgr.resume(process);

            logAction(process, request, "resumed");
        } catch (Exception e) {
            logger.error("Failed to resume", e);
            throw e;
        }

        ActionMessages messages = new ActionMessages();
        messages.add(INFO_MESSAGE, new ActionMessage(RESUME_SCHEDULED, true));
        this.addMessages(request, messages);
        
        
        return mapping.findForward(FORWARD_DEFAULT_ACTION);
    }
    
    public ActionForward restartWorkOrder(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

        WorkOrderForm workOrderForm = (WorkOrderForm) form;

        try {
            IPersistenceService persistenceService = registry.lookup(IPersistenceService.class);
            WorkflowProcess wfProcess = persistenceService.get(workOrderForm.getId());

            IProcessManagerService procMgr =
                registry.lookup(IProcessManagerService.class);
            // Unlike pause and resume, restart takes the whole process rather than its root token;
            // the second argument is passed as null.
            procMgr.restart(wfProcess, null);

            logAction(wfProcess.getRootToken(), request, "restarted");
        } catch (Exception e) {
            logger.error("Failed to restart", e);
            throw e;
        }

        ActionMessages messages = new ActionMessages();
        messages.add(INFO_MESSAGE, new ActionMessage(RESTART_SCHEDULED, true));
        this.addMessages(request, messages);
        // Goes to the confirmation forward rather than back to the work order page.
        return mapping.findForward(FORWARD_CONFIRMATION);
    }
    
    public ActionForward retryWorkOrder(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

        WorkOrderForm workOrderForm = (WorkOrderForm) form;

        try {
            IPersistenceService persistenceService = registry.lookup(IPersistenceService.class);
            WorkflowProcess workflowInstance = persistenceService.get(workOrderForm.getId());
            CustomToken process = workflowInstance.getRootToken();

            IProcessManagerService procMgr =
                registry.lookup(IProcessManagerService.class);
            // Retry goes through the same resume call as resumeWorkOrder; only the audit verb and
            // the message key differ.
            procMgr.resume(process);

            logAction(process, request, "retried");
        } catch (Exception e) {
            logger.error("Failed to retry", e);
            throw e;
        }

        ActionMessages messages = new ActionMessages();
        messages.add(INFO_MESSAGE, new ActionMessage(RETRY_SCHEDULED, true));
        this.addMessages(request, messages);
        return mapping.findForward(FORWARD_DEFAULT_ACTION);
    }

    public ActionForward cancelWorkOrder(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

        WorkOrderForm workOrderForm = (WorkOrderForm) form;

        try {
            IPersistenceService persistenceService = registry.lookup(IPersistenceService.class);
            WorkflowProcess workflowInstance = persistenceService.get(workOrderForm.getId());
            CustomToken process = workflowInstance.getRootToken();

            IProcessManagerService procMgr =
                registry.lookup(IProcessManagerService.class);
            procMgr.cancel(process);

            logAction(process, request, "cancelled");
        } catch (Exception e) {
            logger.error("Failed to cancel work order", e);
            throw e;
        }
        
        ActionMessages messages = new ActionMessages();
        messages.add(INFO_MESSAGE, new ActionMessage(CANCEL_SCHEDULED, true));
        this.addMessages(request, messages);
        return mapping.findForward(FORWARD_DEFAULT_ACTION);
    }

    public ActionForward saveWorkOrder(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        WorkOrderForm workOrderForm = (WorkOrderForm) form;
        String text = workOrderForm.getText();
        // Priority arrives as text and must be accepted by ProcessPriority.valueOf; it is parsed
        // before the process is loaded.
        ProcessPriority priority = ProcessPriority.valueOf(workOrderForm.getPriority());
        // Lookup and load sit outside the try, so failures here propagate without the 'Failed to
        // save' log entry.
        IPersistenceService persistenceService = registry.lookup(IPersistenceService.class);
        WorkflowProcess workflowInstance = persistenceService.get(workOrderForm.getId());
        try {   
            SaveProcessCallable callable = new SaveProcessCallable(workflowInstance.getRootToken(),
                priority, text);
            // The save runs on the scheduler registered as distributed-scheduler, not on the
            // request thread; get() below waits for it, and a failure inside the callable surfaces
            // as an ExecutionException caught here.
            Future<CustomToken> future = getScheduler().schedule(callable);
            // block until complete
            future.get();
        } catch (Exception e) {
            logger.error("Failed to save", e);
            throw e;
        }
        
        ActionMessages messages = new ActionMessages();
        messages.add("workorder.saved.successfully", 
            new ActionMessage("workorder.saved.successfully", true));
        // Stored in the session, not the request, because the response is a redirect and
        // request-scoped messages would be lost before the next page renders.
        this.saveMessages(request.getSession(), messages);
        
        ActionRedirect redir = new ActionRedirect(mapping.findForwardConfig(FORWARD_DEFAULT_ACTION));
        // Uses the id of the loaded process rather than the form value.
        redir.addParameter("workOrderNo", workflowInstance.getId());
        return redir;
    }
    
    public ActionForward deleteWorkOrder(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        WorkOrderForm workOrderForm = (WorkOrderForm) form;

        try {
            IPersistenceService persistenceService = registry.lookup(IPersistenceService.class);
            WorkflowProcess wfProcess = persistenceService.get(workOrderForm.getId());

            IProcessManagerService procMgr =
                registry.lookup(IProcessManagerService.class);
            // After this call the root token is still read for the audit line, from the process
            // object already loaded above.
            procMgr.delete(wfProcess);

            logAction(wfProcess.getRootToken(), request, "deleted");
        } catch (Exception e) {
            logger.error("Failed to delete the work order", e);
            throw e;
        }
        
        ActionMessages messages = new ActionMessages();
        messages.add(INFO_MESSAGE, new ActionMessage(DELETE_SCHEDULED, true));
        this.addMessages(request, messages);
        return mapping.findForward(FORWARD_CONFIRMATION);
    } 
    
    /**
     * Gets the distributed scheduler.
     * 
     * @return ISchedulerService<CustomToken>
     */
    private ISchedulerService<CustomToken> getScheduler() {
        // Looked up by name rather than by interface; the unchecked cast expects the registered
        // service to schedule callables that return CustomToken.
        return (ISchedulerService<CustomToken>) ServiceRegistry.getDefault()
            .lookup("distributed-scheduler");
    }
    
    /**
     * Writes one INFO audit line shaped '[User] <principal> <action> <token> (<current node>),
     * template <definition name>'. The action is a verb such as 'paused', the token appears
     * through its toString, and the principal comes from PrincipalFinder for this request.
     */
    private void logAction(CustomToken token, HttpServletRequest req, String action) {
        String node = token.getCurrentNode().getName();
        String template = token.getProcessInstance().getProcessDefinition().getName();
        String name = PrincipalFinder.current(req).getName();
        logger.info("[User] "+name+" "+action+ " " + token + " ("+node+"), " +
                "template " + template);
    }
}
