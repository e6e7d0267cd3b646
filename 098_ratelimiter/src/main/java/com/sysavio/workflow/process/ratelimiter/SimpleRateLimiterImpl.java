/*
 * Decides, one message at a time, whether a work-order message gets an execution token, by
 * comparing the active work-order count and the cached CPU load with limits from ThresholdSetting.
 * setContext must supply the work-order monitor and the OS info service before any check runs.
 * requireExecution holds a lock across the check and the registration of the create id with the
 * monitor, so admissions are counted one by one. Flagged messages and those from bypass components
 * face only the CPU check and are not counted; others past the limit are refused unless highest
 * priority and within the reserved buffer.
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

/**
 * the simple implementation of {@link IRateLimiter}. It will check the fixed rule to decide if a process token can be
 * assigned. The logic of assigning a process token can be defined by using
 * {@link SimpleRateLimiterImpl#requireExecution(WorkflowMessage)}
 *
 *
 */
public class SimpleRateLimiterImpl implements IRateLimiter {
    /**
     * Percentage of the allowed active count reserved beyond the limit for highest-priority
     * messages; with the defaults, 40% of 179 gives 71 extra slots.
     */
    public static final int DEFAULT_BUFFER_FOR_HIGEST_MSG = 40;
    private static final int MINUTES_2 = 120000;
    /**
     * Must hold the IActiveWorkOrderMonitor and IOperatingSystemInfo services keyed by their
     * interface classes; the checks assert on a null context or a missing service.
     */
    private Map<Class<?>, Object> context;
    /**
     * Starts with an empty map, so until setThresholds runs the getters' fallbacks apply: 256 at
     * 100% allows 256 active work orders, and the CPU threshold is 100.
     */
    private ThresholdSetting thresholdSetting = new ThresholdSetting();
    private static final Logger LOGGER = Logger.getLogger(SimpleRateLimiterImpl.class);
    /**
     * Serialises the check-and-add in requireExecution so two callers cannot both take the last
     * free slot.
     */
    private Lock lock = new ReentrantLock();
    private MessageQueuePriorityMapper messagePriorityMapper = new MessageQueuePriorityMapper();
    /**
     * Starts at 0, so the first refusal is logged at info level.
     */
    private volatile long lastLogTime = 0L;
    private int highestMessageBufferPercentage = DEFAULT_BUFFER_FOR_HIGEST_MSG;

    @Override
    public void setThresholds(Map<String, Object> props) {
        thresholdSetting.setThresholds(props);
    }

    @Override
    public ThresholdSetting getThresholdSetting() {
        return thresholdSetting;
    }

    @Override
    public void setContext(Map<Class<?>, Object> context) {
        this.context = context;
    }

    /**
     * check if the current Processor has reach the limiter setting. The limiter settings can be:
     * <ul>
     * <li>1. number of active work order hasn't finished.</li>
     * <li>2. the cpu usage rate</li>
     * </ul>
     *
     * @return true if a limiter has been reached, otherwise return flase
     */
    @Override
    public boolean reachThreshold() {
        Assert.notNull(context, "Context cannot be null for current RateLimiter.");

        IActiveWorkOrderMonitor activeWOMonitor = getActiveWOMonitor();
        Assert.notNull(activeWOMonitor, "Cannot get " + IActiveWorkOrderMonitor.class.getName() + " Service from context!");

        // Short-circuits: the CPU load is read only when the work-order count is under its limit.
        return isReachConcurrency(activeWOMonitor, getAllowActiveWOCount()) || isReachCpuLoad();
    }

    private int getAllowActiveWOCount() {
        return thresholdSetting.getAllowActiveWorkOrderCount();
    }

    private IActiveWorkOrderMonitor getActiveWOMonitor() {
        return (IActiveWorkOrderMonitor) context.get(IActiveWorkOrderMonitor.class);
    }

    /**
     * decide if the current system reaches the limit of the CPU usage value check if current cpu run time of the system
     * could process new work order
     *
     * @return true if reach, otherwise false
     */
    private boolean isReachCpuLoad() {
        IOperatingSystemInfo operatingSystemInfo = (IOperatingSystemInfo) context.get(IOperatingSystemInfo.class);
        Assert.notNull(operatingSystemInfo, "Cannot get " + IOperatingSystemInfo.class.getName() + " Service from context!");
        int cpuLoadThreshold = thresholdSetting.getCpuLoadThreshold();
        return isReachCpuLoad(operatingSystemInfo, cpuLoadThreshold);
    }

    boolean isReachCpuLoad(IOperatingSystemInfo operatingSystemInfo, int cpuLoadThreshold) {
        // Thresholds outside 10–100 switch the CPU check off instead of refusing work.
        if (!ThresholdSetting.isValidCPUThreasHold(cpuLoadThreshold)) {
            LOGGER.warn("Invalid CPU usage threshold[" + cpuLoadThreshold + "%]  set,skip the check.");
            return false;
        }
        LOGGER.debug("Current system CPU usage: " + operatingSystemInfo.getSystemCpuLoad() + "%; CPU usage threshold: " + cpuLoadThreshold + "%.");
        // Strictly greater: with a threshold of 95, a load of 95 passes and 96 is refused.
        if (operatingSystemInfo.getSystemCpuLoad() > cpuLoadThreshold) {
            LOGGER.info("Reach Limiter: System has exceeded cpu usage threshold. Threshold value: " + cpuLoadThreshold + "%; current CPU load: " + operatingSystemInfo.getSystemCpuLoad() + "%.");
            return true;
        }
        return false;
    }

    boolean isReachConcurrency(IActiveWorkOrderMonitor activeWOMonitor, int allowActiveWOCount) {
        LOGGER.debug("Current active Work order count: " + activeWOMonitor.getActiveWOCount() + "; allowed active WO count: " + allowActiveWOCount);
        // With 179 allowed, the request arriving while 179 are active is refused.
        boolean reached = activeWOMonitor.getActiveWOCount() >= allowActiveWOCount;
        if (reached && LOGGER.isDebugEnabled()) {
            LOGGER.debug("Reach Limiter:Number of active work orders has reached the limiter. Maximum to allow: " + allowActiveWOCount + ", Current : " + activeWOMonitor.getActiveWOCount());
            List<String> activeWOSet = activeWOMonitor.getActiveWOSet();
            LOGGER.debug(activeWOSet.size() + " Active Work Order in Monitor:\n" + StringUtils.join(activeWOSet, ","));
        }
        return reached;
    }


    /**
     * Decide if a process can execution or not
     *
     * @return true if can execute
     */
    @Override
    public boolean requireExecution(WorkflowMessage message) {
        // Spring's Assert.isTrue throws IllegalArgumentException for a blank create id, before the
        // lock is taken.
        Assert.isTrue(StringUtils.isNotBlank(message.getCreateId()), "create id cannot be null");
        String messageInfo = "Message[" + message.getCreateId() + ", " + message.getSourceComponent() + "]";
        /**
         * multiple messages may be returned to execute, we need to check the threshold for each message assignment
         **/
        lock.lock();
        try {
            // Bypass messages face only the CPU check and are never added to the monitor, so they
            // use up no concurrency slots.
            if (isByPassComponent(message)) {
                if (isReachCpuLoad()) {
                    LOGGER.debug(messageInfo + "  is bypass ratelimter type, but CPU usage reach threshold, can not get execution token.");
                    return false;
                }
                LOGGER.debug(messageInfo + "  is bypass ratelimter type, not count in Rate Limiter");
            } else {
                if (reachThreshold()) {
                    // The buffer is consulted even when the limit was reached through CPU load, so
                    // a highest-priority message runs despite a high CPU reading while the count
                    // is below allowed plus buffer.
                    if (isInBufferForHighestMessage(message)) {
                        LOGGER.info("Reached Rate Limiter Limitation , use the reserved buffer for the highest priority " + messageInfo + " to execute.");
                    } else {
                        logFailedToAssignDebugMessage(message);
                        return false;
                    }
                }
                // Only messages that passed the checks are counted, and registering inside the
                // lock makes the next caller's count include this one.
                getActiveWOMonitor().addActiveWO(message.getCreateId());
            }
        } finally {
            lock.unlock();
        }
        return true;
    }

    boolean isInBufferForHighestMessage(WorkflowMessage message) {
        return messagePriorityMapper.isHighestPriority(message) && hasBufferForHighestMessage();
    }

    private void logFailedToAssignDebugMessage(WorkflowMessage message) {
        String msg = "Reach Limiter:Number of active work orders has reached the limiter. Maximum to allow: " + thresholdSetting.getAllowActiveWorkOrderCount() + ", current : " + getActiveWOCount();
        if (messagePriorityMapper.isHighestPriority(message)) {
            String noBufferMsg = "PERF:No buffer remained(AssignedActiveWOCount:" + getActiveWOCount() + ",AllowActiveWOCount:" + getAllowActiveWOCount() + ", bufferForHighestMessage:" + getReserveBufferCounterForHighestMessage() + "), failed to assign the execution token for the higest priority message ->" + message;
            LOGGER.debug(noBufferMsg);
        }
        // to avoid to flood the log , we will show the Log Info every 2 minutes.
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
        // Truncated: 179 allowed at 40% is 71.6, giving 71.
        return NumberUtils.getPercentage(getAllowActiveWOCount(), highestMessageBufferPercentage);
    }

    private boolean isByPassComponent(WorkflowMessage message) {
        // The message's own flag wins; otherwise its source component must be in the configured
        // list, and a null source is never bypassed.
        if (message.isByPassRateLimter()) {
            return true;
        }
        ComponentType type = message.getSourceComponent();
        return type != null && getByPassComponents().contains(type);
    }

    public void setHighestMessageBufferPercentage(int highestMessageBufferPercentage) {
        this.highestMessageBufferPercentage = highestMessageBufferPercentage;
    }

    @Override
    public List<ComponentType> getByPassComponents() {
        return thresholdSetting.getByPassComponents();
    }

    @Override
    public boolean hasBufferForHighestMessage() {
        // Room remains while active < allowed + buffer; with the defaults, 179 + 71 = 250, so
        // highest-priority messages are admitted up to 249 active and refused at 250.
        return getAllowActiveWOCount() + getReserveBufferCounterForHighestMessage() - getActiveWOCount() > 0;
    }
}
