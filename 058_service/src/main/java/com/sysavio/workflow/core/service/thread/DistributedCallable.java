/*
 * Serializable Callable that also exposes a key object through getKey.
 */
package com.sysavio.workflow.core.service.thread;

import java.io.Serializable;
import java.util.concurrent.Callable;

public interface DistributedCallable<V> extends Callable<V>, Serializable
{
    Object getKey();
}
