package com.sysavio.workflow.resourcemanager;

import org.apache.log4j.Logger;

/**
 * This class represents a worker code block for processing ResourceGroupQueueItem requests.
 * <p/>
 * A worker instance is used to process a sub-queue for a single specific ResourceGroup.
 * <p/>
 * The worker repeatedly asks the ResourceManager to allocate a resource for its ResourceGroup. On success, it yields
 * control and immediately retries. Otherwise it waits on the ResourceGroup's container until it is notified.
 */
class WorkerThread extends Thread
{
    /**
     * Read and written through synchronized accessors so a stop requested from another thread is
     * seen by the loop.
     */
    private boolean keepWorking;
    private ResourceGroupContainer rgContainer;
    private long groupId = -1;

    private ResourceManager manager;

    synchronized boolean isKeepWorking()
    {
        return keepWorking;
    }

    synchronized void setKeepWorking(boolean keepWorking)
    {
        this.keepWorking = keepWorking;
    }

    private static final Logger logger = Logger.getLogger(WorkerThread.class);

    WorkerThread(ResourceGroupContainer rgContainer, ResourceManager manager)
    {
        this.rgContainer = rgContainer;
        this.keepWorking = true;
        this.groupId = this.rgContainer.getResourceGroup().getId();
        this.manager = manager;
        this.setName("Queue-Processor-" + this.groupId);
    }

    @Override
    public void run()
    {
        logger.debug("Starting Queue Processing Thread for Resource Group # " + this.groupId);

        while (isKeepWorking())
        {
            try
            {
                // After a success the worker retries at once, since more items may be allocatable;
                // yield only gives other threads a turn first.
                // The flag is cleared before the attempt, so a notify sent after it has failed
                // but before the wait begins is not lost.
                synchronized (this.rgContainer)
                {
                    this.rgContainer.queueNotified = false;
                }
                boolean resourceAssigned = this.manager.tryToAllocate(this.groupId);

                if (resourceAssigned)
                {
                    Thread.yield();
                }
                else if (isKeepWorking())
                {
                    // keepWorking is rechecked before waiting. A worker that is already waiting
                    // still has to be notified on rgContainer or interrupted to see a stop.
                    waitForNotification();
                }
            }
            catch (Exception ex)
            {
                // Any exception is logged and the loop goes on, so one failed allocation does not
                // end processing for the group.
                logger.error("Error in the Queue Processing Thread for Resource Group #" + this.groupId + ", ignoring the error and continuing.", ex);
            }
        }

        logger.debug("Queue Processing Thread for Resource Group #" + this.groupId + " has ended.");
    }

    /**
     * Causes the Worker Thread to wait indefinitely on the ResourceGroup's container.
     * <p/>
     * Upon being notified, we stop waiting, and return.
     */
    private void waitForNotification()
    {
        logger.debug("Waiting for notification of a new Resource / Queue Item becoming available for Resource Group #" + this.groupId);

        try
        {
            synchronized (this.rgContainer)
            {
                // A notify sent since the last allocation attempt began skips the wait. Any notify
                // on rgContainer, or a spurious wakeup, just leads to another allocation attempt.
                if (!this.rgContainer.queueNotified)
                {
                    this.rgContainer.wait();
                }
                logger.debug("Received notification to process the Queue for Resource Group #" + this.groupId);
            }
        }
        catch (java.lang.InterruptedException ex)
        {
            // The interrupt is logged and swallowed. The loop continues unless keepWorking has
            // been cleared.
            logger.error("Resource Group Queue Processing Thread for Resource Group #" + this.groupId + " was interrupted while waiting for event notification from the ResourceManager.");
        }
    }
}
