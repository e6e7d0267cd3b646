package com.sysavio.workflow.log;

import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.core.service.thread.Scheduler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.hibernate.SessionFactory;
import org.jbpm.logging.log.ProcessLog;

public class LogSyncService implements Service {
    
    private Finder finder;
    private ISchedulerService<Void> scheduler;
    private ISchedulerService<Long> syncScheduler;
    private TransportClient client;
    private long period;
    private long windowStart;
    private long windowEnd;
    private String windowString;
    private String scrollId;

    private static final int POOL_SIZE = 5;
    private static final long TIMEOUT = 60 * 1000;
    private static final int MAX_RETRIES = 2;
    private static final int SEARCH_RESPONSE_SIZE = 1000;
    private static final Logger LOGGER = Logger.getLogger(LogSyncService.class);

    public LogSyncService(SessionFactory factory, long period, TransportClient client) {
        this.finder = new Finder(factory);
        scheduler = new Scheduler<Void>("logger-sync", 1, 1);
        syncScheduler = new Scheduler<Long>("sync-pool", POOL_SIZE, POOL_SIZE);
        // The constructor takes the period in seconds; it is stored in milliseconds because the
        // window arithmetic and the scheduler both work in milliseconds.
        this.period = period * 1000;
        this.client = client;
    }
    
    @Override
    public void start() {
        syncScheduler.start();
        scheduler.start();
        // The first sync runs at once, then once every period.
        scheduler.schedule(() -> write(), 0, period);
    }

    @Override
    public void stop() {
        syncScheduler.stop();
        scheduler.stop();
    }

    @Override
    public String getServiceName() {
        return "log-sync";
    }
    
    private void write() {
        setupInverval();
        List<ProcessLog> list = null;
        boolean searched = false;
        // This allows up to MAX_RETRIES + 1 attempts, three in all, with 30 seconds between them.
        // The logs of a page that were not written are kept, so a retry writes only those again;
        // once a page is written, a retry fetches the next page instead of searching again.
        for (int i = 0; i <= MAX_RETRIES; i++) {
            try {
                if (list == null) {
                    list = searched ? getNextScrollInterval() : setupScrollSearch();
                    searched = true;
                }
                if (!list.isEmpty()) {
                    // Every future is waited on before the next page is fetched, so at most one
                    // page is being written at a time. A failed slice comes back from get as an
                    // exception; its logs are kept and the failure sends control to the retry handler.
                    Map<Future<?>, List<ProcessLog>> futures = new HashMap<Future<?>, List<ProcessLog>>();
                    do {
                        for (Map.Entry<LogSyncCallable, List<ProcessLog>> sync : partition(list, windowStart, windowEnd).entrySet()) {
                            futures.put(syncScheduler.schedule(sync.getKey()), sync.getValue());
                        }
                        List<ProcessLog> unwritten = new ArrayList<ProcessLog>();
                        ExecutionException failure = null;
                        for (Map.Entry<Future<?>, List<ProcessLog>> future : futures.entrySet()) {
                            try {
                                future.getKey().get();
                            } catch (ExecutionException e) {
                                unwritten.addAll(future.getValue());
                                failure = e;
                            }
                        }
                        if (failure != null) {
                            list = unwritten;
                            throw failure;
                        }
                        // The written page is dropped first, so a failed fetch is retried
                        // rather than the page written again. An empty scroll page marks the end
                        // of the result set.
                        list = null;
                        list = getNextScrollInterval();
                    } while (list.size() > 0) ;
                    LOGGER.info("Sync complete " + windowString);
                }
                return;
            } catch (Throwable t) {
                String retryStatement = (i < MAX_RETRIES) ? "Retrying attempt " + i : "Maximum retries exceeded";
                LOGGER.error("Failure when attempting to sync logs to DB " + windowString + ". " + retryStatement, t);
                try {
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        
    }

    /**
     * Splits a page into at most POOL_SIZE contiguous slices of ceil(size / POOL_SIZE) logs. For
     * example, 12 logs give slices of 3 and only 4 callables. A full page of 1000 logs gives five
     * slices of 200. Five or fewer logs become a single callable numbered 0. Each callable is
     * mapped to the slice it writes.
     */
    private Map<LogSyncCallable, List<ProcessLog>> partition(List<ProcessLog> list, long windowStart, long windowEnd) {
        if (list.isEmpty()) {
            throw new IllegalArgumentException();
        }
        Map<LogSyncCallable, List<ProcessLog>> callables = new LinkedHashMap<LogSyncCallable, List<ProcessLog>>();
        final int size = list.size();
        if (size <= POOL_SIZE) {
            return Collections.singletonMap(createCallable(list, 0), list);
        } else {
            int count = (int) Math.ceil(size * 1.0 / POOL_SIZE);
            for (int i = 0, start = 0; i < POOL_SIZE && start < size; start += count, i++) {
                int end = Math.min(start + count, size);
                LOGGER.debug("Thread " + i + " start " + start + ", end " + end);
                callables.put(createCallable(list.subList(start, end), i), list.subList(start, end));
            }
            return callables;
        }
    }

    private LogSyncCallable createCallable(List<ProcessLog> list, int threadNum) {
        return new LogSyncCallable(getSessionFactory(), list, threadNum);
    }

    private SessionFactory getSessionFactory() {
        return finder.getSessionFactory();
    }
    
    /**
     * Aligns the window to whole multiples of the period counted from the epoch. With a 60000 ms
     * period and now = 125000, the window runs from 60000 to 120000.
     */
    private void setupInverval() {
        long now = System.currentTimeMillis();
        windowEnd = now - (now % period);
        windowStart = windowEnd - period;
        // The window text is only for log messages and uses the JVM's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        windowString = "for window between " + sdf.format(windowStart) + " and " + sdf.format(windowEnd);
    }

    @SuppressWarnings("unchecked")
    private List<ProcessLog> setupScrollSearch() {
        // The window includes its start and excludes its end, so a log stamped exactly on a
        // boundary matches one window only, the later one.
        QueryBuilder filterBuilder = new BoolQueryBuilder()
                .must(QueryBuilders.termQuery("logType", "resourceLog"))
                .must(QueryBuilders.rangeQuery("eventTimestamp").gte(windowStart).lt(windowEnd));
        SearchRequestBuilder search = client.prepareSearch();
        search.setPostFilter(filterBuilder);
        search.setSize(SEARCH_RESPONSE_SIZE);
        // The scroll context stays alive for 60 seconds and is renewed on every next-page request,
        // so each page must be written within that time.
        search.setScroll(new TimeValue(TIMEOUT));
        SearchResponse response = search.execute().actionGet(TIMEOUT);
        LOGGER.debug("Found " + response.getHits().getTotalHits() + " logs " + windowString);
        // getNextScrollInterval reads this field to continue the same search.
        scrollId = response.getScrollId();
        return LogDeserializer.convert(response.getHits().getHits());
    }
    
    private List<ProcessLog> getNextScrollInterval() {
        SearchResponse response = client.prepareSearchScroll(scrollId).setScroll(new TimeValue(TIMEOUT))
                .execute().actionGet(TIMEOUT);
        return LogDeserializer.convert(response.getHits().getHits());
    }
}
