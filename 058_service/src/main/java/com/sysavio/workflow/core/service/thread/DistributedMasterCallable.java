/*
 * Serializable Callable marker type that adds no members of its own.
 */
package com.sysavio.workflow.core.service.thread;

import java.io.Serializable;
import java.util.concurrent.Callable;

public interface DistributedMasterCallable<V> extends Callable<V>, Serializable
{
}
