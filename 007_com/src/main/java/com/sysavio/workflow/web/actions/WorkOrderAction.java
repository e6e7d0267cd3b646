/*
 * Struts dispatch action that loads a workflow process by the id in a WorkOrderForm and either
 * shows it or applies an operator command to it. The command handlers fetch the process through
 * the persistence service from the default service registry, pass its root token, id or the whole
 * process to the process manager service, write an audit line, and queue an info message for the
 * next page. Failures are logged and rethrown so Struts error handling still sees them. Saving
 * differs: it runs on the distributed scheduler, waits for the result, keeps its message in the
 * session and redirects back with the id.
 */
package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.web.formbeans.WorkOrderForm;
import com.sysavio.workflow.web.util.PrincipalFinder;

import java.util.Arrays;
import java.util.List;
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

public class WorkOrderAction extends BaseDispatchAction {
	/**
	 * Forward names resolved through mapping.findForward, so they must match forwards declared for
	 * this mapping in the Struts configuration.
	 */
	private static final String FORWARD_ACTION = "WorkOrderDetail";
	private static final String FORWARD_DEFAULT_ACTION = "Default";
	private static final String FORWARD_CONFIRMATION = "confirmation";
	/**
	 * Property under which every command handler groups its message, so the page can show all of
	 * them under one name.
	 */
	private static final String INFO_MESSAGE = "infoMessages";
	/**
	 * Resource bundle keys; each ActionMessage is built with true, which marks the key as a bundle
	 * key rather than literal text.
	 */
	private static final String PAUSE_SCHEDULED = "info.workorder.pauseScheduled";
	private static final String RESUME_SCHEDULED = "info.workorder.resumeScheduled";
	private static final String RETRY_SCHEDULED = "info.workorder.retryScheduled";
	private static final String CANCEL_SCHEDULED = "info.workorder.cancelScheduled";
	private static final String RESTART_SCHEDULED = "info.workorder.restartScheduled";
	private static final String DELETE_SCHEDULED = "info.workorder.deleteScheduled";
	/**
	 * Resolved once per action instance, while getScheduler asks the default registry again on
	 * every call.
	 */
	private ServiceRegistry registry = ServiceRegistry.getDefault();
	private static final Logger logger = Logger.getLogger(WorkOrderAction.class);

	public ActionForward getWorkOrder(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
										HttpServletResponse response) throws Exception
	{
		WorkOrderForm form = (WorkOrderForm) actionForm;
		long id = form.getId();
        // The list holds every ProcessPriority constant in declaration order, for the page's
        // priority choices.
        List<ProcessPriority> priorities = Arrays.asList(ProcessPriority.values());
        form.setPriorityList(priorities);
		logger.debug("Loading process " + id + " from the driver");
        WorkflowProcess process = registry.lookup(IPersistenceService.class).get(form.getId());
        form.setProcess(process);
        // Stored as text because saveWorkOrder parses it back with ProcessPriority.valueOf; that
        // round trip works only while toString returns the constant name.
        form.setPriority(process.getPriority().toString());
        // A process may have no note; the form's text is then left as it was.
        if(process.getNote() != null)
        {
            form.setText(process.getNote().getText());
        }
		return mapping.findForward(FORWARD_ACTION);
	}

	public ActionForward pauseWorkOrder(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
										HttpServletResponse response) throws Exception
	{
		WorkOrderForm form = (WorkOrderForm) actionForm;
		try
		{
			// The command is sent to the root token, not the process, so it acts on the process
			// from its top-level path.
			CustomToken token = registry.lookup(IPersistenceService.class).get(form.getId()).getRootToken();
            registry.lookup(IProcessManagerService.class).pause(token);
            // Runs only after pause returned normally, so the audit line records only commands the
            // manager accepted.
            logAction(token, request, "paused");
		}
		catch (Exception e)
		{
			// Logged and rethrown, so the failure reaches Struts and no success message is added.
			logger.error("Failed to pause", e);
			throw e;
		}
        ActionMessages actionMessages = new ActionMessages();
		// Added to the request, not the session, so the message shows only on the page this
		// request forwards to.
		actionMessages.add(INFO_MESSAGE, new ActionMessage(PAUSE_SCHEDULED, true));
		addMessages(request, actionMessages);
		return mapping.findForward(FORWARD_DEFAULT_ACTION);
	}

	public ActionForward resumeWorkOrder(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
										 HttpServletResponse response) throws Exception
	{
		WorkOrderForm form = (WorkOrderForm) actionForm;
		try
		{
            CustomToken token = registry.lookup(IPersistenceService.class).get(form.getId()).getRootToken();
            registry.lookup(IProcessManagerService.class).resume(token);
            logAction(token, request, "resumed");
		}
		catch (Exception e)
		{
			logger.error("Failed to resume", e);
			throw e;
		}
        ActionMessages actionMessages = new ActionMessages();
		actionMessages.add(INFO_MESSAGE, new ActionMessage(RESUME_SCHEDULED, true));
		addMessages(request, actionMessages);
		return mapping.findForward(FORWARD_DEFAULT_ACTION);
	}

	public ActionForward restartWorkOrder(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
										  HttpServletResponse response) throws Exception
	{
		WorkOrderForm form = (WorkOrderForm) actionForm;
		try
		{
            WorkflowProcess process = registry.lookup(IPersistenceService.class).get(form.getId());
			// Unlike pause or resume, restart is addressed by process id rather than by token.
			registry.lookup(IProcessManagerService.class).restart(process.getId());
            // The token comes from the process loaded before the restart, so the logged node is
            // where it stood then.
            logAction(process.getRootToken(), request, "restarted");
		}
		catch (Exception e)
		{
			logger.error("Failed to restart", e);
			throw e;
		}

        ActionMessages actionMessages = new ActionMessages();
		actionMessages.add(INFO_MESSAGE, new ActionMessage(RESTART_SCHEDULED, true));
		addMessages(request, actionMessages);
		// Restart and delete end on the confirmation page instead of the default page.
		return mapping.findForward(FORWARD_CONFIRMATION);
	}

	public ActionForward retryWorkOrder(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
										HttpServletResponse response) throws Exception
	{
		WorkOrderForm form = (WorkOrderForm) actionForm;
		try
		{
			CustomToken token = registry.lookup(IPersistenceService.class).get(form.getId()).getRootToken();
            // Uses the same manager call as resumeWorkOrder; only the logged verb and the message
            // key differ.
            registry.lookup(IProcessManagerService.class).resume(token);
            logAction(token, request, "retried");
		}
		catch (Exception e)
		{
			logger.error("Failed to retry", e);
			throw e;
		}
        ActionMessages actionMessages = new ActionMessages();
		actionMessages.add(INFO_MESSAGE, new ActionMessage(RETRY_SCHEDULED, true));
		addMessages(request, actionMessages);
		return mapping.findForward(FORWARD_DEFAULT_ACTION);
	}

	public ActionForward cancelWorkOrder(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
										 HttpServletResponse response) throws Exception
	{
		WorkOrderForm form = (WorkOrderForm) actionForm;
		try
		{
			CustomToken token = registry.lookup(IPersistenceService.class).get(form.getId()).getRootToken();
            registry.lookup(IProcessManagerService.class).cancel(token);
            logAction(token, request, "cancelled");
		}
		catch (Exception e)
		{
			logger.error("Failed to cancel work order", e);
			throw e;
		}

        ActionMessages actionMessages = new ActionMessages();
		actionMessages.add(INFO_MESSAGE, new ActionMessage(CANCEL_SCHEDULED, true));
		addMessages(request, actionMessages);
		return mapping.findForward(FORWARD_DEFAULT_ACTION);
	}

    public ActionForward saveWorkOrder(ActionMapping mapping, ActionForm actionForm , HttpServletRequest request,
                                       HttpServletResponse response) throws Exception
    {
        WorkOrderForm form = (WorkOrderForm)actionForm;
        String text = form.getText();
        // Parsed before the try block, so an unknown or null priority throws from valueOf without
        // this method logging it.
        ProcessPriority priority = ProcessPriority.valueOf(form.getPriority());
        WorkflowProcess process = registry.lookup(IPersistenceService.class).get(form.getId());
        try
        {
            Future<CustomToken> f = getScheduler().schedule(new SaveProcessCallable(process.getRootToken(), priority, text));
            // Blocks until the scheduled save finishes; a failure inside the task surfaces here
            // wrapped in an ExecutionException and is logged below.
            f.get();
        }
        catch (Exception e)
        {
            logger.error("Failed to save", e);
            throw e;
        }
        ActionMessages actionMessages = new ActionMessages();
        // Message key doubles as the property name, unlike the command handlers, which share
        // INFO_MESSAGE.
        actionMessages.add("workorder.saved.successfully",new ActionMessage("workorder.saved.successfully", true));
        // Saved in the session, not the request, so the message survives the redirect that
        // follows.
        saveMessages(request.getSession(), actionMessages);
        // Redirecting to the forward named forward, with the id as a parameter, lets the target
        // load the same process again and keeps a browser refresh from repeating the save.
        ActionRedirect redirect = new ActionRedirect(mapping.findForwardConfig("forward"));
        redirect.addParameter("id", process.getId());
        return redirect;
    }

    public ActionForward deleteWorkOrder(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
                                         HttpServletResponse response) throws Exception
    {
        WorkOrderForm form = (WorkOrderForm)actionForm;
        try
        {
            WorkflowProcess process = registry.lookup(IPersistenceService.class).get(form.getId());
            // Delete receives the whole process object rather than its token or id.
            registry.lookup(IProcessManagerService.class).delete(process);
            // Reads the root token from the process loaded before deletion, so the audit line can
            // still name its node and template.
            logAction(process.getRootToken(), request, "deleted");
        }
        catch (Exception e)
        {
            logger.error("Failed to delete the work order", e);
            throw e;
        }

        ActionMessages actionMessages = new ActionMessages();
        actionMessages.add(INFO_MESSAGE, new ActionMessage(DELETE_SCHEDULED, true));
        addMessages(request, actionMessages);
        return mapping.findForward(FORWARD_CONFIRMATION);
    }

    @SuppressWarnings("unchecked")
	private ISchedulerService<CustomToken> getScheduler()
	{
		// The registry lookup by name is untyped, so the result is cast to a scheduler producing
		// CustomToken results.
		return (ISchedulerService<CustomToken>)ServiceRegistry.getDefault().lookup("distributed-scheduler");
	}
    /**
     * Writes one info line with the user's principal name, the verb, the token's string form, its
     * current node name and the process definition name, for example user, paused, token, node and
     * template in that order.
     */
    private void logAction(CustomToken token, HttpServletRequest request, String action)
    {
        String node = token.getCurrentNode().getName();
        String template = token.getProcessInstance().getProcessDefinition().getName();
        String name = PrincipalFinder.current(request).getName();
        logger.info("[User] " + name + " " + action + " " + token + " (" + node + "), template " + template);
    }
}
