/*
 * Management interface listing the event queue statistics and a flush operation.
 */
package com.sysavio.workflow.log.mgmt;

public interface EventQueueMBean {
	int getQueueSize();
	
	long getAverageQueueDelay();
	
	long getAverageDelay();
	
	long getTotal();
	
	void flushQueue();
}
