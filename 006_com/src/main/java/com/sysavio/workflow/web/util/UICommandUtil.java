/*
 * Runs bulk operator actions (resume, pause, cancel, delete, restart, retry) on workflow processes
 * chosen by id. doOperation looks the ids up through the process search service and wraps each
 * result in a command for the requested action. Only commands whose canExecute check passes are
 * kept; each refused one adds a Struts error message. The kept commands are submitted to a shared
 * five-thread daemon pool, where each loads its process, calls the process manager and writes an
 * info log line naming the user. doOperation returns as soon as the work is queued, so failures
 * inside the pool only reach the log.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.core.WFToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.DriverException;
import com.sysavio.workflow.driver.search.ListParameter;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.search.SortParameter;
import com.sysavio.workflow.driver.search.elasticsearch.IWFSElasticSearchPersistanceHelper;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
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
	private static final Logger logger = Logger.getLogger(UICommandUtil.class);
	private static final String ERROR_MESSAGE_PAUSE = "error.workorderdetails.pause";
	private static final String ERROR_MESSAGE_CANCEL = "error.workorderdetails.cancel";
	private static final String ERROR_MESSAGE_DELETE_STATUS_REASON = "error.workorderdetails.delete.status.reason";
	private static final String ERROR_MESSAGE_RESTART = "error.workorderdetails.restart";
	private static final String ERROR_MESSAGE_RETRIED = "error.workorderdetails.retry";
	private static final String ERROR_MESSAGE_RESUME = "error.workorderdetails.resume";

	private static final String LEFT_BRACKET = "[";
	/**
	 * Property key under which every refusal message is grouped in the caller's ActionMessages.
	 */
	private static final String INFO_ERROR = "errorMessages";

	public enum UICommandType {
		RESUME, PAUSE, CANCEL, DELETE, RESTART, RETRY
	}

	/**
	 * Shared by every doOperation call on the single instance; its threads are daemons, so queued
	 * or running work does not keep the JVM from exiting.
	 */
	private ExecutorService workOrderProcessor;
	private static UICommandUtil instance = new UICommandUtil();

	private UICommandUtil() {
		// Numbers the pool threads in their names, so the first one is "Work Order Executor1", the
		// next "Work Order Executor2", and so on.
		final AtomicInteger threadNumber = new AtomicInteger(1);
		workOrderProcessor = Executors.newFixedThreadPool(5, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				final Thread t = Executors.defaultThreadFactory().newThread(r);
				t.setName("Work Order Executor" + threadNumber.getAndIncrement());
				t.setDaemon(true);
				return t;
			}
		});
	}

	public static UICommandUtil getInstance() {
		return instance;
	}

	/**
	 * Non-static inner class, so each command needs the enclosing instance; the three services are
	 * looked up from the registry each time a command is constructed. canExecute decides
	 * eligibility, getCallable supplies the work and logError records a refusal. The no-argument
	 * constructor leaves user, result and messages null.
	 */
	public abstract class UICommand {
		IPersistenceService service = (IPersistenceService) ServiceRegistry.getDefault().lookup(IPersistenceService.class);
		IProcessManagerService manager = (IProcessManagerService) ServiceRegistry.getDefault().lookup(IProcessManagerService.class);
		IWFSElasticSearchPersistanceHelper elasticSearchPersistanceHelper = (IWFSElasticSearchPersistanceHelper) ServiceRegistry
				.getDefault().lookup(IWFSElasticSearchPersistanceHelper.class);

		ActionMessages messages;
		WFSearchResult result;
		String user;

		public UICommand() {

		}

		public UICommand(String user, WFSearchResult result, ActionMessages messages) {
			this.user = user;
			this.messages = messages;
			this.result = result;
		}

		/**
		 * The returned Callable runs later on a pool thread and reads result and user from this
		 * command.
		 */
		abstract Callable<Void> getCallable();

		abstract boolean canExecute();

		abstract void logError();
	}

	final class ResumeCommand extends UICommand {

		public ResumeCommand(String user, WFSearchResult result, ActionMessages messages) {
			super(user, result, messages);
		}

		@Override
		public boolean canExecute() {
			// Eligibility comes from a flag carried on the search result, not from a fresh read of
			// the process.
			return result.getCanBeResumed();
		}

		@Override
		public Callable<Void> getCallable() {
			return new Callable<Void>() {
				@Override
				public Void call() {
					WorkflowProcess process = service.get(result.getProcessId());
					try {
						// On DriverException the error is logged and the method returns early, so
						// logAction runs only after a successful resume.
						manager.resume(process.getRootToken());
					} catch (DriverException e) {
						logger.error("Exception while resuming workorder [" + result.getProcessId() + "] ", e);
						return null;
					}
					logAction(process.getRootToken(), user, "resumed");
					return null;
				}
			};
		}

		@Override
		public void logError() {
			logger.debug("Workorder [" + result.getProcessId() + "] cannot be resumed");
			messages.add(INFO_ERROR, new ActionMessage(ERROR_MESSAGE_RESUME, LEFT_BRACKET + result.getProcessId() + "]"));
		}
	}

	final class PauseCommand extends UICommand {

		public PauseCommand(String user, WFSearchResult result, ActionMessages messages) {
			super(user, result, messages);
		}

		@Override
		public boolean canExecute() {
			return result.getCanBePaused();
		}

		@Override
		public Callable<Void> getCallable() {
			return new Callable<Void>() {
				@Override
				public Void call() {
					WorkflowProcess process = service.get(result.getProcessId());
					// No local catch here; any exception goes to the wrapper in doOperation, which
					// logs it, and logAction is then skipped.
					manager.pause(process.getRootToken());
					logAction(process.getRootToken(), user, "paused");
					return null;
				}
			};
		}

		@Override
		public void logError() {
			logger.debug("Workorder [" + result.getProcessId() + "] cannot be paused");
			messages.add(INFO_ERROR, new ActionMessage(ERROR_MESSAGE_PAUSE, LEFT_BRACKET + result.getProcessId() + "]"));
		}

	}

	final class CancelCommand extends UICommand {

		public CancelCommand(String user, WFSearchResult result, ActionMessages messages) {
			super(user, result, messages);
		}

		@Override
		public boolean canExecute() {
			return result.getCanBeCancelled();
		}

		@Override
		public Callable<Void> getCallable() {
			return new Callable<Void>() {
				@Override
				public Void call() {
					WorkflowProcess process = service.get(result.getProcessId());
					manager.cancel(process.getRootToken());
					logAction(process.getRootToken(), user, "cancel");
					return null;
				}
			};
		}

		@Override
		public void logError() {
			logger.debug("Workorder [" + result.getProcessId() + "] cannot be canceled");
			messages.add(INFO_ERROR, new ActionMessage(ERROR_MESSAGE_CANCEL, LEFT_BRACKET + result.getProcessId() + "]"));
		}
	}

	final class DeleteCommand extends UICommand {

		public DeleteCommand(String user, WFSearchResult result, ActionMessages messages) {
			super(user, result, messages);
		}

		@Override
		public boolean canExecute() {
			WFToken token = result.getToken();
			return ProcessStatus.CANCELLED == token.getStatus() || ProcessStatus.ERROR == token.getStatus()
					|| ProcessStatus.COMPLETED == token.getStatus();
		}

		@Override
		public Callable<Void> getCallable() {
			return new Callable<Void>() {
				@Override
				public Void call() {
					WorkflowProcess process = service.get(result.getProcessId());
					try {
						manager.delete(process);
					} catch (DriverException e) {
						logger.error("Exception while deleting workorder [" + result.getProcessId() + "] ", e);
						return null;
					}

					try {
						// The search-index soft delete follows a successful driver delete. Its
						// failure is only logged.
						elasticSearchPersistanceHelper.softDelete(result.getProcessId());
					} catch (Exception ex) {
						logger.error("Exception while deleting workorder from elasticsearch [" + result.getProcessId() + "] ", ex);
					}
					// logAction reads the root token of the process object loaded before the
					// delete.
					logAction(process.getRootToken(), user, "delete");
					return null;
				}
			};
		}

		@Override
		public void logError() {
			logger.debug("Workorder [" + result.getProcessId() + "] cannot be deleted");
			messages.add(INFO_ERROR,
					new ActionMessage(ERROR_MESSAGE_DELETE_STATUS_REASON, LEFT_BRACKET + result.getProcessId() + "]"));
		}
	}

	final class RestartCommand extends UICommand {

		public RestartCommand(String user, WFSearchResult result, ActionMessages messages) {
			super(user, result, messages);
		}

		@Override
		public boolean canExecute() {
			return result.getCanBeRestarted();
		}

		@Override
		public Callable<Void> getCallable() {
			return new Callable<Void>() {
				@Override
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

		@Override
		public void logError() {
			logger.debug("Workorder [" + result.getProcessId() + "] cannot be restarted");
			messages.add(INFO_ERROR, new ActionMessage(ERROR_MESSAGE_RESTART, LEFT_BRACKET + result.getProcessId() + "]"));
		}
	}

	final class RetryCommand extends UICommand {

		public RetryCommand(String user, WFSearchResult result, ActionMessages messages) {
			super(user, result, messages);
		}

		@Override
		public boolean canExecute() {
			return result.getCanBeRetried();
		}

		@Override
		public Callable<Void> getCallable() {
			return new Callable<Void>() {
				@Override
				public Void call() {
					WorkflowProcess process = service.get(result.getProcessId());
					try {
						// Retry makes the same manager call as ResumeCommand; it differs only in
						// the eligibility flag it checks and in its log and message texts.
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

		@Override
		public void logError() {
			logger.debug("Workorder [" + result.getProcessId() + "] cannot be retried");
			messages.add(INFO_ERROR, new ActionMessage(ERROR_MESSAGE_RETRIED, LEFT_BRACKET + result.getProcessId() + "]"));
		}

	}

	/**
	 * Refusal messages are added to messages before this method returns, but the actions
	 * themselves run asynchronously. The returned string lists submitted ids, not completed ones.
	 * For example, if ids {"7","3"} are both found and only 7 is eligible, the result is "7" and
	 * one error message is added for 3. Ids the search does not return produce neither a command
	 * nor a message.
	 */
	public String doOperation(String user, String[] ids, ActionMessages messages, UICommandType operation) {
		List<WFSearchResult> results = search(ids);
		List<UICommand> commands = createUICommands(user, results, messages, operation);
		List<UICommand> filtered = filter(commands);
		StringBuffer buf = new StringBuffer();
		for (final UICommand command : filtered) {
			final Callable<Void> callable = command.getCallable();
			// The wrapper catches any Exception from the command's work and logs it with the
			// process id, because the returned Future is not kept or checked.
			workOrderProcessor.submit(new Callable<Void>() {
				@Override
				public Void call() {
					try {
						return callable.call();
					} catch (Exception e) {
						logger.error("Exception while processing workorder [" + command.result.getProcessId() + "] ", e);
						return null;
					}
				}
			});
			// Adds a separator before every id except the first, giving for example "3, 7".
			if (buf.length() > 0) {
				buf.append(", ");
			}
			// Ids appear in search order, which is ascending by id.
			buf.append(command.result.getProcessId());
		}
		return buf.toString();
	}

	/**
	 * Each current enum constant has a case here. A new constant without a case would add null to
	 * the list, and filter would then throw when it calls canExecute on it.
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

	private List<UICommand> createUICommands(String user, List<WFSearchResult> results, ActionMessages messages,
			UICommandType operation) {
		List<UICommand> commands = new ArrayList<UICommand>();
		for (WFSearchResult result : results) {
			// Builds one command per search result; every command shares the same messages object.
			commands.add(create(user, result, messages, operation));
		}
		return commands;
	}

	private List<WFSearchResult> search(String[] ids) {
		// The search service is looked up from the registry on each call.
		IProcessSearchService elasticSearchservice = (IProcessSearchService) ServiceRegistry.getDefault()
				.lookup(IProcessSearchService.class);
		SearchCriteria criteria = new SearchCriteria();
		// The record count is set to the number of ids, so the page can hold one result per
		// requested id.
		criteria.setRecordsCount(ids.length);
		criteria.addParameter(new SortParameter("id", SortingOrder.ASCENDING));

		// The ids are matched as numeric values of the "id" field.
		ListParameter listParameter = new ListParameter("id", SearchType.NUMERIC);
		for (String id : ids) {
			listParameter.addValue(id);
		}
		criteria.addParameter(listParameter);

		// Returns the results sorted ascending by id, as set by the sort parameter above.
		return elasticSearchservice.expressSearch(criteria);
	}

	private List<UICommand> filter(List<UICommand> commands) {
		// Keeps eligible commands in their original order; each ineligible one calls logError,
		// which adds its message to the shared messages.
		List<UICommand> set = new ArrayList<>();
		for (UICommand command : commands) {
			if (command.canExecute()) {
				set.add(command);
			} else {
				command.logError();
			}
		}
		return set;
	}

	private void logAction(CustomToken token, String name, String action) {
		// This reads the current node name before resolving the template.
		String node = token.getCurrentNode().getName();
		WorkflowProcess process = token.getProcessInstance();
		String templateName = "";
		// When the definition is not loaded, the template is fetched by id and stored on the
		// process, so later calls for the same process skip the lookup. If the lookup throws
		// DriverException, templateName stays empty.
		if (process.getProcessDefinition() == null) {
			try {
				ITemplateLoaderService templateService = (ITemplateLoaderService) ServiceRegistry.getDefault()
						.lookup(ITemplateLoaderService.class);
				WorkflowTemplate template = templateService.getTemplate(process.getProcessDefinitionId());
				process.setProcessDefinition(template);
				templateName = template.getFullName();
			} catch (DriverException e) {
				logger.debug("Unable to find template.", e);
			}
		} else {
			templateName = process.getProcessDefinition().getFullName();
		}
		// Produces lines such as "[User] user1 paused <token> (node), template <name>", where the
		// action word comes from the calling command.
		logger.info("[User] " + name + " " + action + " " + token + " (" + node + "), template " + templateName);
	}
}
