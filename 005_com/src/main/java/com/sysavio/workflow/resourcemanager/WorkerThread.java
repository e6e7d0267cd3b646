package com.sysavio.workflow.resourcemanager;

import org.apache.log4j.Logger;

/**
 * A WorkerThread is the thread that processes the Queue for a particular Resource Group.
 * 
 */
class WorkerThread extends Thread {

	private ResourceGroupContainer rgContainer;

	/**
	 * Read and written through synchronized accessors because another thread clears this flag to
	 * stop the loop.
	 */
	private boolean keepWorking;
	synchronized boolean isKeepWorking() {
		return keepWorking;
	}
	synchronized void setKeepWorking(boolean keepWorking) {
		this.keepWorking = keepWorking;
	}

	private long groupId = -1;

	private ResourceManager manager;

	private static final Logger logger = Logger.getLogger(WorkerThread.class);

	/**
	 * Construct an instance of the WorkerThread that processes Queues for the given
	 * Resource Group.
	 *  
	 * @param rgContainer - the {@link ResourceGroupContainer} for the Resource Group to process Queues for and 
	 * 	that contains the all the info we care about for this Resource Group. 
	 */
	WorkerThread(ResourceGroupContainer rgContainer, ResourceManager manager) {
		this.rgContainer = rgContainer;
		this.keepWorking = true;
		groupId = this.rgContainer.getResourceGroup().getId();
		this.manager = manager;
		
		this.setName("Queue-Processor-"+groupId);
	}

	public void run () {

		logger.debug("Starting Queue Processing Thread for Resource Group # "+groupId);

		// Clearing keepWorking does not wake a thread blocked in waitForNotification. It also
		// needs a notify on rgContainer or an interrupt before the loop can see the flag.
		while (isKeepWorking()) {
			try {
				// The flag is cleared before the attempt, so a notify sent after it has failed
				// but before the wait begins is not lost.
				synchronized(rgContainer) {
					rgContainer.queueNotified = false;
				}
				boolean triedToAllocate = manager.tryToAllocate(groupId);
				
				if (triedToAllocate) {
					// After a successful allocation the loop runs again at once, without waiting,
					// in case more work can be allocated.
					Thread.yield(); // we were successful in allocating a Resource and a Request so we can continue right away for another possible allocation.
				} else {
					// The flag is checked again so a stop requested during tryToAllocate does not
					// leave the thread waiting.
					if (isKeepWorking()) {
						waitForNotification();
					}
				}
				
			} catch (Exception e) {
				logger.error("Error in the Queue Processing Thread " +
						"for Resource Group #"+groupId+", ignoring the error and continuing.", e);
			}
		}
		logger.debug("Queue Processing Thread for Resource Group #"+ groupId+" has ended.");
	}

	/**
	 * If we are not allocating requests, we should wait until we are notified that there is something 
	 * to allocate (a request that was made, or a resource that became available).
	 */
	private void waitForNotification() {
		logger.debug("Waiting for notification of a new Resource / Queue Item " +
				"becoming available for Resource Group #"+groupId);

		try {
			// Notifiers must call notify on this same rgContainer object while holding its
			// monitor. A notify sent since the last allocation attempt began skips the wait.
			synchronized(rgContainer) {
				if (!rgContainer.queueNotified) {
					rgContainer.wait();
				}
				logger.debug("Received notification to process the Queue for Resource Group #"+groupId);
			}

		} catch (InterruptedException e) {
			logger.error("Resource Group Queue Processing Thread for Resource Group #"+groupId+" was " +
					"interrupted while waiting for event notification from the ResourceManager.");
		}
	}
}
