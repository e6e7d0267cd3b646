package com.sysavio.workflow.core.service.util;

import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.Member;
import com.sysavio.workflow.core.service.cluster.IClusterService;
import com.sysavio.workflow.core.service.thread.DistributedCallable;
import com.sysavio.workflow.core.service.thread.DistributedLocalCallable;
import com.sysavio.workflow.core.service.thread.DistributedMasterCallable;

import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang.Validate;

/**
 * Collection of utils for scheduler services
 */
public final class SchedulerUtils {
	private SchedulerUtils(){}
	
	/**
	 * This method identifies the type of callable and submits this task is one of the following ways appropriate: <br/>
	 * <br/>{@link DistributedCallable} - Submits to the proper cluster member using {@link DistributedCallable#getKey()} <br/>
	 * {@link DistributedMasterCallable} - submit to the master member. <br/>
	 * {@link DistributedLocalCallable} - submit to the local member. <br/>
	 * any other kind - submit to any member. <br/>
	 * @param callable the callable to submit
	 * @param executorService the executor to submit to
	 * @param clusterService the cluster service used to find the target member
	 * @return the future
	 */
	public static <T> Future<T> submitTask(Callable<T> callable, IExecutorService executorService, IClusterService clusterService){
		// All three arguments are required, and a null one throws IllegalArgumentException.
		// Routing checks DistributedCallable first, then master, then local, so a callable
		// implementing more than one type is routed by the first match.
		Validate.notNull(callable);
		Validate.notNull(executorService);
		Validate.notNull(clusterService);
		//if this is a distributed callable then work out who to send to
		if(callable instanceof DistributedCallable){
			//get the key
			Object key = DistributedCallable.class.cast(callable).getKey();
			//key must be non null
			if(key == null)
				throw new RejectedExecutionException("Cannot perform the DistributedCallable without a key on this schedule method");
			//if the key is an inet address then send to that guy
			if(key instanceof InetSocketAddress){
				// An address key picks the member directly instead of using partition ownership.
				// If no current member has that address, the task is rejected rather than sent
				// elsewhere. Any other key goes to the owner of that key's partition.
				InetSocketAddress address = InetSocketAddress.class.cast(key);
				//get member for the address
				Member target = clusterService.getMemberByAddress(address);
				//if null then reject
				if(target == null)
					throw new RejectedExecutionException("Address unavailable: " + address);
				// Runs only on the member found for the address. If that member leaves, nothing
				// here reroutes the task.
				return executorService.submitToMember(callable, target);
			}
			//other wise send to key owner
			return executorService.submitToKeyOwner(callable, key);
		}else if(callable instanceof DistributedMasterCallable){
			//master only
			return executorService.submitToMember(callable, clusterService.getMaster());
		}else if(callable instanceof DistributedLocalCallable)
			//local only
			return executorService.submitToMember(callable, clusterService.getLocalMember());
		//default operation
		return executorService.submit(callable);
	}
}
