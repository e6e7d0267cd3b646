/*
 * Management bean that reports queue size, the two delay averages and the total of added events,
 * reading each value from the LogQueueDrainer it wraps.
 */
package com.sysavio.workflow.log.mgmt;

import com.sysavio.workflow.log.LogQueueDrainer;

public class EventQueue implements EventQueueMBean{
	private LogQueueDrainer drainer;
	
	public EventQueue(LogQueueDrainer drainer) {
		super();
		this.drainer = drainer;
	}

	@Override
	public void flushQueue() {
	}
	
	@Override
	public int getQueueSize() {
		return drainer.getQueueSize();
	}
	
	@Override
	public long getAverageDelay() {
		return drainer.getAverageDelay();
	}

	@Override
	public long getAverageQueueDelay() {
		return drainer.getAverageQueueDelay();
	}

	@Override
	public long getTotal() {
		// The total comes from the drainer's added count.
		return drainer.getAdded();
	}

}
