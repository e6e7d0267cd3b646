/*
 * Runs bulk actions (resume, pause, cancel, delete, restart, retry) on workflow processes chosen
 * by id strings, and does the work asynchronously on a shared thread pool. doOperation looks the
 * ids up through the process search service and wraps each hit in a command subclass chosen by
 * UICommandType. It keeps only the commands whose canExecute check passes and submits each kept
 * command's Callable to the pool. Commands that fail the check add an error to the caller's
 * ActionMessages on the calling thread, while failures on the pool are reported only to the log.
 * The single instance owns the pool, so all callers share its five worker threads.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.core.WFToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.DriverException;
import com.sysavio.workflow.driver.search.ListParameter;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.util.SearchCriteria;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class UICommandUtil {

    
    private static final Logger logger = Logger.getLogger(UICommandUtil.class);

    
    /**
     * Message resource keys; each is paired with a bracketed process id as the message argument,
     * so for id 42 the argument is "[42]".
     */
    private static final String ERROR_MESSAGE_PAUSE = "error.workorderdetails.pause"; 

    private static final String ERROR_MESSAGE_CANCEL = "error.workorderdetails.cancel";

    private static final String ERROR_MESSAGE_DELETE_STATUS_REASON = "error.workorderdetails.delete.status.reason";     

    private static final String ERROR_MESSAGE_RESTART = "error.workorderdetails.restart";

    private static final String ERROR_MESSAGE_RETRIED = "error.workorderdetails.retry";

    private static final String ERROR_MESSAGE_RESUME = "error.workorderdetails.resume";

    private static final String LEFT_BRACKET = "[";

    /**
     * Property name under which every rejection message is grouped in the caller's ActionMessages.
     */
    private static final String INFO_ERROR = "errorMessages";

    /**
     * Built once in the private constructor and never shut down here; it serves every doOperation
     * call.
     */
    private ExecutorService workOrderProcessor;

    /**
     * Created eagerly at class load, so the pool exists before the first getInstance call.
     */
    private static UICommandUtil instance = new UICommandUtil();
    
    public enum UICommandType {
        RESUME, PAUSE, CANCEL, DELETE, RESTART, RETRY
    }
    
    /**
     * The counter is captured by the factory so each new worker gets a distinct number.
     */
    private UICommandUtil() {
        final AtomicInteger threadNumber = new AtomicInteger(1);
        
        
        // At most five commands run at once; further submissions wait in the pool's queue.
        this.workOrderProcessor = Executors.newFixedThreadPool(5, new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                // No separator precedes the number, so the first thread is named "Work Order
                // Executor1".
                t.setName("Work Order Executor" + threadNumber.getAndIncrement());
                // Daemon workers do not keep the JVM alive, so queued commands may be dropped at
                // shutdown.
                t.setDaemon(true);
                
                return t;
            }
            
        });
    }
    
    public static UICommandUtil getInstance() {
        return instance;
    }

    /**
     * Non-static inner class, so each command is bound to the singleton that creates it.
     */
    public abstract class UICommand {

        /**
         * Field initializers run per command, so both services are looked up again for every
         * command built.
         */
        IPersistenceService service = (IPersistenceService) ServiceRegistry.getDefault().lookup(IPersistenceService.class);

        IProcessManagerService manager = (IProcessManagerService) ServiceRegistry.getDefault().lookup(IProcessManagerService.class);

        /**
         * Shared by all commands of one doOperation call and written only by logError.
         */
        ActionMessages messages;

        WFSearchResult result;

        String user;

        public UICommand() {

        }

        /**
         * The no-argument constructor leaves user, result and messages null; the subclasses use
         * only this one.
         */
        public UICommand(String user, WFSearchResult result, ActionMessages messages) {
            this.user = user;
            this.messages = messages;
            this.result = result;
        }

        /**
         * The returned Callable runs later on a pool thread and reads this command's fields then.
         */
        abstract Callable<Void> getCallable();
        
        /**
         * Checked on the caller's thread before submission, using flags already present in the
         * search result.
         */
        abstract boolean canExecute();

        /**
         * Called instead of submission when canExecute is false.
         */
        abstract void logError();

    }

    final class ResumeCommand extends UICommand {

        public ResumeCommand(String user, WFSearchResult result, ActionMessages messages) {
            super(user, result, messages);
        }

        public boolean canExecute() {
            return result.getCanBeResumed();
        }

        public Callable<Void> getCallable() {
            return new Callable<Void>() {

                // The process is loaded fresh by id when the task runs, not when the command is
                // built.
                public Void call() {
                    WorkflowProcess process = service.get(result.getProcessId());

                    try {
                        manager.resume(process.getRootToken());
                    } catch (DriverException e) {
                        logger.error("Exception while resuming workorder [" + result.getProcessId() + "] ", e);
                        // A DriverException skips the audit log line, so only successful resumes
                        // are recorded.
                        return null;
                    }
                    
                    logAction(process.getRootToken(), user, "resumed");
                    return null;
                }
            };
        }

        public void logError() {
            logger.debug("Workorder [" + result.getProcessId() + "] cannot be resumed");
            messages.add(INFO_ERROR, new ActionMessage(UICommandUtil.ERROR_MESSAGE_RESUME, LEFT_BRACKET + result.getProcessId() + "]"));
        }

    }

    /**
     * Unlike resume, a failure in pause or logging is not caught here and reaches the wrapper in
     * doOperation.
     */
    final class PauseCommand extends UICommand {

        public PauseCommand(String user, WFSearchResult result, ActionMessages messages) {
            super(user, result, messages);
        }

        public boolean canExecute() {
            return result.getCanBePaused();
        }

        public Callable<Void> getCallable() {
            return new Callable<Void>() {

                // Any exception thrown here is logged by the doOperation wrapper with the process
                // id.
                public Void call() {
                    WorkflowProcess process = service.get(result.getProcessId());
                    manager.pause(process.getRootToken());
                    logAction(process.getRootToken(), user, "paused");
                    return null;
                }
            };
        }

        public void logError() {
            logger.debug("Workorder [" + result.getProcessId() + "] cannot be paused");
            messages.add(INFO_ERROR, new ActionMessage(UICommandUtil.ERROR_MESSAGE_PAUSE, LEFT_BRACKET + result.getProcessId() + "]"));
        }

    }

    final class CancelCommand extends UICommand {

        public CancelCommand(String user, WFSearchResult result, ActionMessages messages) {
            super(user, result, messages);
        }

        public boolean canExecute() {
            return result.getCanBeCancelled();
        }

        public Callable<Void> getCallable() {
            return new Callable<Void>() {

                public Void call() {
                    WorkflowProcess process = service.get(result.getProcessId());
                    manager.cancel(process.getRootToken());
                    logAction(process.getRootToken(), user, "cancel");
                    return null;
                }
            };
        }

        public void logError() {
            logger.debug("Workorder [" + result.getProcessId() + "] cannot be canceled");
            messages.add(INFO_ERROR, new ActionMessage(UICommandUtil.ERROR_MESSAGE_CANCEL, LEFT_BRACKET + result.getProcessId() + "]"));
        }

    }

    final class DeleteCommand extends UICommand {

        public DeleteCommand(String user, WFSearchResult result, ActionMessages messages) {
            super(user, result, messages);
        }

        /**
         * Deletion is allowed only for tokens whose status is CANCELLED, ERROR or COMPLETED; for
         * example a RUNNING token is rejected with the delete status message.
         */
        public boolean canExecute() {
            WFToken token = result.getToken();

            return ProcessStatus.CANCELLED == token.getStatus() || ProcessStatus.ERROR == token.getStatus()
                    || ProcessStatus.COMPLETED == token.getStatus();
        }

        public Callable<Void> getCallable() {
            return new Callable<Void>() {

                public Void call() {
                    WorkflowProcess process = service.get(result.getProcessId());

                    try {
                        // Delete and restart act on the whole process, while the other commands
                        // act on its root token.
                        manager.delete(process);
                    } catch (DriverException e) {
                        logger.error("Exception while deleting workorder [" + result.getProcessId() + "] ", e);
                        return null;
                    }
                    
                    logAction(process.getRootToken(), user, "delete");
                    return null;
                }
            };
        }

        public void logError() {
            logger.debug("Workorder [" + result.getProcessId() + "] cannot be deleted");
            messages.add(INFO_ERROR, new ActionMessage(UICommandUtil.ERROR_MESSAGE_DELETE_STATUS_REASON, LEFT_BRACKET + result.getProcessId() + "]"));
        }
    }

    final class RestartCommand extends UICommand {

        public RestartCommand(String user, WFSearchResult result, ActionMessages messages) {
            super(user, result, messages);
        }

        public boolean canExecute() {
            return result.getCanBeRestarted();
        }

        public Callable<Void> getCallable() {
            return new Callable<Void>() {

                public Void call() {
                    WorkflowProcess process = service.get(result.getProcessId());

                    try {
                        manager.restart(process);
                    } catch (DriverException e) {
                        logger.error("Exception while restarting workorder [" + result.getProcessId() + "] ", e);
                        return null;
                    }
                    
                    logAction(process.getRootToken(), user, "restart");
                    return null;
                }
            };
        }

        public void logError() {
            logger.debug("Workorder [" + result.getProcessId() + "] cannot be restarted");
            messages.add(INFO_ERROR, new ActionMessage(UICommandUtil.ERROR_MESSAGE_RESTART, LEFT_BRACKET + result.getProcessId() + "]"));
        }

    }

    final class RetryCommand extends UICommand {

        public RetryCommand(String user, WFSearchResult result, ActionMessages messages) {
            super(user, result, messages);
        }

        public boolean canExecute() {
            return result.getCanBeRetried();
        }

        public Callable<Void> getCallable() {
            return new Callable<Void>() {

                public Void call() {
                    WorkflowProcess process = service.get(result.getProcessId());
                    try {
                        // A retry is carried out by resuming the root token; only the log text and
                        // error key differ from ResumeCommand.
                        manager.resume(process.getRootToken());
                    } catch (DriverException e) {
                        logger.error("Exception while retrying workorder [" + result.getProcessId() + "] ", e);
                        return null;
                    }
                    
                    logAction(process.getRootToken(), user, "retry");
                    return null;
                }
            };
        }

        public void logError() {
            logger.debug("Workorder [" + result.getProcessId() + "] cannot be retried");
            messages.add(INFO_ERROR, new ActionMessage(UICommandUtil.ERROR_MESSAGE_RETRIED, LEFT_BRACKET + result.getProcessId() + "]"));
        }

    }

    /**
     * Returns the ids that were queued, joined by ", ", not the ids that finished; for ids
     * {"7","9"} that both pass it returns "7, 9" or "9, 7", because HashSet order is used.
     */
    public String doOperation(String user, String[] ids, ActionMessages messages, UICommandType operation) {
        List<WFSearchResult> results = search(ids);
        Set<UICommand> commands = createUICommands(user, results, messages, operation);
        // Rejected commands add their messages here, before any task is submitted.
        Set<UICommand> filtered = filter(commands);
        
        StringBuffer buf = new StringBuffer();
        
        for (final UICommand command : filtered) {
            final Callable<Void> callable = command.getCallable();
            // The wrapper keeps exceptions from being held silently in an unread Future and logs
            // them with the process id.
            workOrderProcessor.submit(new Callable<Void>() {
                public Void call() {
                    try {
                        return callable.call();
                    } catch (Exception e) {
                        logger.error("Exception while processing workorder [" + command.result.getProcessId() + "] ", e);
                        return null;
                    }
                }
            });
            // A separator is added only after the first id, so there is no leading comma.
            if (buf.length() > 0) {
                buf.append(", ");
            }
            
            buf.append(command.result.getProcessId());
        }
        
        return buf.toString();
    }

    /**
     * Maps each enum constant to its command subclass.
     */
    private UICommand create(String user, WFSearchResult result, ActionMessages messages, UICommandType operation) {
        switch (operation) {

        case RESUME:
            return new ResumeCommand(user, result, messages);

        case PAUSE:
            return new PauseCommand(user, result, messages);

        case CANCEL:
            return new CancelCommand(user, result, messages);

        case DELETE:
            return new DeleteCommand(user, result, messages);

        case RESTART:
            return new RestartCommand(user, result, messages);

        case RETRY:
            return new RetryCommand(user, result, messages);

        default:
            return null;
        }
    }

    private Set<UICommand> createUICommands(String user, List<WFSearchResult> results, ActionMessages messages, UICommandType operation) {
        // UICommand does not override equals, so each search hit stays a separate entry even if
        // two share a process id.
        Set<UICommand> commands = new HashSet<UICommand>();

        for (WFSearchResult result : results) {
            commands.add(create(user, result, messages, operation));
        }

        return commands;
    }

    /**
     * Asks for as many records as ids given, with one numeric list parameter on "id" holding every
     * id string.
     */
    private List<WFSearchResult> search(String[] ids) {
        IProcessSearchService elasticSearchservice = (IProcessSearchService) ServiceRegistry.getDefault().lookup(IProcessSearchService.class);

        SearchCriteria criteria = new SearchCriteria();
        criteria.setRecordsCount(ids.length);

        ListParameter listParameter = new ListParameter("id", SearchType.NUMERIC);

        for (String id : ids) {
            listParameter.addValue(id);
        }

        criteria.addParameter(listParameter);

        return elasticSearchservice.expressSearch(criteria);
    }

    /**
     * Splits commands into those to run and those to report; the input set is left unchanged.
     */
    private Set<UICommand> filter(Set<UICommand> commands) {
        Set<UICommand> set = new HashSet<UICommand>();

        for (UICommand command : commands) {
            if (command.canExecute()) {
                set.add(command);
            } else {
                command.logError();
            }
        }

        return set;
    }
    
    /**
     * Writes one audit line giving the user, action, token, current node name and process
     * definition name.
     */
    private void logAction(CustomToken token, String name, String action)
    {
        String node = token.getCurrentNode().getName();
        String template = token.getProcessInstance().getProcessDefinition().getName();
        
        logger.info("[User] " + name + " " + action + " " + token + " (" + node + "), template " + template);
    }
}
