/*
 * Keeps weakly referenced colleagues in a priority queue and delivers workflow events to each live
 * one in comparator order. Delivery runs either on the caller's thread or as tasks on one daemon
 * thread. register and unregister add and remove entries under a lock on the queue. send takes the
 * same lock only to prune cleared references and to copy and sort the live ones, then delivers
 * outside it. Holding colleagues weakly means registration does not keep them alive: a colleague
 * with no other strong reference can be collected and then silently stops receiving events.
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
 * Simple base mediator implementation that maintains a priority-ordered set of
 * WeakReferences to IColleague instances and delivers events to them, either
 * synchronously or asynchronously on a single background thread.
 * <p>
 * Note: Colleagues are matched by identity when unregistering.
 * 
 */
public abstract class AbstractMediator implements IMediator
{
    /**
     * Guarded by synchronizing on this collection. Iteration over a PriorityQueue is not in
     * priority order, so readers sort a copy before delivering.
     */
    private Collection<WeakReference<IColleague>> references =
            new PriorityQueue<WeakReference<IColleague>>(10, new ColleagueComparator());

    /**
     * One daemon thread runs every asynchronous delivery, so tasks run one at a time in the order
     * scheduled and do not keep the JVM from exiting.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory()
            {
                @Override
                public Thread newThread(final Runnable runnable)
                {
                    final Thread thread = Executors.defaultThreadFactory().newThread(runnable);
                    thread.setDaemon(true);
                    return thread;
                }
            });

    private static final Logger logger = Logger.getLogger(AbstractMediator.class);

    protected AbstractMediator()
    {
    }

    @Override
    public void register(final IColleague colleague)
    {
        synchronized (references)
        {
            references.add(new WeakReference<IColleague>(colleague));

            logger.debug("Added " + colleague.getColleagueName()
                    + " [" + references.size() + "]");

            for (final WeakReference<IColleague> reference : references)
            {
                final IColleague c = reference.get();
                if (c != null)
                {
                    logger.debug(
                            "Colleague " + c.getColleagueName() +
                            ", priority " + c.getColleaguePriority());
                }
            }
        }
    }

    @Override
    public void unregister(final IColleague colleague)
    {
        synchronized (references)
        {
            Iterator<WeakReference<IColleague>> i = references.iterator();
            while (i.hasNext())
            {
                final WeakReference<IColleague> reference = i.next();
                final IColleague c = reference.get();

                // Cleared references are pruned here too. Every entry whose referent is the same
                // object is removed, so a colleague registered twice loses both entries.
                if (c == null || c == colleague)
                {
                    i.remove();
                    logger.debug(
                            "Removed colleague " + colleague.getColleagueName());
                }
            }
        }
    }

    @Override
    public void sendAsync(final WorkflowEvent event)
    {
        send(event, true);
    }

    @Override
    public void send(final WorkflowEvent event)
    {
        send(event, false);
    }

    private void send(final WorkflowEvent event, final boolean isAsync)
    {
        List<WeakReference<IColleague>> copy = null;
        Iterator<WeakReference<IColleague>> i = null;
        synchronized (references)
        {
            copy = new ArrayList<WeakReference<IColleague>>();

            i = references.iterator();
            while (i.hasNext())
            {
                final WeakReference<IColleague> reference = i.next();
                final IColleague colleague = reference.get();
                if (colleague == null)
                {
                    i.remove();
                    logger.debug("Removed colleague");
                }
                else
                {
                    copy.add(reference);
                }
            }
            Collections.sort(copy, new ColleagueComparator());
        }

        // Delivery happens outside the lock, so a receive that registers or unregisters does not
        // disturb this iteration. In synchronous mode an exception from receive propagates and
        // skips the remaining colleagues.
        i = copy.iterator();
        while (i.hasNext())
        {
            final WeakReference<IColleague> reference = i.next();
            // Re-checked because the referent can be collected after the copy was made.
            final IColleague colleague = reference.get();
            if (colleague != null)
            {
                if (isAsync)
                {
                    // The task captures the colleague strongly, keeping it reachable until the
                    // task runs.
                    executor.schedule(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            colleague.receive(event);
                        }

                    }, 0, TimeUnit.MILLISECONDS);
                }
                else
                {
                    colleague.receive(event);
                }
            }
        }
    }
}
