/*
 * Delivers workflow events to registered colleagues, which are held by weak reference, either on
 * the caller's thread or through an EventScheduler chosen by event name, and reports the
 * schedulers' queue sizes on a timer. Each delivery takes a snapshot of the live colleagues,
 * sorted by priority, and calls them one at a time. A failure in one colleague is logged and does
 * not stop delivery to the rest. Asynchronous sends raise per-event counters before scheduling and
 * lower the current counter after delivery. A daemon reporter thread reads these counters and
 * every scheduler's queue size.
 */
package com.sysavio.workflow.core.event;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public abstract class AbstractMediator implements IMediator {

    /**
     * Delivery duration in milliseconds above which a warning is logged.
     */
    private static final int WARNING_DELVIERY_DURATION = 30 * 1000;
    /**
     * A priority queue ordered by ColleagueComparator; every access in this class holds its
     * monitor.
     */
    protected Collection<WeakReference<IColleague>> references;
    private EventScheduler defaultExecutor;
    private ScheduledExecutorService reportScheduler;
    /**
     * Async events per name that are scheduled but not yet delivered; no entry is ever removed.
     */
    private ConcurrentHashMap<String, AtomicLong> counter = new ConcurrentHashMap<String, AtomicLong>();
    /**
     * Total async events ever sent per name; reset to 1 if the count wraps to Long.MIN_VALUE.
     */
    private ConcurrentHashMap<String, AtomicLong> accumCounter = new ConcurrentHashMap<String, AtomicLong>();
    /**
     * Several names can share one scheduler; executorsBinds is the reverse map, giving each
     * scheduler a comma-joined label used only for reporting.
     */
    private Map<String, EventScheduler> executors = new ConcurrentHashMap<String, EventScheduler>();
    private Map<EventScheduler, String> executorsBinds = new ConcurrentHashMap<EventScheduler, String>();
    private int warningQueueSize = 10000;
    /**
     * In seconds, and read only in createExecutor; field initializers run before the constructor
     * body, so that call sees 15.
     */
    private int queueMointorInterval = 15;

    private static final Logger LOGGER = Logger.getLogger(AbstractMediator.class);

    /**
     * Default Constructor.
     */
    protected AbstractMediator() {
        super();

        references = new PriorityQueue<WeakReference<IColleague>>(10, new ColleagueComparator());

        // Starts the reporter thread, whose first report runs 10 seconds after construction.
        createExecutor();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void register(IColleague colleague) {
        synchronized (references) {
            // Duplicates are not checked, so a colleague registered twice receives each event
            // twice; unregister removes both entries.
            references.add(new WeakReference<IColleague>(colleague));
            LOGGER.debug("Added " + colleague.getColleagueName() + " [" + references.size() + "]");

            // if debug level, print all references
            for (WeakReference<IColleague> reference : references) {
                IColleague c = reference.get();
                if (c != null)
                	LOGGER.debug("Colleague " + c.getColleagueName() +
                			", priority " + c.getColleaguePriority());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unregister(IColleague colleague) {
        synchronized (references) {
            Iterator<WeakReference<IColleague>> i = references.iterator();
            while (i.hasNext()) {
                WeakReference<IColleague> reference = i.next();
                IColleague c = reference.get();
                // Cleared references are dropped here as well, and the log line prints the
                // argument's name for them too.
                if (c == null || c == colleague) {
                    i.remove();
                    LOGGER.debug("Removed colleague " + colleague.getColleagueName());
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendAsync(WorkflowEvent event) {
        send(event, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void send(WorkflowEvent event) {
        send(event, false);
    }

    private void send(WorkflowEvent event, boolean isAsync) {
    	
    	// For a synchronous send this makes the queue-wait cost measured in sendToAllColleagues
    	// close to zero.
    	event.setDeliverTime(System.currentTimeMillis());
        if (isAsync) {
            sendOnSchedule(event);
        } else {
            sendToAllColleagues(event);
        }
    }

    private List<WeakReference<IColleague>> getColleagues() {
        List<WeakReference<IColleague>> copy = new ArrayList<WeakReference<IColleague>>();

        synchronized (references) {

            Iterator<WeakReference<IColleague>> i = references.iterator();

            while (i.hasNext()) {
                WeakReference<IColleague> reference = i.next();
                IColleague colleague = reference.get();

                // The referent can be collected at any time, so a cleared entry is removed while
                // the lock is held.
                if (colleague == null) {
                    // Let's clean up the dead records real quick.
                    i.remove();

                    LOGGER.debug("Removed colleague");
                    continue;
                }

                copy.add(reference);
            }
        }
        // The iterator of the priority queue does not follow its order, so the copy is sorted:
        // colleagues receive each event in order of priority, highest first.
        copy.sort(new ColleagueComparator());
        return copy;
    }

    private void sendOnSchedule(final WorkflowEvent event) {

        EventScheduler ses = getExecutor(event);

        String eventName = EventNameUtils.getEventName(event);

        // The counters go up before scheduling so the reporter counts events that are still
        // waiting in a queue.
        calcuateInputEvent(eventName);

        event.setDeliverTime(System.currentTimeMillis());

		ses.schedule(event, () ->
		{
			sendToAllColleagues(event);

			// The entry added by calcuateInputEvent is still there, because counter entries are
			// never removed.
			counter.get(EventNameUtils.getEventName(event)).decrementAndGet();
		});
    }

    private void sendToAllColleagues(final WorkflowEvent event) {

    	// The time between the send and the start of delivery, which for async events is the wait
    	// in the queue; sent at 1 000 ms and run at 40 000 ms gives 39 000, which is over 30 000
    	// and logs a warning.
    	long cost = System.currentTimeMillis() - event.getDeliverTime();
    	
    	event.setDeliverTime( System.currentTimeMillis() );
    	
    	if (cost > WARNING_DELVIERY_DURATION) {
            LOGGER.warn("Took " + cost
                    + " ms to get delivery ready for event "
                    + event + ",  too much message blocked in queue ");
    	}

        for (WeakReference<IColleague> reference : getColleagues()) {
            IColleague colleague = reference.get();

            // A colleague can be collected between the snapshot and this call.
            if (null == colleague) {
                continue;
            }

            send(colleague, event);
        }
    }

    private void calcuateInputEvent(String eventName) {
        // putIfAbsent followed by get means two threads that meet a new name share one counter and
        // neither increment is lost.
        counter.putIfAbsent(eventName, new AtomicLong());
        counter.get(eventName).incrementAndGet();

        accumCounter.putIfAbsent(eventName, new AtomicLong());
        long cur = accumCounter.get(eventName).incrementAndGet();

        // After Long.MAX_VALUE increments the value wraps; only the accumulated count is reset,
        // and the current counter is not.
        if (cur == Long.MIN_VALUE) {
            accumCounter.get(eventName).set(1);
        }
    }

    private void send(IColleague colleague, final WorkflowEvent event) {

        try {
            long t = System.currentTimeMillis();
            // Each colleague gets its own start time, so a slow colleague does not inflate the
            // delay seen by the next one.
            event.setDeliverTime(t);
            colleague.receive(event);

            long delta = System.currentTimeMillis() - t;
            if (delta > WARNING_DELVIERY_DURATION) {
                String name = colleague.getColleagueName();
                String e = event.getClass().getSimpleName();

                // Integer division truncates: 45 500 ms is logged as "45 sec".
                LOGGER.warn(name + " took " + delta / 1000 + " sec for " + e);
            }
        } catch (Throwable t) {
            String msg = "Failed to send " +
                event.getClass().getSimpleName() + " to " +
                colleague.getColleagueName();

            LOGGER.debug(msg, t);
            LOGGER.error(msg);
        }

    }

    private EventScheduler getExecutor(final WorkflowEvent event) {

        String eventName = EventNameUtils.getEventName(event);

        // Names with no bound scheduler fall back to the "common" scheduler.
        return (executors.containsKey(eventName)) ? executors.get(eventName)
                : defaultExecutor;
    }

    private void createExecutor() {

        // This scheduler is never put in executorsBinds, so reportQueueInfo reports it separately.
        defaultExecutor = new EventScheduler("common", 1);

        reportScheduler = Executors
                .newSingleThreadScheduledExecutor(new ThreadFactory() {

					@Override
					public Thread newThread(Runnable r) {
			            Thread t = Executors.defaultThreadFactory().newThread(r);
			            t.setName("event-bus-reporter");
			            // As a daemon, the reporter thread does not keep the JVM alive.
			            t.setDaemon(true);
			            return t;
					}

		        });

        reportScheduler.scheduleAtFixedRate( ()-> reportQueueInfo(), 10,
                queueMointorInterval, TimeUnit.SECONDS);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createEventScheduler(int threadPoolSize,
                                     IWorkerThreadAssigner assigner, Class<?>... events) {

        // The classes are turned into names, and the String overload does the binding.
        String[] eventNames = EventNameUtils.toEventNames(events);
        createEventScheduler(threadPoolSize, assigner, eventNames);
    }

    /**
     * Creates an event scheduler.
     *
     * @param threadPoolSize The thread pool size for this scheduler
     * @param assigner Assign thread for each incoming event
     * @param eventNames The event names to filter
     */
    public void createEventScheduler(int threadPoolSize,
                                     IWorkerThreadAssigner assigner, String... eventNames) {

        EventScheduler executor = null;

        // If any name is already bound, that scheduler is reused for all the names, and the first
        // bound name in argument order decides which one; threadPoolSize and assigner are then
        // ignored.
        for (String name : eventNames) {
            if (executors.containsKey(name)) {
                executor = executors.get(name);
                break;
            }
        }

        if (executor == null) {
            // With an empty eventNames, eventNames[0] throws ArrayIndexOutOfBoundsException.
            executor = new EventScheduler(eventNames[0], threadPoolSize, assigner);
            LOGGER.info("Create Executor for event:" + eventNames[0]);
        }

        StringBuilder names = new StringBuilder(executorsBinds.getOrDefault(executor, ""));

        for (String name : eventNames) {
            // put returns the earlier binding, so a name already bound to this scheduler is not
            // added to the label twice. A name taken from another scheduler is rebound, and that
            // scheduler's label is left as it was.
            if (executors.put(name, executor) == executor) {
                continue;
            }

            if (names.length() > 0) {
                names.append(",");
            }

            names.append(name);
        }

        // A reused scheduler's label keeps its earlier names. Binding {A,B} and then {B,C} leaves
        // one scheduler labelled "A,B,C".
        executorsBinds.put(executor, names.toString());
    }

    private void reportQueueInfo() {

        // The total starts with the default scheduler and adds each bound scheduler once, because
        // executorsBinds keys are unique. For example, 200 in the default queue plus 6 000 and 5
        // 000 in two others gives 11 200, which is over 10 000.
        long totalQueueSize = defaultExecutor.count();

        StringBuilder sb = new StringBuilder(3000);

        sb.append("The default executor[" + defaultExecutor.getActiveCount()
                + " active threads] queue size -> " + totalQueueSize + "\n");

        for (Map.Entry<EventScheduler, String> entry : executorsBinds.entrySet()) {
            long size = entry.getKey().count();
            sb.append("[" + entry.getValue() + "][" +
                entry.getKey().getActiveCount() + " active threads]" +
                " executor queue size -> " + size + "\n");

            totalQueueSize += size;
        }

        // Per-event counters are added only at debug level or when the combined queue size of all
        // schedulers is over warningQueueSize. accumCounter may not yet have an entry for a key
        // that calcuateInputEvent has just put into counter.
        if (LOGGER.isDebugEnabled() || totalQueueSize > warningQueueSize) {
            sb.append("counters by events:\n");

            for (Map.Entry<String, AtomicLong> entry : counter.entrySet()) {
                sb.append("" + entry.getKey() + ": " +
                    "current-> " + entry.getValue().get() + "  " +
                    "accumulate-> " + accumCounter.getOrDefault(entry.getKey(), new AtomicLong()).get() + "\n");
            }
            // At debug level the report goes out as debug even when the threshold is exceeded.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Events in event bus queue to deliver" +
                    ", total queue size: " + totalQueueSize + "\n" + sb);
            } else {
                LOGGER.warn("Too much events in event bus queue to deliver" +
                    ", total queue size: " + totalQueueSize + "\n" + sb);
            }
        }
    }
}
