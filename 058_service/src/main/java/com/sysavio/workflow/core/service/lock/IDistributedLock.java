package com.sysavio.workflow.core.service.lock;

import com.sysavio.workflow.core.service.Service;

import java.util.concurrent.locks.Lock;

/**
 * To get a lock with a certain name to use across the Neptune cluster. The lock is mainly designed for simple distributed locking for limited resources.
 */
public interface IDistributedLock extends Service {
    /**
     * Returns the lock with the given name
     *
     * @param lockName
     *            the name of the lock
     * @return the lock
     */
    Lock getLock(String lockName);
}
