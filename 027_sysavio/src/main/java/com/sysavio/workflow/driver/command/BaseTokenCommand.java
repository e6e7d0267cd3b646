package com.sysavio.workflow.driver.command;

import com.ericsson.cms.neptune.cluster.service.IDistributedSchedulerService;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.sysavio.workflow.comm.routing.impl.WorkflowMessageConvertor;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.ResourceGroupAware;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.util.Configuration;
import com.sysavio.workflow.driver.ProcessFinder;
import com.sysavio.workflow.driver.command.buffer.IDelayedCommandService;
import com.sysavio.workflow.driver.command.locate.CompositeKeyMatcher;
import com.sysavio.workflow.driver.command.locate.RequestKeyLookup;
import com.sysavio.workflow.driver.command.locate.TokenLocatorException;
import com.sysavio.workflow.driver.internal.ServiceLookup;
import com.sysavio.workflow.driver.process.WorkflowProcessCache;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.message.IMessageKey;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.command.AbstractCommand;
import com.sysavio.workflow.message.event.WorkflowMessageLogEvent;
import com.sysavio.workflow.resourcemanager.FinderException;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroupQueueItem;
import com.sysavio.workflow.util.DeviceTypeUtil;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;

/**
 * Base command for taking token specific action on incoming command
 * message.
 * 
 * It hooks into super class execute method and provide implementation
 * for all the common steps of command execution. Concrete classes
 * only need to implement the implement executeImpl(Token) method.
 * 
 * It creates algorithm for locating the token corresponding to
 * incoming message. Subclasses only need to supply proper token
 * locator.
 * 
 * Also it add support for delayed command buffer when it could not be
 * executed upon arrival.
 * 
 * It also create the call back logic for message and command
 * tracking.
 * 
 */
public abstract class BaseTokenCommand extends AbstractCommand {
	
	private static final long serialVersionUID = 7303307342624622381L;

	/** Default logger */
	private static final Logger LOGGER = Logger.getLogger(BaseTokenCommand.class);

	/**
	 * A message UID is buffered at most 4999 times. Its counter starts at 1 and rises after each
	 * buffering, so the 5000th attempt is refused.
	 */
	private static final int MAXDELAYCOUNT = 5000;

	private static final int MINUTES_10 = 10;

	private static final int EXPIRED_MINUTES = 10;

	/**
	 * Shared counter for this message's UID, taken from the cache on each saveCommand call.
	 */
	private AtomicInteger delayCount;

	/**
	 * Counters are shared by all commands in the JVM and keyed by message UID. Every lookup renews
	 * the ten-minute expiry, so a count resets only after ten idle minutes or on eviction past
	 * 50000 UIDs.
	 */
	private static Cache<String, AtomicInteger> delayMessageCountCache = CacheBuilder.newBuilder().maximumSize(50000)
			.expireAfterAccess(EXPIRED_MINUTES, TimeUnit.MINUTES).build();

	/**
	 * Constructor
	 * 
	 * @param message
	 *            message associate with this command
	 */
	protected BaseTokenCommand(WorkflowMessage message) {
		super(message);
	}

	/**
	 * Obtains Token associated with this {@link BaseTokenCommand}.
	 * 
	 * @return found Token or null if token cannot be found
	 * @throws TokenLocatorException
	 *             if token cannot be located or found
	 */
	protected Token getToken() throws TokenLocatorException {
		// A non-empty request key means a direct lookup; a null or empty key falls back to
		// matching on composite keys.
		IMessageKey key = message.getKey();
		if (key != null && key.toString().length() > 0)
			return new RequestKeyLookup().locate(message);
		else
			return new CompositeKeyMatcher().locate(message);
	}

	protected CustomToken loadToken(WorkflowMessage msg) throws TokenLocatorException {
		// The message key must be present; a non-numeric key is passed on with -1 as the default.
		long tokenId = Configuration.toLong(msg.getKey().toString(), -1);
		return loadToken(tokenId);
	}

	/**
	 * Adds the token's process to the process cache unless it has ended or is already in L1. A
	 * null token is rejected as an invalid key.
	 */
	protected void cacheProcess(CustomToken token) throws TokenLocatorException {
		if (token == null)
			throw new TokenLocatorException("Invalid request key ");

		// cache the process
		WorkflowProcess process = token.getProcessInstance();

		WorkflowProcessCache cache = ServiceLookup.findProcessCacheService();

		if ((!process.hasEnded()) && (cache.isInL1(process.getId()) == false))
			cache.add(process.getId(), process);
	}

	/**
	 * Never returns null; an unknown ID becomes a TokenLocatorException.
	 */
	protected CustomToken loadToken(long tokenId) throws TokenLocatorException {
		IPersistenceService ds = ServiceRegistry.getDefault().lookup(IPersistenceService.class);
		CustomToken token = ds.getToken(tokenId);
		if (token == null) {
			throw new TokenLocatorException("Invalid request key " + tokenId);
		}
		return token;
	}

	/**
	 * 
	 * Execute the command referenced using the Token.
	 */
	protected abstract WorkflowMessage executeImpl(Token token);

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sysavio.workflow.message.command.ICommand#execute()
	 */
	public WorkflowMessage execute() {
		// Order matters here. A missing token is buffered, and a token owned by another node is
		// forwarded without local checks. On the owner, status is checked first and throws on a
		// bad one, then readiness. Only a ready token gets its request logged and the command run.
		try {
			CustomToken token = (CustomToken) getToken();
			if (token == null)
				return saveCommand();

			if (ProcessFinder.isOwner(token.getProcessInstance())) {
				checkStatus(token);

				if (isReady(token)) {
					LOGGER.info("Located " + token + " for received message [" + message.getMessageUID() + "]");
					saveRequest(message, token);
					return executeImpl(token);
				} else {
					return saveCommand();
				}
			} else {
				return executeCommandOnOwner(token);
			}
		} catch (TokenLocatorException e) {
			LOGGER.error(e.getMessage(), e);
			// Locator failures are answered with an error response rather than thrown, after the
			// full message is logged.
			logMessage(message);
			return createErrorResponse(e.getMessage());
		}
	}

	/**
	 * Save the incoming command for later execution
	 * 
	 * @return response
	 */
	protected WorkflowMessage saveCommand() {
		final IMessageUID uid = message.getMessageUID();
		try {
			// The first call for a UID creates its counter at 1; later calls, from this or other
			// command instances, get the same counter.
			delayCount = delayMessageCountCache.get(uid.getUID(), new Callable<AtomicInteger>() {
				@Override
				public AtomicInteger call() {
					return new AtomicInteger(1);
				}
			});
		} catch (ExecutionException e) {
			LOGGER.warn("Add delay count failed", e);
			return createErrorResponse("Add delay count failed,catch an ExecutionException: " + e.getMessage());
		}

		if (delayCount.get() >= MAXDELAYCOUNT) {
			String warnMessage = "Failed to add Resource[" + uid + "] request to delayed buffer after " + MAXDELAYCOUNT
					+ " retries in " + EXPIRED_MINUTES + " Minute(s). Ignore the request until the next "
					+ EXPIRED_MINUTES + " Minutes(s)"; 

			LOGGER.warn(warnMessage);
			return createErrorResponse(warnMessage);
		}
		IDelayedCommandService service = ServiceRegistry.getDefault()
				.lookup(IDelayedCommandService.class);

		// Without a delayed-command service nothing is buffered, yet the count still advances and
		// success is returned.
		if (null != service) {
			LOGGER.debug("Adding [" + uid + "] to delayed buffer");
			service.addCommand(this);
		}
		delayCount.getAndIncrement();

		return createSuccessResponse();
	}

	protected WorkflowMessage executeCommandOnOwner(CustomToken token) {
		// Success here means only that the command was scheduled on the owner, not that it ran.
		getDistributedScheduler().schedule(new ExecuteCommandCallable(message, token));
		return createSuccessResponse();
	}

	/**
	 * Check the processing status of located token.
	 * 
	 * @param token
	 *            located token
	 * @throws TokenLocatorException
	 *             if status of a token does not meet expectation by a specific
	 *             command.
	 */
	protected void checkStatus(CustomToken token) throws TokenLocatorException {
		// Only BUSY, RUNNING and QUEUED pass; subclasses may override this to expect other states.
		ProcessStatus status = token.getStatus();
		if (!(status == ProcessStatus.BUSY || status == ProcessStatus.RUNNING || status == ProcessStatus.QUEUED))
			throw new TokenLocatorException(
					"Message [" + message.getMessageUID() + "]: found process " + token + ", status is unexpected");
	}

	/**
	 * persist a new request log.
	 */
	protected void saveRequest(WorkflowMessage message, CustomToken token) {
		// do not log request for outgoing command messages
		if (message.getMessageUID().isMessageOutgoing())
			return;
		// If no resource is linked to the token, the sender's connection string is searched within
		// the current node's resource group. The log event is sent even when the resource stays
		// null.
		ResourceManagement rm = ServiceRegistry.getDefault()
				.lookup(ResourceManagement.class);
		Resource resource = rm.getResourceByToken(token.getId());
		if (resource == null) {
			// if resource is not found based on token, try finding resource
			// based on the connection string from log request
			Node node = token.getCurrentNode();
			if (node instanceof com.sysavio.workflow.core.ResourceGroupAware) {
				String address = DeviceTypeUtil.getConnectionString(message.getSource());
				Long id = ((ResourceGroupAware) node).getResourceGroupID();
				if (id != null) {
					LOGGER.debug(token + ", searching for resource in group " + id + " address " + address);
					resource = rm.getResourceByConnectionString(address, id);
				}
			}
		}
		DefaultMediator.getInstance().sendAsync(new WorkflowMessageLogEvent(token, token.getNode(), true, resource, message));
	}

	/**
	 * Non-queued tokens are always ready. A queued token is ready when its group is internally
	 * acquired or the token is in the group's waiting queue; otherwise the command gets buffered.
	 */
	private boolean isReady(CustomToken token) {
		if (token.getStatus() == ProcessStatus.QUEUED) {
			ResourceManagement rm = ServiceRegistry.getDefault().lookup(ResourceManagement.class);
			ResourceGroup group = getResourceGroup(rm, token);
			if (group == null)
				return false;

			// The queue item is a waiting parent token that has filled the
			// waiting queue
			// The queue is empty if all the deplicated tokens have been
			// cancelled
			// from the device side. May cause infinite waiting for a certain
			// time
			// until parent token time-out.
			if (!group.isInternallyAcquired()) {
				for (ResourceGroupQueueItem item : group.getQueue()) {
					if (item.getTokenId() == token.getId())
						return true;
				}
			} else
				return true;
			return false;
		}
		return true;
	}

	private ResourceGroup getResourceGroup(ResourceManagement rm, Token token) {
		// The token's current node is cast to ResourceGroupAware. Returns null when there is no
		// group ID or the lookup throws FinderException.
		Node node = CustomToken.class.cast(token).getCurrentNode();
		Long id = ResourceGroupAware.class.cast(node).getResourceGroupID();
		if (id == null)
			return null;
		ResourceGroup group = null;
		try {
			group = rm.getResourceGroup(id);
		} catch (FinderException e) {
			LOGGER.warn(token + ", failed to find resource group " + id, e);
		}

		return group;
	}

	/**
	 * Logs the incoming message to make manual investigating easier and more
	 * complete
	 * 
	 * @param message
	 *            Incoming message
	 */
	protected void logMessage(WorkflowMessage message) {
		// Any failure converting the message is caught, and then only the UID is logged.
		try {
			String contents = new WorkflowMessageConvertor().asString(message);
			LOGGER.error("The message that failed to locate the token: " + contents);
		} catch (Exception ex) {
			LOGGER.error("Failed to log the incoming message[" + message.getMessageUID()
					+ "] that failed to locate a token.");
		}
	}

	protected IDistributedSchedulerService<CustomToken> getDistributedScheduler() {
		// Looked up by name, not by type.
		return (IDistributedSchedulerService<CustomToken>) ServiceRegistry.getDefault()
				.lookup("distributed-scheduler");
	}

}
