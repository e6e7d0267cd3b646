package com.sysavio.workflow.process.ratelimiter;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.producer.ComponentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The interface of rate limiter. The implementation of this interface will decide if the process can be run by
 * checking some sources such like CPU usage rate, in Queue.
 *
 */
public interface IRateLimiter {

    /**
     * Set the threshold values for current Rate Limiter.
     *
     * @param props threshold property.
     */
    void setThresholds(Map<String, Object> props);

    /**
     * get the currently setting threshold for current Rate Limiter.
     */
    ThresholdSetting getThresholdSetting();

    /**
     * set the context
     *
     * @param context context
     */
    void setContext(Map<Class<?>, Object> context);

    /**
     * Check the work order is reach threshold
     *
     * @return True reaches threshold, otherwise false
     */
    boolean reachThreshold();

    /**
     * check the workorder should or can execution
     *
     * @param message workflow message
     * @return True this work order can execute, otherwise false
     */
    boolean requireExecution(WorkflowMessage message);

    /**
     * The default implmentation is return a empty ByPass Component Set
     *
     * @return
     */
    default List<ComponentType> getByPassComponents() {
        // Returns a fresh empty list, so no component bypasses the limiter unless an
        // implementation overrides this.
        return new ArrayList<>();
    }

    /**
     * the default implementation retun false.
     *
     * @return
     */
    default boolean hasBufferForHighestMessage() {
        // Without an override, a highest-priority message gets no reserved headroom once the
        // threshold is reached.
        return false;
    }

    /**
     * Keys read by ThresholdSetting. The allowed work order count is the concurrency threshold
     * scaled by the ratio threshold, which is a percentage; e.g. 256 at 70 gives 179.
     */
    String ACTIVE_WO_THRESHOLD_KEY = "ratelimiter.WOConcurrency.threshold";
    String ACTIVE_WO_RATIO_THRESHOLD_KEY = "ratelimiter.WOConcurrency.ratio.threshold";
    String CPU_LOAD_THRESHOLD_KEY = "rateLimiter.cpuload.threshold";
    String BYPASS_COMPONENTS_KEY = "ratelimiter.byPass.components";
}
