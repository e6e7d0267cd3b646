/*
 * Runs bulk work-order operations requested from the web layer, such as resume, pause, cancel or
 * delete, by turning each id into a command object and running the accepted commands on a shared
 * background thread pool. doOperation searches the ids, builds one command per search result,
 * keeps the commands whose canExecute check passes and submits each one's Callable. Each rejected
 * command adds a Struts error message to the caller's ActionMessages. canExecute loads the process
 * into the command's field, and execute and logError then reuse that field, so the check must run
 * first. All commands are inner objects of the single shared instance and use its pool and
 * work-order loader.
 */
package com.sysavio.workflow.web.util;

import com.google.common.collect.Sets;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.core.WFToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.DriverException;
import com.sysavio.workflow.driver.internal.IWorkOrderLoader;
import com.sysavio.workflow.driver.internal.WorkflowProcessConvertor;
import com.sysavio.workflow.driver.search.ListParameter;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.search.SortParameter;
import com.sysavio.workflow.driver.search.elasticsearch.IWFSElasticSearchPersistanceHelper;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.producer.ComponentType;
import com.sysavio.workflow.message.producer.MessagePublishException;
import com.sysavio.workflow.util.SearchCriteria;
import com.sysavio.workflow.util.SortingOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class UICommandUtil {
    
    /**
     * Shared by the utility and its command classes, which log through it from pool threads as
     * well as request threads.
     */
    private static final Logger logger= new TitleWoContextLogger(Logger.getLogger(UICommandUtil.class));
    
    /**
     * Base message keys for rejected operations. getErrorKey appends ".legacy" when no process
     * could be loaded, so a rejected pause on a missing process reports
     * "error.workorderdetails.pause.legacy".
     */
    private static final String ERROR_MESSAGE_RESUME="error.workorderdetails.resume";
    private static final String ERROR_MESSAGE_RESTART="error.workorderdetails.restart";
    private static final String ERROR_MESSAGE_PAUSE="error.workorderdetails.pause";
    private static final String ERROR_MESSAGE_RETRIED="error.workorderdetails.retry";
    private static final String ERROR_MESSAGE_CANCEL="error.workorderdetails.cancel";
    private static final String ERROR_MESSAGE_DELETE="error.workorderdetails.delete";
    private static final String ERROR_MESSAGE_DELETE_STATUS_REASON="error.workorderdetails.delete.status.reason";
    private static final String LEFT_BRACKET = "[";
    
    /**
     * Property name under which every rejection message is added to the caller's ActionMessages.
     */
    private static final String INFO_ERROR="errorMessages";
    

    /**
     * Operation names as accepted from requests, each paired with the past tense used when logging
     * a completed action.
     */
    public enum UICommandType{
        RESUME("resume","resumed"),
        RESTART("restart","restarted"),
        PAUSE("pause","paused"),
        RETRY("retry","retried"),
        CANCEL("cancel","cancelled"),
        DELETE("delete","deleted"),
        SAVE("save","saved");


        UICommandType(String text){
           this.text=text;
        }

        UICommandType(String text, String pastTense){
            this.text=text;
            this.pastTense=pastTense;
        }

        private String text;
        private String pastTense;

        public String getText() {
            return text;
        }

        public String getPastTense() {
            return pastTense;
        }

        /**
         * Matches the name case-insensitively, so "Pause" and "PAUSE" both give PAUSE. An unknown
         * or null name gives null.
         */
        public static UICommandType fromString(String text) {
            for (UICommandType b : UICommandType.values()) {
                if (b.text.equalsIgnoreCase(text)) {
                    return b;
                }
            }
            return null;
        }
    }

    /**
     * Base of the work-order commands. It is a non-static inner class, so instances exist only
     * through a UICommandUtil and can call its loader and error-key helpers. The fields are
     * package-visible and are read directly by subclasses and by doOperation.
     */
    public abstract class UICommand {
        
        /** services */
        IPersistenceService processPersistenceService;
        IProcessManagerService manager;
        IWFSElasticSearchPersistanceHelper esPersistanceHelper;
        /** Message display collection */
        ActionMessages messages;
        /** Search result of the work order */
        WFSearchResult result;
        /** User name */
        String user;

        
        /**
         * Looks up the persistence, process-manager and Elasticsearch helper services each time a
         * command is built, so every command holds its own references.
         */
        public UICommand(){
            processPersistenceService = ServiceLookup.findProcessPersistenceService();
            manager = ServiceLookup.findProcessManagerService();
            esPersistanceHelper = ServiceLookup.<IWFSElasticSearchPersistanceHelper> findWFSElasticSearchPersistanceHelp();
        }
        
        public UICommand(String user, WFSearchResult result, ActionMessages messages){
            this();
            this.user=user;
            this.messages=messages;
            this.result=result;
        }
        
        /**
         * Wraps the operation for submission to the work-order pool.
         */
        abstract Callable<Void> getCallable();
        
        /**
         * Can the operation be executed
         */
        public abstract boolean canExecute();
        
        /**
         * Does the actual operation
         */
        public abstract void execute() throws DriverException, MessagePublishException;
        
        /**
         * Debug message logging
         */
        abstract void logError();
        
     
        
    }
    
    /**
     * Adds the loaded process and the operation type, which the Callable uses to log success or
     * failure from the pool thread.
     */
    abstract class ProcessCommand extends UICommand {
        protected WorkflowProcess process;
        private UICommandType action;
        public ProcessCommand(UICommandType action, String user, WFSearchResult result, ActionMessages messages){
            super(user,result,messages);
            this.action=action;
        }
        
        /**
         * Loads the process and checks that it exists
         */
        
        public boolean validateProcess(){
            // Stores the loaded process in the field even when it is null. logError later reads
            // that field to choose the legacy message key.
            process = loadProcess(result.getProcessId());
            return process!=null;
        }
        
        @Override
        public void execute() throws DriverException, MessagePublishException {
            
        }
        
        
        @Override
        public Callable<Void> getCallable(){
            // Exceptions from execute are caught and logged rather than thrown, so the Future
            // returned by submit always completes normally. logAction is skipped when execute
            // fails.
            Callable<Void> build = new Callable<Void>() {
                @Override
                public Void call() {
                    try{
                        execute();
                        // Runs only after execute returns normally, using the root token of the
                        // process loaded during canExecute.
                        logAction(process.getRootToken(), user, action.getPastTense());
                    }catch(Exception e){
                        // For RETRY this reads "Exception while retrying Work Order [42] ".
                        String error = "Exception while " + action.getText() + "ing Work Order [" + result.getProcessId()
                                + "] ";
                        logger.error(error, e);
                    }
                    return null;
                }
            };
            return build;
        }
    }
    
    final class ResumeCommand extends ProcessCommand{
        public ResumeCommand(String user, WFSearchResult result, ActionMessages messages){
            super(UICommandType.RESUME,user,result,messages);
        }
        
        @Override
        public boolean canExecute(){
            // Because of the short-circuit, the resumable flag is read only once the process
            // loads. The flag comes from the search result, not from the loaded process.
            return validateProcess() && result.getCanBeResumed();
        }
        
        /**
         * do the actual operation
         */
        @Override
        public void execute() throws DriverException, MessagePublishException {
            // Resume is sent as a message published under the WORKFLOW_UI component rather than
            // applied directly. Restart and Retry follow the same route.
            WorkflowMessage resumeMessage = WorkflowProcessConvertor.toResumeMessage(process);
            ServiceLookup.findMessageProducerService().publish(ComponentType.WORKFLOW_UI, resumeMessage);
        }
        
        @Override
        public void logError(){
            logger.debug("Work Order [" + result.getProcessId() + "] cannot be resumed");
            String key = getErrorKey(process, UICommandUtil.ERROR_MESSAGE_RESUME);
            messages.add(INFO_ERROR, new ActionMessage(key, LEFT_BRACKET + result.getProcessId() + "]"));
        }   
    }
    
    final class RestartCommand extends ProcessCommand{
        
        
        public RestartCommand(String user, WFSearchResult result, ActionMessages messages){
            super(UICommandType.RESTART,user,result,messages);
        }
        
        /**
         * Can the operation be executed
         */
        
        public boolean canExecute(){
            // Has the same effect as validateProcess: the loaded process is kept in the field for
            // execute and logError.
            process = loadProcess(result.getProcessId());
            return process!=null && result.getCanBeRestarted();
        }
        
        /**
         * do the actual operation
         */
        public void execute() throws DriverException, MessagePublishException{
            WorkflowMessage restartMessage = WorkflowProcessConvertor.toRestartMessage(process);
            ServiceLookup.findMessageProducerService().publish(ComponentType.WORKFLOW_UI, restartMessage);
        }
        
        public void logError(){
            logger.debug("Work Order [" + result.getProcessId() + "] cannot be restarted");
            String key = getErrorKey(process, UICommandUtil.ERROR_MESSAGE_RESTART);
            messages.add(INFO_ERROR, new ActionMessage(key, LEFT_BRACKET + result.getProcessId() + "]"));
        }
    }
    
    final class PauseCommand extends ProcessCommand{
        public PauseCommand(String user, WFSearchResult result, ActionMessages messages){
            super(UICommandType.PAUSE,user,result,messages);
        }
        
        /**
         * Can the operation be executed
         */
        
        public boolean canExecute(){
            return validateProcess() && result.getCanBePaused();
        }
        
        /**
         * do the actual operation
         */
        public void execute() throws DriverException {
            // Pause is applied synchronously on the pool thread, through the process manager on
            // the root token. Cancel does the same.
            manager.pause(process.getRootToken());
        }
        
        @Override
        public void logError(){
            logger.debug("Work Order [" + result.getProcessId() + "] cannot be paused");
            String key = getErrorKey(process, UICommandUtil.ERROR_MESSAGE_PAUSE);
            messages.add(INFO_ERROR, new ActionMessage(key, LEFT_BRACKET + result.getProcessId() + "]"));
        }    
    }
    
    final class RetryCommand extends ProcessCommand{
        public RetryCommand(String user, WFSearchResult result, ActionMessages messages){
            super(UICommandType.RETRY,user,result,messages);
        }
        
        @Override
        public boolean canExecute(){
            return validateProcess() && result.getCanBeRetried();
        }
        
        /**
         * do the actual operation
         */
        public void execute() throws MessagePublishException{
            WorkflowMessage retryMessage = WorkflowProcessConvertor.toRetryMessage(process);
            ServiceLookup.findMessageProducerService().publish(ComponentType.WORKFLOW_UI, retryMessage);
        }
        
        public void logError(){
            logger.debug("Work Order [" + result.getProcessId() + "] cannot be retried");
            String key = getErrorKey(process, UICommandUtil.ERROR_MESSAGE_RETRIED);
            messages.add(INFO_ERROR, new ActionMessage(key, LEFT_BRACKET + result.getProcessId() + "]"));
        }
    }
    
    final class CancelCommand extends ProcessCommand{
        public CancelCommand(String user, WFSearchResult result, ActionMessages messages){
            super(UICommandType.CANCEL,user,result,messages);
        }
        
        public boolean canExecute(){
            return validateProcess() && result.getCanBeCancelled();
        }
        
        /**
         * do the actual operation
         */
        public void execute() throws DriverException{
            manager.cancel(process.getRootToken());
        }
        
        public void logError(){
            logger.debug("Work Order [" + result.getProcessId() + "] cannot be cancelled");
            String key = getErrorKey(process, UICommandUtil.ERROR_MESSAGE_CANCEL);
            messages.add(INFO_ERROR, new ActionMessage(key, LEFT_BRACKET + result.getProcessId() + "]"));
        }
    }
    
    final class DeleteCommand extends ProcessCommand{
        public DeleteCommand(String user, WFSearchResult result, ActionMessages messages){
            super(UICommandType.DELETE,user,result,messages);
        }
        
        public boolean canExecute(){
            return validateProcess() && innerValidate();
        }
        
        /**
         * checks the parent process and the status of the work order
         */
        private boolean innerValidate() {
            // check the parent process.
            if (result.getParentProcessId() != 0) {
                // A parent id of 0 skips this check. A parent id that no longer resolves counts as
                // inactive and allows deletion.
                WorkflowProcess parent = processPersistenceService.get(result.getParentProcessId());
                if ((parent != null) && parent.isActive()) {
                    // Can not be deleted while the parent is active.
                    return false;
                }
            }
            // Only work orders whose token status is cancelled, error, archived or completed can
            // be deleted. For example, a running order is refused even when it has no parent.
            WFToken token = result.getToken();
            return Sets.newHashSet(ProcessStatus.CANCELLED, ProcessStatus.ERROR,
                    ProcessStatus.ARCHIVED, ProcessStatus.COMPLETED).contains(token.getStatus());
        } // innerValidate
        
        public void execute() throws DriverException{
            // Removes the process through the manager first. A failure here propagates and skips
            // the search-index removal.
            manager.delete(process);
            // Errors from the Elasticsearch soft delete are only logged, so the process stays
            // deleted even if its index entry is not removed.
            try {
                // Also remove the work order from elastic search.
                esPersistanceHelper.softDelete(result.getProcessId());
            } catch (Exception ex) {
                logger.error("Exception while deleting workorder from elasticsearch [" + result.getProcessId() + "] ", ex);
            }
        }
        
        public void logError(){
            logger.debug("Work Order [" + result.getProcessId() + "] cannot be deleted");
            // Unlike the other commands, delete uses the status-reason key, switching to the
            // legacy key when no process was loaded.
            String key = UICommandUtil.ERROR_MESSAGE_DELETE_STATUS_REASON;
            if (isLegacy(process)) {
                key = "error.workorderdetails.delete.legacy";
            }
            messages.add(INFO_ERROR, new ActionMessage(key, LEFT_BRACKET + result.getProcessId() + "]"));
        }
    }

    /**
     * Eager singleton whose constructor creates the thread pool when the class loads.
     */
    private static UICommandUtil instance = new UICommandUtil();

    public static UICommandUtil getInstance(){
        return instance;
    }
    
    /**
     * Pool of five daemon threads shared by all requests. Daemon threads do not keep the JVM
     * alive, and newFixedThreadPool queues extra tasks without a bound.
     */
    private ExecutorService workOrderProcessor;
    
    /**
     * Loaded lazily by loadProcess unless it is set beforehand through setWorkorderLoader.
     */
    private IWorkOrderLoader workorderLoader;
    
    private UICommandUtil(){
        final AtomicInteger threadNumber = new AtomicInteger(1);
        workOrderProcessor = Executors.newFixedThreadPool(5, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                // Numbering starts at 1, giving "Work Order Executor1", "Work Order Executor2" and
                // so on, with no space before the number.
                t.setName("Work Order Executor" + threadNumber.getAndIncrement());
                t.setDaemon(true);
                return t;
            }
        });
    }
    
    
    /**
     * Appends ".legacy" to the base key when the process is missing.
     */
    private String getErrorKey(WorkflowProcess process, String error){
        String key = error;
        if (isLegacy(process)) {
            key = error + ".legacy";
        }
        return key;
    }
    
    /**
     * Returns the ids of the submitted commands joined by ", ". For example, it gives "12, 15"
     * when 12 and 15 pass their checks and 13 is rejected. The operations run later on the pool,
     * so the returned ids mean only that the work was queued.
     */
    public String doOperation(String user, String[] ids, ActionMessages messages, UICommandType operation){
    	List<WFSearchResult> results = search(ids);
    	List<UICommand> commands = createUICommands(user, results, messages, operation);
    	List<UICommand> filtered = filter(commands);
    	//submit
    	StringBuilder buf = new StringBuilder(200);
        for (UICommand command : filtered) {
            // Submission does not wait for the work, and the returned Future is discarded.
            workOrderProcessor.submit(command.getCallable());
            if (buf.length() > 0) {
                buf.append(", ");
            }
            buf.append(command.result.getProcessId());
        }
        return buf.toString();
    }
    
    /**
     * Builds a single command from one id and an action name. It returns null when the search
     * finds nothing or the name is unknown, and it does not run canExecute.
     */
    public UICommand create(String user, String processId, ActionMessages messages, String action){
        List<WFSearchResult> results = search(new String[]{ processId });
        if (results.isEmpty()) {
            return null;
    	}
        UICommandType operation = UICommandType.fromString(action);
        if (operation == null) {
            return null;
        }
        return create(user, results.get(0), messages, operation);
    }
    
    /**
     * SAVE has no command here; it falls to the default branch and gives null.
     */
    UICommand create(String user, WFSearchResult result, ActionMessages messages, UICommandType operation){
        switch(operation){
        	case RESUME: return new ResumeCommand(user, result, messages);
        	case PAUSE: return new PauseCommand(user, result, messages);
        	case CANCEL: return new CancelCommand(user, result, messages);
        	case DELETE: return new DeleteCommand(user, result, messages);
        	case RESTART: return new RestartCommand(user, result, messages);
        	case RETRY: return new RetryCommand(user, result, messages);
	    	default: return null;
        }
    }
    
    private List<UICommand> createUICommands(String user, List<WFSearchResult> results, ActionMessages messages, UICommandType operation){
    	List<UICommand> commands = new ArrayList<UICommand>();
    	for(WFSearchResult result: results){
    		commands.add(create(user, result, messages, operation));
    	}
    	return commands;
    }
    
    /**
     * Builds one numeric list query over all ids, sorted ascending by id and limited to as many
     * records as ids were given. An id with no match produces no result, so the list may be
     * shorter than the input.
     */
    private List<WFSearchResult> search(String[] ids){
    	IProcessSearchService elasticSearchservice = ServiceRegistry.getDefault().lookup(IProcessSearchService.class);
        SearchCriteria criteria = new SearchCriteria();
        criteria.setRecordsCount(ids.length);
        criteria.addParameter(new SortParameter("id", SortingOrder.ASCENDING));
        ListParameter listParameter = new ListParameter("id", SearchType.NUMERIC);
        for (String id : ids) {
            listParameter.addValue(id);
        }
        criteria.addParameter(listParameter);
        return elasticSearchservice.expressSearch(criteria);
    }
    
    /**
     * Splits commands by canExecute. Passing commands are returned in their original order, and
     * each failing command records its own error message through logError.
     */
    private List<UICommand> filter(List<UICommand> commands){
    	//keep only the commands that can be executed
    	List<UICommand> set = new ArrayList<UICommand>();
    	for(UICommand command: commands){
    		if(command.canExecute()){
    			set.add(command);
    			continue;
    		}
    		command.logError();
    	}
    	return set;
    }
    
    /**
     * Writes a debug line such as "[User] admin paused <token> (node), template name", using the
     * token's current node and its process definition name.
     */
    private void logAction(CustomToken token, String name, String action) {
        String node = token.getCurrentNode().getName();
        String template = token.getProcessInstance().getProcessDefinition().getName();
        logger.debug("[User] " + name + " " + action + " " + token + " (" + node + "), template " + template);
    }
    
    /**
     * Looks up the loader on first use and caches it in the singleton.
     */
    private WorkflowProcess loadProcess(Long processId){
    	if(workorderLoader == null) {
    		workorderLoader = ServiceLookup.findWorkOrderLoader();
    	}
    	return workorderLoader.get(processId);
    }
    
    /**
     * Package-visible so a loader can be injected before any process is loaded, which replaces the
     * lazy lookup.
     */
    void setWorkorderLoader(IWorkOrderLoader workorderLoader){
    	this.workorderLoader = workorderLoader;
    }
    
    
    /**
     * A process is treated as legacy exactly when it could not be loaded.
     */
    private boolean isLegacy(WorkflowProcess process){
        return process ==null;
    }
}
