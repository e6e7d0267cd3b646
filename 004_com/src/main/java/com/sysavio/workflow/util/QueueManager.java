/*
 * Thread-safe first-in, first-out hand-off: push appends and wakes all waiting threads, while pop
 * blocks until an element exists and removes the oldest, each under the list's own lock.
 */
package com.sysavio.workflow.util;

import java.util.LinkedList;

import org.apache.log4j.Logger;

public class QueueManager<O>
{
    private static final Logger logger = Logger.getLogger(QueueManager.class);
    
    /**
     * Guarded by its own monitor in push(), pop() and size().
     */
    private final LinkedList<O> queue = new LinkedList<O>();
    
    public void push(O event)
    {
        synchronized (queue)
        {
            queue.add(event);

            logger.debug("After pushing queue size: " + queue.size());
            queue.notifyAll();
        }
    }

    public O pop() throws InterruptedException
    {
        synchronized (queue)
        {
            logger.debug("Is queue empty: " + queue.isEmpty());
            
            // block until an element is available
            while (queue.isEmpty())
            {
                // Re-checked in a loop because notifyAll wakes every waiter and another popper may
                // take the element first.
                queue.wait();
            }

            return queue.removeFirst();
        }
    }
    
    public int size()
    {
        synchronized (queue)
        {
            return queue.size();
        }
    }
}
