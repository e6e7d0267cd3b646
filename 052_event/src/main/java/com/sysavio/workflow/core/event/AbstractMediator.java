/*
 * Keeps a set of colleagues and delivers each workflow event to them, either on the caller's
 * thread or on one shared background thread. Colleagues are held through weak references in a
 * queue ordered by ColleagueComparator. Register, unregister and the copy step in send all lock
 * that queue. Delivery then works on a sorted copy, outside the lock. Any exception a colleague
 * throws is caught and logged, so delivery to the others goes on.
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

/**
 * The Mediator is the receiver that is responsible for all the dispatching of the events to the interested parties.
 * 
 */
public abstract class AbstractMediator implements IMediator
{
	/**
	 * With weak references, a colleague that is no longer used elsewhere can be garbage collected
	 * while still registered; cleared entries are removed later by unregister and send.
	 */
	protected Collection<WeakReference<IColleague>>	references;
	/**
	 * A single thread serves every asynchronous delivery, so one slow colleague holds up all async
	 * deliveries queued after it.
	 */
	private final ScheduledExecutorService			executor	= createExecutor("event-bus");

	private static final Logger						LOGGER		= Logger.getLogger(AbstractMediator.class);
	
	protected AbstractMediator()
	{
		// The PriorityQueue's iterator does not return elements in comparator order, which is why
		// send sorts its own copy before dispatching.
		references = new PriorityQueue<WeakReference<IColleague>>(10, new ColleagueComparator());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sysavio.workflow.core.event.IMediator#register(com.sysavio.workflow.core.event. IColleague)
	 */
	@Override
	public void register(IColleague colleague)
	{
		synchronized (references)
		{
			// Nothing checks for duplicates, so registering the same colleague twice makes it
			// receive each event twice.
			this.references.add(new WeakReference<IColleague>(colleague));

			LOGGER.debug("Added " + colleague.getColleagueName() + " [" + references.size() + "]");
			for (WeakReference<IColleague> reference : references)
			{
				IColleague c = reference.get();
				if (c != null)
				{
					LOGGER.debug("Colleague " + c.getColleagueName() + ", priority " + c.getColleaguePriority());
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sysavio.workflow.core.event.IMediator#unregister(com.sysavio.workflow.core.event. IColleague)
	 */
	@Override
	public void unregister(IColleague colleague)
	{
		synchronized (references)
		{
			Iterator<WeakReference<IColleague>> i = references.iterator();
			while (i.hasNext())
			{
				WeakReference<IColleague> reference = i.next();
				IColleague c = reference.get();
				// Matching is by identity, so every entry for this colleague is removed, together
				// with any cleared reference met along the way.
				if (c == null || c == colleague)
				{
					i.remove();
					LOGGER.debug("Removed colleague " + colleague.getColleagueName());
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sysavio.workflow.core.event.IMediator#sendAsync(com.sysavio.workflow.core.event. WorkflowEvent)
	 */
	@Override
	public void sendAsync(WorkflowEvent event)
	{
		send(event, true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sysavio.workflow.core.event.IMediator#send(com.sysavio.workflow.core.event. WorkflowEvent)
	 */
	@Override
	public void send(WorkflowEvent event)
	{
		send(event, false);
	}


	/**
	 * Sends an event to all of the colleagues.
	 * 
	 * @param event
	 */
	private void send(WorkflowEvent event, boolean isAsync)
	{
		List<WeakReference<IColleague>> copy = null;
		Iterator<WeakReference<IColleague>> i = null;
		synchronized (references)
		{
			// The copy is filled under the lock, but receive is called only after the lock is
			// released, so a colleague can register or unregister from inside receive without
			// blocking or breaking the iteration.
			copy = new ArrayList<WeakReference<IColleague>>();
			i = references.iterator();
			while (i.hasNext())
			{
				WeakReference<IColleague> reference = i.next();
				IColleague colleague = reference.get();
				if (colleague == null)
				{
					i.remove();
					LOGGER.debug("Removed colleague");
					continue;
				}
				copy.add(reference);
			}
		}
		
		// Priority order is applied here, on the copy, because iterating the PriorityQueue does
		// not give that order.
		Collections.sort(copy, new ColleagueComparator());
		i = copy.iterator();
		while (i.hasNext())
		{
			WeakReference<IColleague> reference = i.next();
			IColleague colleague = reference.get();
			// The colleague may have been collected between taking the copy and reaching it here.
			if (colleague == null)
			{
				continue;
			}
		
			if (isAsync)
			{
				sendAsync(colleague, event);
			}
			else
			{
				send(colleague, event);
			}
		}
	}
	
	/**
	 * Used when we want to dispatch an event asynchronously.
	 * 
	 * @param colleague
	 * @param event
	 */
	private void sendAsync(final IColleague colleague, final WorkflowEvent event)
	{
		ScheduledExecutorService ses = getExecutor(event);

		ses.schedule(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					long t = System.currentTimeMillis();
					colleague.receive(event);
					long delta = System.currentTimeMillis() - t;
					// 30 seconds
					if (delta > 30 * 1000)
					{
						String name = colleague.getColleagueName();
						String e = event.getClass().getSimpleName();
						LOGGER.warn(name + " took " + (delta / 1000) + " sec for " + e);
					}
				}
				catch (Throwable t)
				{
					String name = colleague.getColleagueName();
					LOGGER.debug("Failed to send " + event.getClass().getSimpleName() + " to " + name, t);
				}
			}
		}, 0, TimeUnit.MILLISECONDS);
	}

	/**
	 * Used when we want to send the event synchronously to the colleagues.
	 * 
	 * @param colleague
	 * @param event
	 */
	private void send(IColleague colleague, WorkflowEvent event)
	{
		try
		{
			colleague.receive(event);
		}
		catch (Throwable t)
		{
			String name = colleague.getColleagueName();
			LOGGER.debug("Failed to send " + event.getClass().getSimpleName() + " to " + name, t);
		}
	}

	private ScheduledExecutorService getExecutor(WorkflowEvent event)
	{
		return executor;
	}

	private ScheduledExecutorService createExecutor(final String name)
	{
		ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
		{

			@Override
			public Thread newThread(Runnable r)
			{
				Thread t = Executors.defaultThreadFactory().newThread(r);
				t.setName(name);
				// As a daemon, the dispatch thread does not keep the JVM running, so queued async
				// deliveries may never run when the application exits.
				t.setDaemon(true);
				return t;
			}

		});

		return executor;
	}
}
