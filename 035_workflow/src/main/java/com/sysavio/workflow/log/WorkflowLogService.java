/*
 * Serves a process's node and message logs from a per-process directory under the root directory,
 * and wires up the listener and cleanup job that feed and trim that directory. The constructor
 * builds a LogEventListener over an EventSerializer on the root, plus a GarbageCollector that is
 * given a Finder. start registers the listener with the shared mediator, startGCOnMaster runs the
 * collector on a single scheduler, and stop undoes both. Each query first checks hasLogs and
 * returns an empty or zero answer when the process has no directory. Otherwise it reads through a
 * fresh LogReader, filtering by node ids and log type, and sorts or pages the results.
 */
package com.sysavio.workflow.log;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.graph.NodeVisitor;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.log.entities.MessageLog;
import com.sysavio.workflow.log.file.Directories;
import com.sysavio.workflow.log.file.GarbageCollector;
import com.sysavio.workflow.log.file.LogReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.SessionFactory;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.log.NodeLog;
import org.jbpm.logging.log.ProcessLog;

public class WorkflowLogService implements Service {
	private LogEventListener listener;
	private GarbageCollector collector;
	private Scheduler<Void> scheduler;
	private String dir;
	private long period;
	
	public WorkflowLogService(SessionFactory factory, String rootdir, Long period, Long window, int threads) {
		Finder finder = new Finder(factory);
		this.listener = new LogEventListener(new EventSerializer(rootdir), threads);
		this.collector = new GarbageCollector(rootdir, window, finder);
		this.scheduler = new Scheduler<Void>("log-delete", 1, 1);
		this.period = period;
		this.dir = rootdir;
	}
	
	public void start() {
		DefaultMediator.getInstance().register(listener);
	}
	
	public void startGCOnMaster() {
		scheduler.start();
		// Runs the collector at once and then repeatedly, with period multiplied by 1000. start
		// does not call this, so the collector runs only on instances where this method is
		// invoked.
		scheduler.schedule(collector, 0, period * 1000);		
	}
	
	public void stop() {
		scheduler.stop();
		DefaultMediator.getInstance().unregister(listener);		
	}
	
	public String getServiceName() {
		return "process-logger";
	}

	public List<NodeLog> findNodeLogs(WorkflowTemplate template, long processId, int start, int count) {
		if (!hasLogs(processId)) {
			return Collections.emptyList();
		}
		
		// A count of zero means the first page of 25 entries, whatever start was passed.
		if (count == 0) {
			start = 0;
			count = 25;
		}
			
		List<ProcessLog> list = getLogs(processId, NodeLog.class, nodeIds(template), start, count, false);
		return getNodeLogs(list);
	}

	public int getNodeLogCount(WorkflowTemplate template, long processId) {
		if (!hasLogs(processId)) {
			return 0;
		}
		
		return getLogsCount(processId, NodeLog.class, nodeIds(template));
	}
	
	public List<MessageLog> findMessageLogs(final long id, long nodeId, long logid, int count, int start, String orderBy, final boolean descending) {
		if (!hasLogs(id)) {
			return Collections.emptyList();
		}
		
		// Every message log for the node is read and sorted in memory before paging, and a count
		// of zero keeps all entries from start on. An orderBy that names no SortColumnEnum
		// constant makes valueOf throw IllegalArgumentException.
		if (count == 0)
			count = Integer.MAX_VALUE;
		
		List<MessageLog> list = getMessageLogs(id, nodeId, logid, 0, Integer.MAX_VALUE);
		
		// Sort the list of MessageLogs
		final SortColumnEnum order = (orderBy == null) ? SortColumnEnum.timestamp : SortColumnEnum.valueOf(orderBy);
		
		Collections.sort(list, new Comparator<MessageLog>() {
			public int compare(MessageLog m1, MessageLog m2) {
				return MessageLog.compare(m1, m2, order, descending);
			}
		});
		
		return (List<MessageLog>)subList(list, start, count);		
	}

	
	public int getMessageLogsCount(long id, long nodeId, long logid) {
		if (!hasLogs(id)) {
			return 0;
		}
		
		return getMessageLogs(id, nodeId, logid, 0, Integer.MAX_VALUE).size();
	}
	
	public long getCurrentNodeMessageLogId(long id, long nodeId) {
		if (!hasLogs(id)) {
			return 0;
		}
		
		// Reads only the first MessageLog for the node in descending order; 0, not -1, means none
		// was found.
		List<ProcessLog> logs = getLogs(id, MessageLog.class, new HashSet<Long>(Arrays.asList(nodeId)), 0, 1, true);
		if (logs.isEmpty()) {
			return 0;
		}
		
		return logs.get(0).getId();
	}
	
	public int[] getTaskNodeIteration(long id, long nodeId, long logid) {
		if (!hasLogs(id)) {
			return new int[] {0, 0};
		}
		
		List<ProcessLog> logs = getLogs(id, NodeLog.class, new HashSet<Long>(Arrays.asList(nodeId)), 0, Integer.MAX_VALUE, false);
		// The position is 1-based among the node's NodeLogs. With logs a, b, c and the logid of b
		// this gives {2, 3}. An unknown logid makes indexOf(null) return -1, giving {0, 3}.
		return new int[] {logs.indexOf(findById(logs, logid)) + 1, logs.size()};
	}
	
	/**
	 * Collects the message logs that follow the node log with the given id, up to the next node log.
	 */
	private List<MessageLog> getMessageLogs(long id, long nodeId, long time, int start, int count) {
		List<MessageLog> logs = new ArrayList<MessageLog>();
		List<ProcessLog> list = getLogs(id, types(), new HashSet<Long>(Arrays.asList(nodeId)), start, count, true);
		ProcessLog log = findById(list, time);
		// If no NodeLog has the id passed as time, index is -1 and collection starts at the list's
		// first entry.
		int index = list.indexOf(log);
		for (int i = index + 1; i < list.size(); ++i) {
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
			// Only NodeLog entries can match, so a MessageLog with the same id is skipped.
			if (log instanceof NodeLog && log.getId() == id)
				return log;
		}
		
		return null;
	}
	
	private Set<Long> nodeIds(WorkflowTemplate template) {
    	final Set<Long> set = new HashSet<Long>();
	    template.breadthFirstTraversal(new NodeVisitor() {
            public void visit(Node node) {
                set.add(node.getId());
            }
        });
	    
	    return set;
	}
	
	private Collection<Class<? extends ProcessLog>> types() {
		Collection<Class<? extends ProcessLog>> types = new HashSet<Class<? extends ProcessLog>>();
		types.add(NodeLog.class);
		types.add(MessageLog.class);
		return types;
	}

	private List<NodeLog> getNodeLogs(List<ProcessLog> list) {
		List<NodeLog> copy = new ArrayList<NodeLog>();
		for (ProcessLog log : list) {
			copy.add(NodeLog.class.cast(log));
		}
		return copy;
	}
	
	private int getLogsCount(long id, Class<? extends ProcessLog> type, Set<Long> nodeIds) {
		return new LogReader(dir).count(id, type, nodeIds);
	}

	
	private List<ProcessLog> getLogs(long id, Class<? extends ProcessLog> type, Set<Long> nodeIds, int start, int count, boolean descending) {
		return new LogReader(dir).getLogs(id, type, nodeIds, start, count, descending);
	}

	private List<ProcessLog> getLogs(long id, Collection<Class<? extends ProcessLog>> types, Set<Long> nodeIds, int start, int count, boolean descending) {
		return new LogReader(dir).getLogs(id, types, nodeIds, start, count, descending);
	}
	
	public boolean hasLogs(long id) {
		// Each process id maps to its own directory under the root, and a missing directory means
		// no logs.
		File f = Directories.directoryFor(dir, id);
		return f.exists() && f.isDirectory();
	}
	
	private List<?> subList(List<?> list, int start, int count) {
		// Clamps end to the list size without adding start + count when that would pass the size,
		// so count = Integer.MAX_VALUE does not overflow. With size 10, start 2 and count 5, end
		// is 7; with start 8, end is 10.
		int end = (list.size() - start < count) ? list.size() : start + count;
		return list.subList(start, end);
	}
}
