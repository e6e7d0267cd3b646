/*
 * Keeps weakly held colleagues and delivers each workflow event to them in comparator order,
 * either on the caller's thread or on one background daemon thread. Registration, removal and
 * delivery all lock the reference collection. Delivery copies the live references under that lock,
 * drops cleared ones, then notifies outside it, so colleague code never runs while the lock is
 * held.
 */
package com.sysavio.workflow.core.event;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public abstract class AbstractMediator implements IMediator {

	/**
	 * Weak references let a colleague be garbage collected without unregistering; unregister and
	 * send prune the cleared entries.
	 */
	private Collection<WeakReference<IColleague>> references = new PriorityQueue<WeakReference<IColleague>>(10,new ColleagueComparator());
	
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			// A daemon thread, so the mediator does not keep the JVM alive.
			Thread t = Executors.defaultThreadFactory().newThread(r);
			t.setDaemon(true);
			return t;
		}
	});

	private static final Logger logger = Logger.getLogger(AbstractMediator.class);
	
	protected AbstractMediator() {
	}
	
	public void register(IColleague colleague) {
		synchronized (references) {
			references.add(new WeakReference<IColleague>(colleague));
			logger.debug("Added " + colleague.getColleagueName() + " ["+references.size()+"]");
			for(WeakReference<IColleague> reference : references){
				final IColleague c = reference.get();
				if(c!=null)
				logger.debug("Colleague " + c.getColleagueName() + ", priority " + c.getColleaguePriority());
			}
		}
	}

	public void unregister(IColleague colleague) {
		synchronized (references) {
			Iterator<WeakReference<IColleague>> i = references.iterator();
			while (i.hasNext()) {
				WeakReference<IColleague> reference = i.next();
				final IColleague c = reference.get();
				// Removes the matching colleague and, in the same pass, any entries whose referent
				// is already gone.
				if (c == null || c == colleague) {
					i.remove();
					logger.debug("Removed colleague " + colleague.getColleagueName());
				}
			}
		}
	}

	public void sendAsync(final WorkflowEvent event) {
		send(event, true);
	}
	
	public void send(WorkflowEvent event) {
		send(event, false);
	}
	
	private void send(final WorkflowEvent event, boolean isAsync) {
		
		// don't hold the references lock while notifying
		List<WeakReference<IColleague>> copy = null;
		Iterator<WeakReference<IColleague>> i = null;
		synchronized (references) {
			copy = new ArrayList<WeakReference<IColleague>>();
			
			i = references.iterator();
			while (i.hasNext()) {
				WeakReference<IColleague> reference = i.next();
				final IColleague colleague = reference.get();
				if (colleague != null) {
					copy.add(reference);
				} else {
					// Removal goes through the iterator, the only permitted way to remove elements
					// while iterating.
					i.remove();
					logger.debug("Removed colleague");
				}
			}
			// A PriorityQueue iterator does not return elements in priority order, so the snapshot
			// is sorted with the same comparator before delivery.
			Collections.sort(copy, new ColleagueComparator());
		}
		
		i = copy.iterator();
		while (i.hasNext()) {
			WeakReference<IColleague> reference = i.next();
			// The referent is read again because it can be cleared between taking the snapshot and
			// this point.
			final IColleague colleague = reference.get();
			if (colleague != null) {
				if (isAsync) {
					// All async deliveries share one thread, and zero-delay tasks run in
					// submission order, so colleagues still receive events one at a time in sorted
					// order, possibly after this method has returned.
					executor.schedule(new Runnable() {
						public void run() {
							colleague.receive(event);
						}
					}, 0, TimeUnit.MILLISECONDS);
				} else {
					// An exception thrown from receive propagates here, and the remaining
					// colleagues are not notified.
					colleague.receive(event);
				}
			}
		}
	}

}
