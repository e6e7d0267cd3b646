/*
 * Decides whether a workflow message may start executing by comparing the active work order count
 * and the system CPU load with limits from ThresholdSetting. The monitor and the OS info service
 * are looked up in a context map keyed by interface class, so setContext must be called with both
 * entries before requireExecution or reachThreshold, or the Spring asserts throw. requireExecution
 * is the entry point. Under a lock, bypass messages pass without being counted. When a threshold
 * is reached, only highest priority messages that still fit in the reserved buffer pass. Every
 * other admitted message is registered in the monitor by its create id.
 */
package com.sysavio.workflow.process.ratelimiter;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.producer.ComponentType;
import com.sysavio.workflow.message.producer.MessageQueuePriorityMapper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.util.Assert;

public class SimpleRateLimiterImpl implements IRateLimiter {
    /**
     * Default value for highestMessageBufferPercentage, read as a percentage.
     */
    public static final int DEFAULT_BUFFER_FOR_HIGEST_MSG = 40;
    // minimum interval between info-level "limit reached" logs
    private static final int MINUTES_2 = 2 * 60 * 1000;
    /**
     * Service registry keyed by interface class; reachThreshold needs both the
     * IActiveWorkOrderMonitor and the IOperatingSystemInfo entries.
     */
    private Map<Class<?>, Object> context;
    private ThresholdSetting thresholdSetting = new ThresholdSetting();
    private static final Logger LOGGER = Logger.getLogger(SimpleRateLimiterImpl.class);
    /**
     * Held across the threshold check and addActiveWO in requireExecution, so two concurrent
     * callers cannot both see a count below the limit and both be admitted past it.
     */
    private Lock lock = new ReentrantLock();
    private MessageQueuePriorityMapper messagePriorityMapper = new MessageQueuePriorityMapper();
    /**
     * Written only from logFailedToAssignDebugMessage, which runs under the lock; volatile keeps
     * the latest time visible to every thread.
     */
    private volatile long lastLogTime = 0;
    // extra capacity, as a percentage of the allowed count, reserved for highest priority messages
    private int highestMessageBufferPercentage = DEFAULT_BUFFER_FOR_HIGEST_MSG;
    
    /* (non-Javadoc)
     * @see com.sysavio.workflow.process.ratelimiter.IRateLimiter#setThresholds(java.util.Map)
     */
    @Override
    public void setThresholds(Map<String, Object> props) {
        thresholdSetting.setThresholds(props);
    }
    
    /* (non-Javadoc)
     * @see com.sysavio.workflow.process.ratelimiter.IRateLimiter#getThresholdSetting()
     */
    @Override
    public ThresholdSetting getThresholdSetting() {
        return thresholdSetting;
    }
    
    /* (non-Javadoc)
     * @see com.sysavio.workflow.process.ratelimiter.IRateLimiter#setContext(java.util.Map)
     */
    @Override
    public void setContext(Map<Class<?>, Object> context) {
        this.context = context;
    }
    
    /* (non-Javadoc)
     * @see com.sysavio.workflow.process.ratelimiter.IRateLimiter#reachThreshold()
     */
    @Override
    public boolean reachThreshold() {
        // Spring Assert.notNull throws IllegalArgumentException, so a missing context or service
        // fails loudly instead of admitting or rejecting silently.
        Assert.notNull(context, "Context cannot be null for current RateLimiter.");
        IActiveWorkOrderMonitor activeWOMonitor = getActiveWOMonitor();
        Assert.notNull(activeWOMonitor, "Cannot get " + IActiveWorkOrderMonitor.class.getName() + " Service from context!");
        IOperatingSystemInfo operatingSystemInfo = (IOperatingSystemInfo)context.get(IOperatingSystemInfo.class);
        Assert.notNull(operatingSystemInfo, "Cannot get " + IOperatingSystemInfo.class.getName() + " Service from context!");
        int cpuLoadThreshold = thresholdSetting.getCpuLoadThreshold();
        // Because of short-circuit evaluation, the CPU load is only checked when the concurrency
        // limit has not been reached.
        return isReachConcurrency(activeWOMonitor, getAllowActiveWOCount()) 
                || isReachCpuLoad(operatingSystemInfo, cpuLoadThreshold);
    }
    
    private int getAllowActiveWOCount(){
        return thresholdSetting.getAllowActiveWorkOrderCount();
    }

    private IActiveWorkOrderMonitor getActiveWOMonitor() {
        return (IActiveWorkOrderMonitor)context.get(IActiveWorkOrderMonitor.class);
    }

    boolean isReachCpuLoad(IOperatingSystemInfo operatingSystemInfo, int cpuLoadThreshold) {
        // An invalid threshold disables the CPU check entirely rather than blocking every message.
        if (!ThresholdSetting.isValidCPUThreasHold(cpuLoadThreshold)) {
            LOGGER.warn("Invalid CPU usage threshold[" + cpuLoadThreshold +"%]  set,skip the check.");
            return false;
        }

        LOGGER.debug("Current system CPU usage: " + operatingSystemInfo.getSystemCpuLoad() + "%; CPU usage threshold: "
        + cpuLoadThreshold + "%.");
        
        // The comparison is strict, so a load equal to the threshold does not trigger the limiter.
        // The load is read separately for logging and comparing, so the logged value can differ
        // from the one compared.
        if (operatingSystemInfo.getSystemCpuLoad() > cpuLoadThreshold) {
            LOGGER.info("Reach Limiter: System has exceeded cpu usage threshold. Threshold value: "
                    + cpuLoadThreshold + "%; current CPU load: " + operatingSystemInfo.getSystemCpuLoad() + "%.");
            return true;
        } 
            
        return false;
    }

    boolean isReachConcurrency(IActiveWorkOrderMonitor activeWOMonitor, int allowActiveWOCount) {
        LOGGER.debug("Current active Work order count: " + activeWOMonitor.getActiveWOCount() + "; allowed active WO count: " + allowActiveWOCount);
        // Uses >=. With an allowed count of 10 and 9 active, one more is admitted, giving 10,
        // after which reached is true.
        boolean reached =  activeWOMonitor.getActiveWOCount() >= allowActiveWOCount;
        if (reached && LOGGER.isDebugEnabled()) {
            LOGGER.debug("Reach Limiter:Number of active work orders has reached the limiter. Maximum to allow: " + allowActiveWOCount
                            + ", Current : " + activeWOMonitor.getActiveWOCount());
            // The full active set is fetched and joined only when debug logging is on, to avoid
            // the cost otherwise.
            List<String> activeWOSet = activeWOMonitor.getActiveWOSet();
            LOGGER.debug(activeWOSet.size() + " Active Work Order in Monitor:\n" + StringUtils.join(activeWOSet, ","));
        }
        return reached;
    }

    /* (non-Javadoc)
     * @see com.sysavio.workflow.process.ratelimiter.IRateLimiter#requireExecution(com.sysavio.workflow.message.WorkflowMessage)
     */
    @Override
    public boolean requireExecution(WorkflowMessage message) {
        // The create id is required because it is the key registered in the monitor.
        Assert.isTrue(StringUtils.isNotBlank(message.getCreateId()), "create id cannot be null");
        String messageInfo = "Message[" + message.getCreateId() + ", " + message.getSourceComponent() + "]";
        
        lock.lock();
        try {
            // Bypass is checked before any threshold, and bypass messages return before
            // addActiveWO, so they never count toward the limit.
            if (isByPassComponent(message)) {
                LOGGER.debug(messageInfo + "  is bypass ratelimter type, not count in Rate Limiter");
                return true;
            }
            if (reachThreshold()) {
                // Rejected unless the message is highest priority and buffer capacity remains
                // above the allowed count.
                if (!isInBufferForHighestMessage(message)) {
                    logFailedToAssignDebugMessage(message);
                    return false;
                }
                
                LOGGER.info("Reached Rate Limiter Limitation , use the reserved buffer for the highest priority " + messageInfo  +
                        " to execute.");
            }

           // Only admitted, non-bypass messages reach this point, and each one raises the active
           // count used by later checks.
           getActiveWOMonitor().addActiveWO(message.getCreateId());
            
        } finally {
            lock.unlock();
        }
        return true;
    }

    boolean isInBufferForHighestMessage(WorkflowMessage message) {
        return messagePriorityMapper.isHighestPriority(message) && hasBufferForHighestMessage();
    }

    private void logFailedToAssignDebugMessage(WorkflowMessage message) {
        String msg = "Reach Limiter:Number of active work orders has reached the limiter. Maximum to allow: "
                + thresholdSetting.getAllowActiveWorkOrderCount() + ", current : " + getActiveWOCount();
        // The no-buffer detail is logged only for highest priority messages, since only they could
        // have used the buffer.
        if (messagePriorityMapper.isHighestPriority(message)) {
            String noBufferMsg = "PERF:No buffer remained(AssignedActiveWOCount:" + getActiveWOCount()
                    + ",AllowActiveWOCount:" +getAllowActiveWOCount()
                    + ", bufferForHighestMessage:" + getReserveBufferCounterForHighestMessage()
                    + "), failed to assign the execution token for the higest priority message ->" + message;
            LOGGER.debug(noBufferMsg); 
        }
        // Limits info-level logging to at most once per two minutes; rejections in between are
        // logged at debug.
        if (System.currentTimeMillis() - lastLogTime > MINUTES_2) {
            LOGGER.info(msg);
            lastLogTime = System.currentTimeMillis();
        } else {
            LOGGER.debug(msg);
        }
    }
    

	private int getActiveWOCount() {
        return getActiveWOMonitor().getActiveWOCount();
    }

    private int getReserveBufferCounterForHighestMessage() {
        // The buffer size comes from the allowed count and the configured percentage via
        // NumberUtils.getPercentage.
        return NumberUtils.getPercentage(getAllowActiveWOCount(), highestMessageBufferPercentage);
    }
    
    private boolean isByPassComponent(WorkflowMessage message) {
        if(message.isByPassRateLimter()){
            return true;
        }
        ComponentType type = message.getSourceComponent();
        // A null source component is never treated as bypass unless the message's own bypass flag
        // is set.
        return type != null && getByPassComponents().contains(type);
    }
    
    /**
     * Applies to the next check; the value is not validated here.
     */
    public void setHighestMessageBufferPercentage(int highestMessageBufferPercentage) {
        this.highestMessageBufferPercentage = highestMessageBufferPercentage;
    }
    
    /* (non-Javadoc)
     * @see com.sysavio.workflow.process.ratelimiter.IRateLimiter#getByPassComponents()
     */
    @Override
    public List<ComponentType> getByPassComponents() {
        return thresholdSetting.getByPassComponents();
    }
    
    /* (non-Javadoc)
     * @see com.sysavio.workflow.process.ratelimiter.IRateLimiter#hasBufferForHighestMessage()
     */
    @Override
    public boolean hasBufferForHighestMessage() {
        // For example, with an allowed count of 10 and a buffer of 4, the expression is positive
        // while the active count is 13 or less, so highest priority messages can raise the total
        // to 14.
        return getAllowActiveWOCount() + getReserveBufferCounterForHighestMessage() - getActiveWOCount() > 0;
    }
}
