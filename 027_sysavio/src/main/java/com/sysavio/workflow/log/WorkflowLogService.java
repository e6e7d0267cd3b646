/*
 * Serves process log queries and schedules log cleanup. The constructor creates a
 * LogEventListener, a GarbageCollector, a Finder-backed file log collector, two single-thread
 * schedulers and a LogReader. start only registers the listener with the shared mediator;
 * startGCOnMaster separately schedules both collectors, and stop undoes both. Query methods
 * collect visible node ids, fetch logs through LogReader, and for message logs take the run of
 * MessageLog entries following a chosen NodeLog up to the next NodeLog, then sort and page that
 * run in memory.
 */
package com.sysavio.workflow.log;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.graph.NodeVisitor;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.log.entities.MessageLog;
import com.sysavio.workflow.log.file.FileLogsGarbageCollector;
import com.sysavio.workflow.log.file.GarbageCollector;
import com.sysavio.workflow.log.file.LogReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.client.transport.TransportClient;
import org.hibernate.SessionFactory;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.log.NodeLog;
import org.jbpm.logging.log.ProcessLog;

public class WorkflowLogService implements Service {
    
    private LogEventListener listener;
    private GarbageCollector collector;
    private Scheduler<Void> scheduler;
    private Scheduler<Void> fileLogscheduler;
    /**
     * Garbage collection interval in seconds; it is multiplied by 1000 when scheduled.
     */
    private long period;
    private LogReader logReader;
    private FileLogsGarbageCollector fileLogsCollector;
    
    /**
     * Upper bound on logs read in one query by the message log and iteration methods, so logs past
     * the first 2000 returned are never considered.
     */
    private static final int MAX_LIMIT_FOR_LOGS = 2000;
    
    public WorkflowLogService(SessionFactory sessionFactory, String rootdir, Long period, 
            int window, int threads, TransportClient client) {
        Finder finder = new Finder(sessionFactory);
        listener = new LogEventListener(threads);
        collector = new GarbageCollector(window, client);
        scheduler = new Scheduler<Void>("log-delete", 1, 1);
        //Obtain two scheduler for garbage collection of DB logs and File logs.
        fileLogscheduler = new Scheduler<>("file-log-delete", 1, 1);
        logReader = new LogReader(rootdir, client);
        //Garbage collector for file logs.
        fileLogsCollector = new FileLogsGarbageCollector(rootdir, window, finder);
        this.period = period;
    }
    
    @Override
    public void start() {
        DefaultMediator.getInstance().register(listener);
    }
    
    @Deprecated
    public void startGCOnMaster() {
        scheduler.start();
        scheduler.schedule(collector, 0, period * 1000);
        fileLogscheduler.start();
        // The file log collector first runs after two days (172,800,000 ms), then every thirty
        // days (2,592,000,000 ms).
        fileLogscheduler.schedule(fileLogsCollector, TimeUnit.DAYS.toSeconds(2) * 1000, TimeUnit.DAYS.toSeconds(30) * 1000);
    }
    
    @Override
    public void stop() {
        scheduler.stop();
        fileLogscheduler.stop();
        DefaultMediator.getInstance().unregister(listener);
    }
    
    @Override
    public String getServiceName() {
        return "process-logger";
    }
    
    
    public List<NodeLog> findNodeLogs(WorkflowTemplate template, long processId, int start, int count) {
        // A count of zero means no page size was given, so the first 25 logs are returned whatever
        // start was.
        if (count == 0) {
            start = 0;
            count = 25;
        }
        // Only nodes reached by a breadth-first walk of the template are passed to the reader as
        // visible.
        List<ProcessLog> list = getLogs(processId, NodeLog.class, findVisibleNodesID(template), start, count, false);
        return list.isEmpty() ? Collections.<NodeLog>emptyList() : getNodeLogs(list);
    }
    
    
    public int getNodeLogCount(WorkflowTemplate template, long processId) {
        return getLogsCount(processId, NodeLog.class, findVisibleNodesID(template));
    }
    
    
    public List<MessageLog> findMessageLogs(long id, long nodeId, long logId, int count, int start, 
            String orderBy, boolean descending) {
        // The whole run is loaded before sorting, so start and count page the sorted result rather
        // than the stored order.
        final List<MessageLog> list = getMessageLogs(id, nodeId, logId, 0, MAX_LIMIT_FOR_LOGS);
        if (list.isEmpty()) {
            return list;
        }
        // A null orderBy sorts by timestamp; any other value must name a SortColumnEnum constant,
        // or valueOf throws IllegalArgumentException.
        SortColumnEnum order = orderBy == null ? SortColumnEnum.timestamp : SortColumnEnum.valueOf(orderBy);
        Collections.sort(list, new Comparator<MessageLog>() {
            @Override
            public int compare(MessageLog m1, MessageLog m2) {
                return MessageLog.compare(m1, m2, order, descending);
            }
        });
        // A count of zero returns everything from start on, since 10000 exceeds the at most 2000
        // logs loaded.
        return (List<MessageLog>) subList(list, start, count == 0 ? 10000 : count);
    }
    
    
    public int getMessageLogsCount(long id, long nodeId, long logid) {
        return getMessageLogs(id, nodeId, logid, 0, MAX_LIMIT_FOR_LOGS).size();
    }
    
    
    public long getCurrentNodeMessageLogId(long id, long nodeId) {
        // With descending order and a count of one the reader yields at most one message log; its
        // id is returned, or 0 when there is none.
        List<ProcessLog> logs = getLogs(id, MessageLog.class, new HashSet<>(Arrays.asList(nodeId)), 0, 1, true);
        ProcessLog log = Iterables.getFirst(logs, null);
        return log == null ? 0 : log.getId();
    }
    
    
    public int[] getTaskNodeIteration(long id, long nodeId, long logid) {
        List<ProcessLog> logs = getLogs(id, NodeLog.class, Sets.newHashSet(nodeId), 0, MAX_LIMIT_FOR_LOGS, false);
        if (logs.isEmpty()) {
            return new int[] {0, 0};
        }
        // Returns the 1-based position of the node log and the total; for logs A, B, C with logid
        // naming B this is {2, 3}. An unknown logid makes indexOf(null) return -1, giving {0,
        // size}.
        return new int[] {logs.indexOf(findById(logs, logid)) + 1, logs.size()};
    }
    
    
    private List<MessageLog> getMessageLogs(long id, long nodeId, long time, int start, int count) {
        List<MessageLog> logs = new ArrayList<>();
        // Node and message logs are read together, so node logs split the message logs into runs.
        List<ProcessLog> list = getLogs(id, types(), Sets.newHashSet(nodeId), start, count);
        if (list.isEmpty()) {
            return logs;
        }
        // When no NodeLog has this id, findById returns null, index is -1 and the scan starts at
        // the first log.
        ProcessLog log = findById(list, time);
        int index = list.indexOf(log);
        for (int i = index + 1; i < list.size(); i++) {
            ProcessLog l = list.get(i);
            if (l instanceof NodeLog) {
                return logs;
            }
            logs.add(MessageLog.class.cast(l));
        }
        return logs;
    }
    
    
    private ProcessLog findById(List<ProcessLog> logs, long id) {
        for (ProcessLog log : logs) {
            // Only NodeLog entries match; a message log with the same id is skipped.
            if (log instanceof NodeLog && log.getId() == id) {
                return log;
            }
        }
        return null;
    }
    
    
    private Set<Long> findVisibleNodesID(WorkflowTemplate template) {
        // A linked set keeps traversal order and drops a node visited twice.
        final Set<Long> nodes = Sets.newLinkedHashSet();
        (template).breadthFirstTraversal(new NodeVisitor() {
            @Override
            public void visit(Node node) {
                nodes.add(node.getId());
            }
        });
        return nodes;
    }
    
    
    /**
     * True when the process has node or message logs.
     */
    public boolean hasLogs(long id) {
        return !logReader.getLogs(id, types()).isEmpty();
    }
    
    
    private Collection<Class<? extends ProcessLog>> types() {
        Collection<Class<? extends ProcessLog>> types = new HashSet<>();
        types.add(NodeLog.class);
        types.add(MessageLog.class);
        return types;
    }
    
    
    @SuppressWarnings("unchecked")
    private List<NodeLog> getNodeLogs(List<ProcessLog> list) {
        List<NodeLog> copy = new ArrayList<>();
        for (ProcessLog log : list) {
            // An entry of any type other than NodeLog throws ClassCastException here.
            copy.add((NodeLog) log);
        }
        return copy;
    }
    
    
    private int getLogsCount(long id, Class<? extends ProcessLog> type, Set<Long> nodeIds) {
        return logReader.count(id, type, nodeIds);
    }
    
    
    private List<ProcessLog> getLogs(long id, Class<? extends ProcessLog> type, Set<Long> nodeIds, 
            int start, int count, boolean descending) {
        return logReader.getLogs(id, type, nodeIds, start, count, descending);
    }
    
    
    private List<ProcessLog> getLogs(long id, Collection<Class<? extends ProcessLog>> types, Set<Long> nodeIds, 
            int start, int count) {
        // This overload always asks the reader for descending order.
        return logReader.getLogs(id, types, nodeIds, start, count, true);
    }
    
    
    private List<?> subList(List<?> list, int start, int count) {
        // The end is clamped to the list size; for 30 logs, start 20 and count 25 return the last
        // 10. Start must not exceed the size, or subList throws IndexOutOfBoundsException.
        int end = list.size() - start < count ? list.size() : start + count;
        return list.subList(start, end);
    }
    
}
