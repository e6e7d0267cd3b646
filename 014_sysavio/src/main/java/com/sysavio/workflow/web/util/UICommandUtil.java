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
import com.sysavio.workflow.driver.search.SortParameter;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.IProcessSearchService;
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

/**
 * <p>
 * The util that helps to treat work order operations as commands. The decision
 * whether an operation may be applied to a work order and the work itself are
 * delegated to {@link UICommand}. The commands that pass the check are submitted
 * to an internal executor.
 * </p>
 * 
 */

public class UICommandUtil {

	private static final Logger logger = Logger.getLogger(UICommandUtil.class);

	private static final String ERROR_MESSAGE_PAUSE = "error.workorderdetails.pause";
	private static final String ERROR_MESSAGE_CANCEL = "error.workorderdetails.cancel";
	private static final String ERROR_MESSAGE_DELETE_STATUS_REASON = "error.workorderdetails.delete.status.reason";
	private static final String ERROR_MESSAGE_RESTART = "error.workorderdetails.restart";
	private static final String ERROR_MESSAGE_RETRIED = "error.workorderdetails.retry";
	private static final String ERROR_MESSAGE_RESUME = "error.workorderdetails.resume";
	private static final String LEFT_BRACKET = "[";

	private static final String INFO_ERROR = "errorMessages";

	/**
	 * Lists operations that can be performed on work order, but does not contain the
	 * work order id and user that attempts operations. Thus, operations can be
	 * reused for different users and processes.
	 * 
	 */
	public enum UICommandType {
		RESUME, PAUSE, CANCEL, DELETE, RESTART, RETRY;
	}

	private ExecutorService workOrderProcessor;

	/**
	 * Initializes instance of the executor.
	 * 
	 */
	private UICommandUtil() {
		final AtomicInteger threadNumber = new AtomicInteger(1);
		
		workOrderProcessor = Executors.newFixedThreadPool(5, new ThreadFactory() {
			@Override
			public Thread newThread(final Runnable r) {
				Thread t = Executors.defaultThreadFactory().newThread(r);
				t.setName("Work Order Executor" + threadNumber.getAndIncrement());
				t.setDaemon(true);
				return t;
			}

		});
	}

	/**
	 * Retrieves the singleton instance.
	 * 
	 * @return the singleton instance of the service that executes UI commands.
	 */
	public static UICommandUtil getInstance() {
		return instance;
	}

	private static UICommandUtil instance = new UICommandUtil();

	/**
	 * <p>
	 * Represents the command to process a work order on behalf of a user. It is
	 * specific for the operation.
	 * </p>
	 * 
	 * <p>
	 * The orders are not to be processed further after
	 * {@linkplain #canExecute()} returns "false". In this case, {@linkplain #logError()}
	 * must be called.
	 * </p>
	 * 
	 * <p>
	 * Every enum from {@linkplain UICommandType} is to have its implementation here.
	 * Otherwise {@linkplain UICommandUtil#create(String, WFSearchResult, ActionMessages, UICommandType)}
	 * method will fail, returning <code>null</code>, which may cause issues in other
	 * classes that use it.
	 * </p>
	 * 
	 * 
	 */
	public abstract class UICommand {
		IPersistenceService service = (IPersistenceService) ServiceRegistry.getDefault().lookup(
				IPersistenceService.class);
		IProcessManagerService manager = (IProcessManagerService) ServiceRegistry.getDefault().lookup(
				IProcessManagerService.class);
		ActionMessages messages;
		WFSearchResult result;
		String user;

		public UICommand() {
		}

		public UICommand(String user, WFSearchResult result, ActionMessages messages) {
			super();
			this.user = user;
			this.messages = messages;
			this.result = result;
		}

		/**
		 * This method is the actual operation on the work orders.
		 * 
		 * @return the callable that can perform operation, using passed elements of the
		 *         call as parameters. Logs its actions.
		 */
		abstract Callable<Void> getCallable();

		/**
		 * 
		 * @return <code>true</code> if the operation the command stands for can be
		 *         applied to the {@linkplain #result}'s process
		 */
		abstract boolean canExecute();

		/**
		 * Adds error message to particular {@linkplain #messages}. This is to be called
		 * only if {@linkplain #canExecute()} returned false.
		 * 
		 * @see #messages for messages
		 */
		abstract void logError();
	}

	/**
	 * Implements the resume operation and error logging for it.
	 * 
	 * 
	 */
	final class ResumeCommand extends UICommand {

		public ResumeCommand(String user, WFSearchResult result, ActionMessages messages) {
			super(user, result, messages);
		}

		@Override
		public boolean canExecute() {
			return result.getCanBeResumed();
		}

		@Override
		public Callable<Void> getCallable() {
			return new Callable<Void>() {

				@Override
				public Void call() {
					WorkflowProcess process = service.get(result.getProcessId());
					try {
						manager.resume(process.getRootToken());
						logAction(process.getRootToken(), user, "resumed");
					} catch (DriverException e) {
						logger.error("Exception while resuming workorder [" + result.getProcessId() + "] ", e);
					}
					return null;
				}
			};
		}

		@Override
		public void logError() {
			logger.debug("Workorder [" + result.getProcessId() + "] cannot be resumed");
			messages.add(INFO_ERROR, new ActionMessage(ERROR_MESSAGE_RESUME, LEFT_BRACKET + result.getProcessId()
					+ "]"));
		}
	}

	/**
	 * Implements the pause operation and error logging for it.
	 * 
	 * 
	 */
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
					manager.pause(process.getRootToken());
					logAction(process.getRootToken(), user, "paused");
					return null;
				}
			};
		}

		@Override
		public void logError() {
			logger.debug("Workorder [" + result.getProcessId() + "] cannot be paused");
			messages.add(INFO_ERROR, new ActionMessage(ERROR_MESSAGE_PAUSE, LEFT_BRACKET + result.getProcessId()
					+ "]"));
		}
	}

	/**
	 * Implements the cancel operation and error logging for it.
	 * 
	 * 
	 */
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
			messages.add(INFO_ERROR, new ActionMessage(ERROR_MESSAGE_CANCEL, LEFT_BRACKET + result.getProcessId()
					+ "]"));
		}
	}

	/**
	 * Implements the delete operation and error logging for it.
	 * 
	 * 
	 */
	final class DeleteCommand extends UICommand {

		public DeleteCommand(String user, WFSearchResult result, ActionMessages messages) {
			super(user, result, messages);
		}

		@Override
		public boolean canExecute() {
			WFToken token = result.getToken();
			return ProcessStatus.CANCELLED == token.getStatus() 
					|| ProcessStatus.ERROR == token.getStatus()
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
						logAction(process.getRootToken(), user, "delete");
					} catch (DriverException e) {
						logger.error("Exception while deleting workorder [" + result.getProcessId() + "] ", e);
					}
					return null;
				}
			};
		}

		@Override
		public void logError() {
			logger.debug("Workorder [" + result.getProcessId() + "] cannot be deleted");
			messages.add(INFO_ERROR, new ActionMessage(ERROR_MESSAGE_DELETE_STATUS_REASON, LEFT_BRACKET
					+ result.getProcessId() + "]"));
		}
	}

	/**
	 * Implements the restart operation and error logging for it.
	 * 
	 * 
	 */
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
						logAction(process.getRootToken(), user, "restart");
					} catch (DriverException e) {
						logger.error("Exception while restarting workorder [" + result.getProcessId() + "] ", e);
					}
					return null;
				}
			};
		}

		@Override
		public void logError() {
			logger.debug("Workorder [" + result.getProcessId() + "] cannot be restarted");
			messages.add(INFO_ERROR, new ActionMessage(ERROR_MESSAGE_RESTART, LEFT_BRACKET + result.getProcessId()
					+ "]"));
		}
	}

	/**
	 * Implements the retry operation and error logging for it.
	 * 
	 * 
	 */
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
						manager.resume(process.getRootToken());
						logAction(process.getRootToken(), user, "retry");
					} catch (DriverException e) {
						logger.error("Exception while retrying workorder [" + result.getProcessId() + "] ", e);
					}
					return null;
				}
			};
		}

		@Override
		public void logError() {
			logger.debug("Workorder [" + result.getProcessId() + "] cannot be retried");
			messages.add(INFO_ERROR, new ActionMessage(ERROR_MESSAGE_RETRIED, LEFT_BRACKET + result.getProcessId()
					+ "]"));
		}
	}

	/**
	 * Processes the request to execute certain operation on given workorder by given
	 * user. The operation must potentially be the same for all given orders, but the
	 * actual operation isn't guaranteed to change the state of the orders.
	 * 
	 * @param user
	 * @param ids
	 * @param messages
	 * @param operation
	 * @return the actual ids of orders that pass the check if order can be executed,
	 *         or empty string if no orders can pass the state filter
	 */
	public String doOperation(String user, String[] ids, ActionMessages messages, UICommandType operation) {
		List<WFSearchResult> results = search(ids);
		List<UICommand> commands = createUICommands(user, results, messages, operation);

		List<UICommand> filtered = filter(commands);

		StringBuffer buf = new StringBuffer();
		for (final UICommand command : filtered) {
			final Callable<Void> callable = command.getCallable();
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
			if (buf.length() > 0) {
				buf.append(", ");
			}
			buf.append(command.result.getProcessId());
		}
		return buf.toString();
	}

	/**
	 * Creates the command implementing the given operation.
	 * 
	 * @param user
	 * @param result
	 * @param messages
	 * @param operation
	 * @return the command, or <code>null</code> if the operation has no implementation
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
		}

		return null;
	}

	private List<UICommand> createUICommands(String user, List<WFSearchResult> results, ActionMessages messages,
			UICommandType operation) {
		List<UICommand> commands = new ArrayList<UICommandUtil.UICommand>();
		for (WFSearchResult result : results) {
			commands.add(create(user, result, messages, operation));
		}
		return commands;
	}

	private List<WFSearchResult> search(String[] ids) {

		IProcessSearchService elasticSearchservice = (IProcessSearchService) ServiceRegistry.getDefault().lookup(
				IProcessSearchService.class);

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

	private List<UICommand> filter(List<UICommand> commands) {
		List<UICommand> set = new ArrayList<UICommand>();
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
		String node = token.getCurrentNode().getName();
		String template = token.getProcessInstance().getProcessDefinition().getName();
		logger.info("[User] " + name + " " + action + " " + token + " (" + node + "), template " + template);
	}
}
