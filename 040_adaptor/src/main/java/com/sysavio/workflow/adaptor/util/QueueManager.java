/*
 * A first-in, first-out queue shared between threads: push appends and wakes waiting threads, and
 * pop blocks until an element exists, then removes the oldest, all under the list's own monitor.
 */
package com.sysavio.workflow.adaptor.util;

import java.util.LinkedList;

import org.apache.log4j.Logger;

public class QueueManager<O> {

	private static final Logger LOGGER = Logger.getLogger(QueueManager.class);
	
	private final LinkedList<O> queue = new LinkedList<O>();
	
	public void push(O objectToPush)
	{
		synchronized (queue) {
			queue.add(objectToPush);
			LOGGER.debug("After pushing queue size: " + queue.size());
			// Every waiter wakes, but each rechecks emptiness in pop's loop, so only one takes
			// this element.
			queue.notifyAll();
		}
	}
	
	public O pop() throws InterruptedException
	{
		synchronized (queue) {
			LOGGER.debug("Is queue empty: " + queue.isEmpty());
			// Block until another thread pushes an element
			while (queue.isEmpty())
			{
				queue.wait();
			}

			return queue.removeFirst();
		}
	}
	
	public int size()
	{
		synchronized (queue) {
			return queue.size();
		}
	}
	
	

}
