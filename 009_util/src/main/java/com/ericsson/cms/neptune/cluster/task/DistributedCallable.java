package com.ericsson.cms.neptune.cluster.task;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * A task placed by its key: an {@link java.net.InetSocketAddress} key selects the member with
 * that address, any other key the member owning the key.
 *
 * @param <V> the result type
 */
public interface DistributedCallable<V> extends Callable<V>, Serializable {

    Object getKey();
}
