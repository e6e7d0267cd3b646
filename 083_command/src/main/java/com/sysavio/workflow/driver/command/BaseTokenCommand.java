/*
 * Runs a command against a jBPM process token found from a workflow message, with each subclass
 * supplying the action in executeImpl. The base execute locates the token, hands it to the owning
 * node through the distributed scheduler when ProcessFinder.isOwner is false, and rejects
 * unexpected statuses. It then parks commands whose token is missing or not ready in a delayed
 * buffer, publishes a log event for the request and only then calls executeImpl. How many times
 * each message UID has been parked is counted in a static cache shared by every instance. Locator
 * failures are logged together with the message and turned into error responses.
 */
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
 * There are two ways to get a process token from the message.
 * 1. The token id is received directly.
 * 2. Process attributes (eg the match value) from the message are used to find the matching node.
 */
public abstract class BaseTokenCommand extends AbstractCommand {

	private static final long serialVersionUID = 7303307342624622381L;

	private static final Logger LOGGER = Logger.getLogger(BaseTokenCommand.class);
	
	/**
	 * Once a UID's counter reaches this value, saveCommand stops buffering and answers with an
	 * error instead.
	 */
	private final static int MAXDELAYCOUNT = 5000;
	private final static int MINUTES_10= 10;
	private final static int EXPIRED_MINUTES= MINUTES_10;
	/**
	 * Holds the same AtomicInteger object that sits in the cache, so incrementing it here also
	 * updates the cached count for the UID.
	 */
	private AtomicInteger delayCount;
	/**
	 * Keyed by the message UID string and capped at 50000 entries. An entry not read for 10
	 * minutes is dropped, so that message's count starts again at 1 the next time it is parked.
	 */
	private static Cache<String, AtomicInteger> delayMessageCountCache = CacheBuilder.newBuilder()
			.maximumSize(50000).expireAfterAccess(EXPIRED_MINUTES, TimeUnit.MINUTES).build();

	protected BaseTokenCommand(WorkflowMessage message) {
		super(message);
	}
	
	/**
	 * A non-empty message key selects direct lookup by request key. A null or empty key falls back
	 * to matching on process attributes. The recover, restart, resume and retry subclasses replace
	 * this with loadToken.
	 */
	protected Token getToken() throws TokenLocatorException {
		IMessageKey key = message.getKey();
		if(key != null && key.toString().length() > 0) {
			return new RequestKeyLookup().locate(message);
		}
		return new CompositeKeyMatcher().locate(message);
	}

	protected CustomToken loadToken(WorkflowMessage msg) throws TokenLocatorException {
		// The message key is converted to a token id, with -1 given to Configuration.toLong as its
		// default value.
		long tokenId = Configuration.toLong(msg.getKey().toString(), -1);
		return loadToken(tokenId);
	}

	protected CustomToken loadToken(long tokenId) throws TokenLocatorException {
		IPersistenceService pService = (IPersistenceService) ServiceRegistry.getDefault()
				.lookup(IPersistenceService.class);
		CustomToken token = pService.getToken(tokenId);
		// A missing token becomes a TokenLocatorException, which every execute variant here turns
		// into an error response.
		if (token == null) {
			// invalid token id
			throw new TokenLocatorException("Invalid request key " + tokenId);
		}
		WorkflowProcess process = (WorkflowProcess)token.getProcessInstance();	
		WorkflowProcessCache cache = ServiceLookup.findProcessCacheService();
		// Only processes that have not ended are added to the process cache, and an entry already
		// in L1 is left as it is.
		if(!process.hasEnded()){
			if(!cache.isInL1(process.getId())) {
				cache.add(process.getId(),process);
			}
		}
		return token;
	}

	/**
	 * In the base execute this runs only after the token is found, owned locally, in an accepted
	 * status and ready, and after the request log event has been sent.
	 */
	protected abstract WorkflowMessage executeImpl(Token token);

	/**
	 * Template method for our commands.
	 */
	@Override
	public WorkflowMessage execute() {
		// The order of steps matters. Ownership is checked before status, so a token owned
		// elsewhere is forwarded without being validated on this node.
		try {
			CustomToken token = (CustomToken)getToken();
			// No matching token is not treated as an error: the command is parked so it can be
			// tried again later.
			if(token == null){
				return saveCommand();
			}

			if (!ProcessFinder.isOwner(token.getProcessInstance())) {
				return executeCommandOnOwner(token);
			}

			// Throws for an unexpected status, and the throw is caught below as a locator failure.
			checkStatus(token);
			
			if(!isReady(token)){
				return saveCommand();
			}
			
			LOGGER.info("Located " + token + " for received message [" + message.getMessageUID() + "]");
			
			// The log event is sent before executeImpl, so the request is recorded whatever the
			// action then does.
			saveRequest(message, token);
			
			return executeImpl(token);
		} catch (TokenLocatorException e) {
			LOGGER.error(e.getMessage(), e);
			logMessage(message);
			return createErrorResponse(e.getMessage());
		}
	}

	/**
	 * Worked example: the first park of a UID creates a counter of 1, which is below 5000, so the
	 * command is buffered and the counter rises to 2. After 4999 buffered attempts the counter
	 * stands at 5000, and the next call returns an error without buffering.
	 */
	protected WorkflowMessage saveCommand(){
		IMessageUID uid = message.getMessageUID();
		try {
			delayCount = delayMessageCountCache.get(uid.getUID(), new Callable<AtomicInteger>(){
				@Override
				public AtomicInteger call() {
					return new AtomicInteger(1);
				}
			});
		} catch (ExecutionException e) {
			LOGGER.warn("Add delay count failed", e);			
			return createErrorResponse("Add delay count failed,catch an ExecutionException: " + e.getMessage());
		}
		// The comparison is >=, so a UID is rejected from the moment its counter reaches 5000
		// until its cache entry expires.
		if( delayCount.get() >=  MAXDELAYCOUNT){
			String warnMessage = new StringBuilder().append("Failed to add Resource[").append(uid)
					.append("] request to delayed buffer after ").append(MAXDELAYCOUNT).append(" retries in ").append(EXPIRED_MINUTES)
					.append(" Minute(s). Ignore the request until the next ").append(MINUTES_10).append(" Minutes(s)").toString();
			LOGGER.warn(warnMessage);			
			return createErrorResponse(warnMessage);
		}
		IDelayedCommandService service = (IDelayedCommandService) ServiceRegistry.getDefault().lookup(IDelayedCommandService.class);
		if (service != null) {
			LOGGER.debug("Adding ["+uid+"] to delayed buffer");
			service.addCommand(this);
		}
		// The counter is raised only on this path; the rejection path and the ExecutionException
		// path leave it unchanged.
		delayCount.getAndIncrement();
		return createSuccessResponse();
	}	

	/**
	 * Schedules the message and token on the distributed scheduler and returns success at once,
	 * without waiting for the owner's result.
	 */
	protected WorkflowMessage executeCommandOnOwner(CustomToken token) {
		getDistributedScheduler().schedule(new ExecuteCommandCallable(message, token));
		return createSuccessResponse();
	}

	protected void checkStatus(CustomToken token) throws TokenLocatorException {		
		ProcessStatus status = token.getStatus();
		// Only BUSY, RUNNING and QUEUED are accepted; any other status, null included, throws.
		if (status != ProcessStatus.BUSY && status != ProcessStatus.RUNNING	&& status != ProcessStatus.QUEUED) {
			throw new TokenLocatorException("Message [" + message.getMessageUID() + "]: found process " + token
					+ ", status is unexpected");
		}
	}

	/**
	 * Outgoing messages are skipped. The resource is looked up by token id first. If that finds
	 * nothing and the current node is ResourceGroupAware with a group id, the source's connection
	 * string is searched within that group. The resource may still be null when the log event is
	 * sent asynchronously.
	 */
	protected void saveRequest(WorkflowMessage message, CustomToken token) {
		if(message.getMessageUID().isMessageOutgoing()){
			return;
		}
		ResourceManagement rm = (ResourceManagement)ServiceRegistry.getDefault().lookup(ResourceManagement.class);
		Resource resource = rm.getResourceByToken(token.getId());
		if(resource == null) {
			Node node = token.getCurrentNode();
			if(node instanceof ResourceGroupAware) {
				String address = DeviceTypeUtil.getConnectionString(message.getSource());
				Long id = ((ResourceGroupAware)node).getResourceGroupID();
				if(id != null){
					LOGGER.debug(token + ", searching for resource in group " + id + " address " + address);
					resource= rm.getResourceByConnectionString(address, id);
				}				
			}
		}
		DefaultMediator.getInstance().sendAsync(new WorkflowMessageLogEvent(token, token.getNode(), true, resource, message));
	}
	
	/**
	 * Only QUEUED tokens can be not ready. Such a token is ready when its group is internally
	 * acquired, or when its id appears in the group's queue. A missing group id or a failed group
	 * lookup counts as not ready, and execute then parks the command.
	 */
	private boolean isReady(CustomToken token){
		if(token.getStatus() == ProcessStatus.QUEUED){
			ResourceManagement rm = (ResourceManagement)ServiceRegistry.getDefault().lookup(ResourceManagement.class);
			ResourceGroup group = getResourceGroup(rm, token);
			if(group == null){
				return false;
			}
			if(!group.isInternallyAcquired()){
	    		for(ResourceGroupQueueItem item : group.getQueue()){
	    			if(item.getTokenId() == token.getId()){
	    				return true;
	    			}
	    		}
	    		return false;				
			}
		}
		return true;
	}	
	
	private ResourceGroup getResourceGroup(ResourceManagement rm, Token token){
		// The cast assumes the current node is ResourceGroupAware; a node of any other type makes
		// it throw ClassCastException.
		Node node = CustomToken.class.cast(token).getCurrentNode();
		Long id = ResourceGroupAware.class.cast(node).getResourceGroupID();
		if(id == null){
			return null;
		}		
		ResourceGroup group = null;
		try {
			group = rm.getResourceGroup(id);
		} catch (FinderException e) {
			LOGGER.warn(token + ", failed to find resource group " + id, e);
		}
		return group;
	}	
	
	/**
	 * Log the warning about message with no process.
	 * As this is a common case, log only the original message.
	 * @param message - the incoming message
	 */
	protected void logMessage(WorkflowMessage message) {
		try {
			// If the message cannot be converted to a string, only its UID is logged.
			String contents = new WorkflowMessageConvertor().asString(message);
			LOGGER.error("The message that failed to locate the token: " + contents);
		}
		catch (Exception ex) {
			LOGGER.error("Failed to log the incoming message[" + message.getMessageUID() + "] that failed to locate a token.");
		}
	}
	
	protected IDistributedSchedulerService<CustomToken> getDistributedScheduler() {
		// Looked up by the name "distributed-scheduler" and cast to a CustomToken scheduler
		// without a type check.
		return (IDistributedSchedulerService<CustomToken>)ServiceRegistry.getDefault().lookup("distributed-scheduler");
	}
}
