/*
 * Delivers workflow events to colleagues held through weak references, so a colleague that is
 * garbage-collected drops out without unregistering. Both send paths prune cleared references
 * under the lock on references, snapshot the live ones sorted by ColleagueComparator, and deliver
 * outside the lock. Synchronous delivery runs on the caller's thread. Asynchronous delivery is
 * routed by event class name to a dedicated EventScheduler or to the shared default one, and keeps
 * per-name pending and cumulative counters that a daemon reporter thread logs periodically.
 */
package com.sysavio.workflow.core.event;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * 
 * 事件总线
 *
 */
public abstract class AbstractMediator implements IMediator {

    /**
     * Guarded by synchronizing on the collection itself; every read and change below holds that
     * lock.
     */
    protected Collection<WeakReference<IColleague>> references;

    private EventScheduler defaultExecutor;
    private ScheduledExecutorService reportScheduler;

    /**
     * Per event class name, the deliveries scheduled but not yet finished; calcuateInputEvent
     * increments it and the scheduled task decrements it.
     */
    private ConcurrentHashMap<String, AtomicLong> counter = new ConcurrentHashMap<>();
    /**
     * Per event class name, the total deliveries ever scheduled; it is never decremented.
     */
    private ConcurrentHashMap<String, AtomicLong> accumCounter = new ConcurrentHashMap<>();

    /**
     * Maps an event class name to its dedicated scheduler; names absent here go to
     * defaultExecutor, and several names may share one scheduler.
     */
    private Map<String, EventScheduler> executors = new ConcurrentHashMap<>();
    /**
     * Reverse view keyed by scheduler, holding the comma-joined names bound to it, so
     * reportQueueInfo counts each dedicated scheduler once.
     */
    private Map<EventScheduler, String> executorsBinds = new ConcurrentHashMap<>();

    /**
     * Total queued tasks above which the periodic report is logged as a warning even without debug
     * logging.
     */
    private int warningQueueSize = 10000;

    private int queueMointorInterval = 15; //in seconds


    private static final Logger LOGGER = Logger.getLogger(AbstractMediator.class);

    protected AbstractMediator() {
        // The comparator orders only the queue's head; iterating a PriorityQueue is not ordered,
        // which is why send sorts its snapshot.
        references = new PriorityQueue<WeakReference<IColleague>>(10, new ColleagueComparator());

        createExecutor();
    }

    @Override
    public void register(IColleague colleague) {
        synchronized (references) {
            references.add(new WeakReference<IColleague>(colleague));
            LOGGER.debug("Added " + colleague.getColleagueName() + " [" + references.size() + "]");
            for (WeakReference<IColleague> reference : references) {
                IColleague c = reference.get();
                if (c != null) {
                    LOGGER.debug("Colleague " + c.getColleagueName() + ", priority " + c.getColleaguePriority());
                }
            }
        }
    }

    @Override
    public void unregister(IColleague colleague) {
        synchronized (references) {
            for (Iterator<WeakReference<IColleague>> i = references.iterator(); i.hasNext();) {
                WeakReference<IColleague> reference = i.next();
                IColleague c = reference.get();
                // Matches by identity and also removes any cleared reference met on the way.
                if (c == null || c == colleague) {
                    i.remove();
                    LOGGER.debug("Removed colleague " + colleague.getColleagueName());
                }
            }
        }
    }

    @Override
    public void sendAsync(WorkflowEvent event) {
        send(event, true);
    }

    @Override
    public void send(WorkflowEvent event) {
        send(event, false);
    }

    /**
     * 分发事件
     * 
     * @param event
     * @param isAsync
     */
    private void send(WorkflowEvent event, boolean isAsync) {
        Collection<WeakReference<IColleague>> copy = null;
        Iterator<WeakReference<IColleague>> i = null;
        // Only pruning and copying hold the lock, so slow receivers never block register,
        // unregister or other senders, and changes made during delivery apply from the next event.
        synchronized (references) {
            copy = new ArrayList<WeakReference<IColleague>>();
            for (i = references.iterator(); i.hasNext();) {
                WeakReference<IColleague> reference = i.next();
                IColleague colleague = reference.get();
                if (colleague == null) {
                    i.remove();
                    LOGGER.debug("Removed colleague");
                } else {
                    copy.add(reference);
                }
            }
            ((ArrayList<WeakReference<IColleague>>) copy).sort(new ColleagueComparator());
        }
        for (i = copy.iterator(); i.hasNext();) {
            WeakReference<IColleague> reference = i.next();
            IColleague colleague = reference.get();

            if (colleague == null) {
                continue;
            } else if (isAsync) {
                sendAsync(colleague, event);
            } else {
                send(colleague, event);
            }
        }

    }

    /**
     * Queues one delivery to one colleague; the counter key is created before scheduling, so the
     * task's counter.get finds it.
     */
    private void sendAsync(final IColleague colleague, final WorkflowEvent event) {
        EventScheduler ses = getExecutor(event);
        String eventName = EventNameUtils.getEventName(event);

        calcuateInputEvent(eventName);
        ses.schedule(event, () -> {
            send(colleague, event);
            counter.get(EventNameUtils.getEventName(event)).decrementAndGet();
        });
    }

    /**
     * Example: with three colleagues, one sendAsync of a new name raises both counters to 3. When
     * the cumulative count wraps past Long.MAX_VALUE to Long.MIN_VALUE, it restarts at 1.
     */
    private void calcuateInputEvent(String eventName) {
        counter.putIfAbsent(eventName, new AtomicLong());
        counter.get(eventName).incrementAndGet();

        accumCounter.putIfAbsent(eventName, new AtomicLong());
        long cur = accumCounter.get(eventName).incrementAndGet();
        if (cur == Long.MIN_VALUE) {// reset the accum to avoid overflow;
            accumCounter.get(eventName).set(1);
        }
    }

    private void send(IColleague colleague, WorkflowEvent event) {
        try {
            long t = System.currentTimeMillis();
            // The same event object goes to each colleague, so deliverTime ends up holding the
            // start of the latest delivery.
            event.setDeliverTime(t);

            colleague.receive(event);

            long delta = System.currentTimeMillis() - t;
            // The message uses integer division, so a 45500 ms call is logged as 45 sec.
            if (delta > 30000) {// 30 seconds
                String name = colleague.getColleagueName();
                String e = event.getClass().getSimpleName();
                LOGGER.warn(name + " took " + (delta / 1000) + " sec for " + e);
            }
        } catch (Throwable t) {
            String msg =
                    "Failed to send " + event.getClass().getSimpleName() + " to "
                            + colleague.getColleagueName();
            LOGGER.error(msg, t);
        }
    }

    private EventScheduler getExecutor(WorkflowEvent event) {
        String eventName = EventNameUtils.getEventName(event);
        // Lookup is by exact class name, so a subclass of a bound event type goes to
        // defaultExecutor unless it is bound itself.
        return (executors.containsKey(eventName)) ? executors.get(eventName) : defaultExecutor;
    }

    private void createExecutor() {
        // One pool of two threads with no assigner, so two default-routed deliveries can run at
        // the same time.
        defaultExecutor = new EventScheduler("common", 2);

        this.reportScheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                t.setName("event-bus-reporter");
                t.setDaemon(true);
                return t;
            }
        });

        // First report after 10 seconds, then every queueMointorInterval seconds.
        this.reportScheduler.scheduleAtFixedRate((Runnable) () -> {
            reportQueueInfo();
        }, 10, this.queueMointorInterval, TimeUnit.SECONDS);
    }

    @Override
    public void createEventScheduler(int threadPoolSize, IWorkerThreadAssigner assigner,
            Class<?>... events) {
        String[] eventNames = EventNameUtils.toEventNames(events);
        createEventScheduler(threadPoolSize, assigner, eventNames);
    }

    /**
     * 为事件设置专用的 EventScheduler
     * 
     * @param eventNames: 事件全路径名数组
     * @param threadPoolSize: EventScheduler ScheduledThreadPoolExecutor 线程池大小
     * @param assigner: 为事件分配工作者线程，如果 EventScheduler 使用多个线程，有了此参数才能保证相同事件分配到同一个工作者线程中 **/
    public void createEventScheduler(int threadPoolSize, IWorkerThreadAssigner assigner,
            String... eventNames) {

        EventScheduler executor = null;

        // If any given name is already bound, its scheduler is reused and threadPoolSize and
        // assigner are ignored.
        for (String name : eventNames) {
            if (executors.containsKey(name)) {
                executor = executors.get(name);
                break;
            }
        }

        if (executor == null) {
            // The first name also names the scheduler, so eventNames must hold at least one entry.
            executor = new EventScheduler(eventNames[0], threadPoolSize, assigner);
            LOGGER.info("Create Executor for event:" + eventNames[0]);
        }
        StringBuilder names = new StringBuilder(executorsBinds.getOrDefault(executor, ""));

        for (String name : eventNames) {
            // put returns the previous binding, and a name already bound here is not appended
            // again. Example: after binding A,B to X, a call with C,A reuses X and records
            // "A,B,C".
            if (executors.put(name, executor) == executor) {
                continue;
            }
            if (names.length() > 0) {
                names.append(",");
            }
            names.append(name);

        }
        executorsBinds.put(executor, names.toString());
    }



    private void reportQueueInfo() {
        long totalQueueSize = defaultExecutor.count();
        StringBuilder sb = new StringBuilder(3000);

        sb.append("The default executor[" + defaultExecutor.getActiveCount() + " active threads]"
                + " queue size -> " + totalQueueSize + "\n");

        for (Map.Entry<EventScheduler, String> entry : executorsBinds.entrySet()) {
            long size = entry.getKey().count();
            sb.append("[" + entry.getValue() + "][" + entry.getKey().getActiveCount()
                    + " active threads] executor queue size -> " + size + "\n");

            totalQueueSize += size;
        }

        // Per-event counters are gathered only when debug is on or the total exceeds
        // warningQueueSize, e.g. at 10001 queued tasks.
        if (LOGGER.isDebugEnabled() || totalQueueSize > this.warningQueueSize) {
            sb.append("counters by events:\n");
            for (Map.Entry<String, AtomicLong> entry : counter.entrySet()) {
                sb.append(
                        ""
                                + entry.getKey()
                                + ": current-> "
                                + entry.getValue().get()
                                + "  accumulate-> "
                                + accumCounter.getOrDefault(entry.getKey(), new AtomicLong()).get()
                                + "\n");
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Events in event bus queue to deliver, total queue size: "
                        + totalQueueSize + "\n" + sb);
            } else {
                LOGGER.warn("Too much events in event bus queue to deliver, total queue size: "
                        + totalQueueSize + "\n" + sb);
            }
        }
    }
}
