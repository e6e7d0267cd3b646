/*
 * Tracks which work orders are active by keeping keys (trimmed process create ids, or token ids
 * for branches) in a two-minute short-term Guava cache and a 24-hour formal cache, plus a 24-hour
 * cache of create ids for branched processes. receive filters workflow process events on the
 * caller's thread and hands each accepted one to a single scheduler, which runs handleEvent.
 * Running events promote a key from the short-term to the formal cache, end events remove it, and
 * BRANCHED and JOINED move create ids into and out of the branched cache. start must run before
 * receive, because the scheduler is only created there, and one lock guards compound reads and
 * writes of the two active caches.
 */
package com.sysavio.workflow.driver.internal.monitor;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEventType;
import com.sysavio.workflow.process.ratelimiter.IActiveWorkOrderMonitor;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Watch active WorkOrder by Watch List,
 * In short time, Add the unknow message id to short-time cache for a while,
 * 
 * On a running event, move the message id from the short-time cache to the formal cache.
 *
 */
public class ActiveWorkOrderMonitor implements IActiveWorkOrderMonitor{

	private static final Logger LOGGER = Logger.getLogger(ActiveWorkOrderMonitor.class);  
	/**
	 * Event types that make handleEvent drop the key from both active caches.
	 */
	private List<WorkflowProcessEventType> stopTypes = Lists.newArrayList(
			WorkflowProcessEventType.STOPPED, WorkflowProcessEventType.FAILED, WorkflowProcessEventType.PAUSED, WorkflowProcessEventType.CANCELLED, WorkflowProcessEventType.DELETED);
	
	/**
	 * Event types that needToHandle rejects before anything is scheduled.
	 */
	private List<WorkflowProcessEventType> ignoreTypes = Lists.newArrayList(
			WorkflowProcessEventType.RESUMED, WorkflowProcessEventType.CREATED, WorkflowProcessEventType.CRASHED, WorkflowProcessEventType.RELEASED); 
	
	/**
	 * Event types that make handleEvent try to promote the key to the formal cache; JOINED is one
	 * of them.
	 */
	private List<WorkflowProcessEventType> runningStatus = Lists.newArrayList(
			WorkflowProcessEventType.STARTED, WorkflowProcessEventType.ACQUIRED, WorkflowProcessEventType.QUEUED, WorkflowProcessEventType.JOINED);   
	
	/**
	 * Keys written by addActiveWO, holding at most 10,000 entries; a key not promoted within two
	 * minutes of its last write expires on its own.
	 */
	private Cache<String, Long> activeWOShortTimeCache;
	/**
	 * Promoted keys, which expire 24 hours after promotion unless an end event removes them first.
	 */
	private Cache<String, Long> activeWOCache;
	
	private InvalidWorkOrderCleaner cacheCleaner;
	
	private Lock lock = new ReentrantLock();
	
	private ISchedulerService<Void> scheduler;
	
	private String name;
	
	/**
	 * Create ids of processes that sent BRANCHED, so getActiveWoCreateIdSet still reports them
	 * after they leave the active caches; JOINED or cleanBranchesCounter clears them.
	 */
	private Cache<String, Long> branchedProcessCreateIdCache;
    	

	public ActiveWorkOrderMonitor() {
		  
		this.activeWOShortTimeCache = CacheBuilder.newBuilder()
									  .maximumSize(10_000) 
									  .expireAfterWrite(2, TimeUnit.MINUTES)
									  .build();
		
		this.activeWOCache = CacheBuilder.newBuilder()
				  .maximumSize(10_000) 
				  .expireAfterWrite(24, TimeUnit.HOURS)
				  .build();
		
		this.branchedProcessCreateIdCache = CacheBuilder.newBuilder()
				  .maximumSize(10_000) 
				  .expireAfterWrite(24, TimeUnit.HOURS)
				  .build();
		
		// Default cleaner bound to this monitor; setCacheCleaner replaces it.
		this.cacheCleaner = new InvalidWorkOrderCleaner(this);
	}
	
	public ActiveWorkOrderMonitor(String name) { 
		this();
		this.name = name;
	}

	public void setCacheCleaner(InvalidWorkOrderCleaner cacheCleaner) {
		this.cacheCleaner = cacheCleaner;
		// Points the replacement cleaner back at this monitor, so callers only need this one call.
		cacheCleaner.setActiveWorkOrderMonitor(this);
	}


	@Override
	public String getColleagueName() {
		// Falls back to the class name when the no-argument constructor was used.
		return this.name == null ? this.getClass().getName() : this.name;
	}

	@Override
	public ColleaguePriority getColleaguePriority() {
		return ColleaguePriority.NORMAL;
	}
	
	/**
	 * Use asynchronous model to handle events
	 */
	@Override
	public void receive(WorkflowEvent event) {
		if(event instanceof WorkflowProcessEvent){
			WorkflowProcessEvent e = WorkflowProcessEvent.class.cast(event);
			if(this.needToHandle(e)){
				
				// scheduler is null until start has run, so start must come first; events are
				// handled in order of submission on the scheduler, not on the caller's thread.
				this.scheduler.schedule(()->{
					
					try{
						CustomToken token = (CustomToken)e.getToken();
						LOGGER.debug("ActiveMonitor: receive a status change event:" + token + " , eventType:" + e.getType());
						this.handleEvent(e);
					
					}catch(Exception ex){
						LOGGER.error("Failed to handle event: " + e + ", " + ex.getMessage());
						LOGGER.debug("Failed to handle event: "+ e, ex);
					} 
					return null;
				});
			
			}
		}
	}
	
	private boolean needToHandle(WorkflowProcessEvent event){
		CustomToken token = (CustomToken)event.getToken();
		
		if(this.ignoreTypes.contains(event.getType())){
			return false;
		}
		
		if(isSubProcess(token)){
			return false;
		}
		else {
			return true;
		}
	}

	
	/**
	 * A branch token is a child whose parent has status BRANCHED; it is tracked by its own numeric
	 * id instead of the create id.
	 */
	private boolean isBranchToken(CustomToken token){
		return token.hasParent() && token.getParent().getStatus() == ProcessStatus.BRANCHED;
	}
	
	/**
	 * A create id that is null, empty or whitespace also counts here, so such events are never
	 * scheduled.
	 */
	private boolean isSubProcess(CustomToken token){
		// Sub processes and processes without a create id are not tracked
		return token.isSubProcess() || StringUtils.isBlank(token.getProcessInstance().getCreateId());
	}
  
	
	/**
	 * Expired entries count as absent; the lock gives a consistent view across both caches.
	 */
	public boolean isInMonitor(String key){
		
		this.lock.lock();
		
		try{
			return this.activeWOShortTimeCache.getIfPresent(key) != null || this.activeWOCache.getIfPresent(key) != null;
		} finally{
			this.lock.unlock();
		}
	}
	
	private void handleEvent(WorkflowProcessEvent event){
		CustomToken token = (CustomToken)event.getToken();
		WorkflowProcess process = token.getProcessInstance();
		// The trimmed create id is the default key; later steps may replace it with a branch token
		// id.
		String key = StringUtils.trim(process.getCreateId());
		String eventType = "Received a Proccess event";
		
		
		/**
		 * On a BRANCHED event, keep the create id in branchedProcessCreateIdCache and drop it from the active WOs.
		 * The JOINED event removes it from branchedProcessCreateIdCache again.
		 */
		if(event.getType() == WorkflowProcessEventType.BRANCHED){
			LOGGER.debug(eventType + " from " + token +", key: "+ key + ", eventType: "+ event.getType() );
			this.branchedProcessCreateIdCache.put(key, System.currentTimeMillis());
			this.removeActiveWO(key);
			return ;
		}
		
		// For a branch token the key becomes its token id; on a running event that id is written
		// to the short-term cache, so the promotion below moves it to the formal cache in the same
		// call. Example: branch token 42 sends STARTED, "42" is added, then promoted.
		if(this.isBranchToken(token)){
			eventType = "Received a Branches event";
			key = Long.toString(token.getId());
			LOGGER.debug(eventType + " from " + token + ", key:"+ key + ", eventType:" + event.getType());
			if(this.isRunningEvent(event)){
				LOGGER.debug("Receive a Branch running event from " + token + ", key:"+ key + ", eventType:" + event.getType());
				this.addActiveWO(key);
			}
		} 
		
		// JOINED is also a running type, so the key added here is promoted straight away by the
		// next step.
		if(event.getType() == WorkflowProcessEventType.JOINED){
			this.addActiveWO(key);
			this.branchedProcessCreateIdCache.invalidate(process.getCreateId());
		} 
		
		// Types that are neither running nor end types leave the caches unchanged.
		if(this.isRunningEvent(event)){
			if(this.upgradeCounterToFormalCache(key)){
				LOGGER.info(eventType + " for running status, increase the counter -> " + this.info(key, event, process));
			}
		}
		else if(this.isEndEvent(event)){
		
			this.removeActiveWO(key);
			// Runs after the removal, so the token's own key is already gone when the sibling
			// branches are checked.
			this.cleanBranchesCounter(event,token, process);
			LOGGER.info(eventType + " for end status, decrease the counter -> " + this.info(key, event, process));
		}
	}
	
	private boolean isRunningEvent(WorkflowProcessEvent event){
		return this.runningStatus.contains(event.getType());
	}
	
	private boolean isEndEvent(WorkflowProcessEvent event){
		return this.stopTypes.contains(event.getType());
	}
	
	/**
	 * The template name is empty when the process has no definition; the counter takes the lock.
	 */
	private String info(String key,WorkflowProcessEvent e, WorkflowProcess process ){
		String templateName = process.getProcessDefinition() != null ?  process.getProcessDefinition().getFullName() : "";
		return " key:" + key + " template:" + templateName + ", process:" + process + " eventType:" + e.getType() + ", WO Counter: " + this.getActiveWOCount();
	}
	
	/**
	 * There is no running branch and process is in monitor, move it out and clean the token ids
	 */
	private void cleanBranchesCounter(WorkflowProcessEvent event, CustomToken token, WorkflowProcess process){
		if(this.isBranchToken(token) && this.isEndEvent(event)){
			boolean noRunningBranch = true;
			List<String> tokenIds = Lists.newArrayList();
			for(CustomToken branchToken : process.getChildTokens()){
				tokenIds.add(Long.toString(branchToken.getId()));
				if(ProcessStatus.getActiveSet().contains(branchToken.getStatus())){
					noRunningBranch = false;
				}
			}
			if(noRunningBranch && (this.isInMonitor(process.getCreateId())
					|| this.branchedProcessCreateIdCache.getIfPresent(process.getCreateId()) != null)){
				LOGGER.info("Release a dead branched process : " + process +",token:"+ token + "  type:" + event.getType());
				this.removeActiveWO(process.getCreateId());
				this.branchedProcessCreateIdCache.invalidate(process.getCreateId());
				for(String key : tokenIds){
					this.removeActiveWO(key);
				}
			}
		}
	}
	
	
	/**
	 * Remove a active WO from short time cache if the running process not crash, upgrade this WO to formal cache
	 */
	private boolean upgradeCounterToFormalCache(String createId){
		if(this.activeWOShortTimeCache.getIfPresent(createId) != null){
			
			if(this.activeWOCache.getIfPresent(createId) == null){
				
				this.lock.lock();
				try{
					if(this.activeWOShortTimeCache.getIfPresent(createId) == null){
						return false;
					}
					LOGGER.debug("Upgrade a WO with create id["+ createId +"] to Monitor in formal watch");
					// The key goes into the formal cache before leaving the short-term one, so
					// isInMonitor never sees a gap.
					this.activeWOCache.put(createId, System.currentTimeMillis());
					this.activeWOShortTimeCache.invalidate(createId);
					
				} finally {
					this.lock.unlock();
				}
				
				return true;
			}
		} 
		return false;
	}
	
	/**
	 * Putting an existing key overwrites its timestamp and restarts its two-minute expiry.
	 */
	public void addActiveWO(String key){
		
		this.lock.lock();
		
		try{
			LOGGER.debug("Add a message ["+ key +"] to Monitor in short time watch");
			this.activeWOShortTimeCache.put(key, System.currentTimeMillis());
		} finally{
			this.lock.unlock();
		}
	}
	
	/**
	 * Clears the key from both active caches; an absent key is a no-op, and the branched cache is
	 * left untouched.
	 */
	public void  removeActiveWO(String key){
		
		this.lock.lock();
		
		try{
			
			LOGGER.debug("Remove the  message["+ key +"] from the Monitor.");
			this.activeWOShortTimeCache.invalidate(key);
			this.activeWOCache.invalidate(key);
			
		} finally{
			this.lock.unlock();
		}
		
	}
	
	/**
	 * Counts each key once, even if it sits in both caches.
	 */
	public int getActiveWOCount(){
		return this.getActiveWOSet().size();
	}
	
	
	/**
	 * Short-term keys come first, then formal keys; the linked set drops duplicates and keeps that
	 * order, and the caller gets a new list.
	 */
	public List<String>getActiveWOSet(){
		
		this.lock.lock();
		Set<String> ids = Sets.newLinkedHashSet();
		try{
			ConcurrentMap<String, Long> wos = this.activeWOShortTimeCache.asMap();
			
			if(wos.size() > 0){
				ids.addAll(Lists.newArrayList(wos.keySet()));
			}
			
			wos = this.activeWOCache.asMap();
			
			if(wos.size() > 0){
				ids.addAll(Lists.newArrayList(wos.keySet()));
			}
		}finally{
			this.lock.unlock();
		}
		
		return ids.isEmpty() ? Lists.newArrayList() : Lists.newArrayList(ids) ;
	}
	
	@Override
	public void start() {
		this.cacheCleaner.start();
		this.scheduler = new Scheduler("ActiveWoMonitorEventHandler", 1, 1);
		LOGGER.debug("Active WorkOrder Monitor service started");
	}

	@Override
	public void stop() {
		// Empties both active caches; branched create ids remain until they expire.
		this.activeWOCache.invalidateAll();
		this.activeWOShortTimeCache.invalidateAll();
		this.cacheCleaner.stop();
		this.scheduler.stop();
		LOGGER.debug("Active WorkOrder Monitor service stopped");
	}	
		
	/**
	 * Returns a live map view of the formal cache only; short-term keys are not included.
	 */
	public Map<String, Long>  getActiveWoCache(){
		return this.activeWOCache.asMap();
	}
	
	/**
	 *  Create ids of active and branched processes; numeric branch token ids are left out
	 */
	public List<String>  getActiveWoCreateIdSet(){
		Set<String> ids = Sets.newLinkedHashSet();
		
 		List<String> activeWOSet = this.getActiveWOSet();
		
 		ids.addAll(activeWOSet);
 		
 		ids.addAll(this.branchedProcessCreateIdCache.asMap().keySet());
 		
 		// matches needs the whole string to fit the pattern, so an all-digit key such as "42" is
 		// dropped and "WO42" is kept.
 		List<String> collect = ids.stream().filter( e -> !e.matches("\\d+$")  ).collect(Collectors.toList());
		
		
		return collect;
	}
	
	
	
}
