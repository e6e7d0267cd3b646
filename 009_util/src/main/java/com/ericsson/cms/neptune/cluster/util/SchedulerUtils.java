package com.ericsson.cms.neptune.cluster.util;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.ericsson.cms.neptune.cluster.task.DistributedCallable;
import com.ericsson.cms.neptune.cluster.task.DistributedLocalCallable;
import com.ericsson.cms.neptune.cluster.task.DistributedMasterCallable;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.Member;

import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang.Validate;

/**
 * A set of useful methods for scheduling the callable instances in the Neptune cluster.
 *
 */
public final class SchedulerUtils {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private SchedulerUtils() {
    }

    /**
     * <p>
     *      Submit a distributed task to a target member on the cluster. The task is first 
     *      checked for any of the known marker interfaces that help task placement
     *      (e.g. we want the task always on master or always on current node); if none
     *      of these marker is present and the task is a {@link DistributedCallable}, its key
     *      is used: an {@link InetSocketAddress} key selects the member with that address,
     *      any other key sends the task to the key owner. A {@link DistributedCallable}
     *      without a key is rejected. Tasks that are not {@link DistributedCallable} are
     *      sent to any non-specific cluster member.
     *      <br><br>
     *      The supported marker interfaces are
     *      <ul>
     *          <li>{@link DistributedMasterCallable}</li>
     *          <li>{@link DistributedLocalCallable}</li>
     *      </ul>
     *      <br><br>
     *      NOTES: the method doesn't support assigning the task to a predetermined member using its
     *      UUID, but it can assigned to a specific processing node if the {@link IClusterService}
     *      is queried first of a valid member based on other criteria.
     * </p>
     * @param <T>      the result type of the task
     * @param task     The task to be submitted; the method is trying to identify any of the known
     *                  marker interfaces or simple key based assignment in order to place the task
     * @param executor The distributed executor
     * @param clusterService The cluster service used to look up the target member
     * @return a future for this task
     * @throws IllegalArgumentException if any of the input parameters is null
     * @throws RejectedExecutionException if the target node cannot be identified for task submission
     */
    public static <T> Future<T> submitTask(final Callable<T> task, final IExecutorService executor, final IClusterService clusterService) {
        // Each null argument fails here with IllegalArgumentException, before any cluster lookup.
        Validate.notNull(task);
        Validate.notNull(executor);
        Validate.notNull(clusterService);
        
        //we test for different marker interfaces
        Member m = null;
        if (task instanceof DistributedMasterCallable) {
            m = clusterService.getMaster();
        }
        // Checked after the master marker, so a task that implements both markers goes to the
        // local member.
        if (task instanceof DistributedLocalCallable) {
            m = clusterService.getLocalMember();
        }
        // Key placement runs only when no marker chose a member. If a marker lookup returns null,
        // a DistributedCallable still falls back to its key, and any other task goes to any
        // member.
        if ((null == m) && (task instanceof DistributedCallable)) {
            final DistributedCallable dc = DistributedCallable.class.cast(task);
            final Object key = dc.getKey();
            if (null != key) {
                if (key instanceof InetSocketAddress) {
                    InetSocketAddress isa = InetSocketAddress.class.cast(key);
                    m = clusterService.getMemberByAddress(isa);
                    // An address with no matching member is rejected rather than sent to some
                    // other member.
                    if (m == null) {
                        throw new RejectedExecutionException("Address unavailable: " + isa);
                    }
                } else {
                    // Returns at once, so the member-based submission below never sees a
                    // non-address key.
                    return executor.submitToKeyOwner(task, key);
                }
            } else {
                // A DistributedCallable with no marker and no key is always rejected and never
                // submitted to any member.
                throw new RejectedExecutionException("Cannot perform the DistributedCallable without a key on this schedule method");
            }
        } 
        
        // without a selected member, submit to any cluster member
        return (m != null) ? executor.submitToMember(task, m) : executor.submit(task);
    }
}
