/*
 * Reads jBPM process logs kept under a local root directory, one directory per id, and filters
 * them by token, node and log id. Subclasses supply downloading and id lookup. Each read opens a
 * new FileLogReader, and several queries first check that the id's directory exists, answering
 * empty or zero when it does not. saveLogs copies per-id directories elsewhere and works only in
 * off-line mode.
 */
package com.sysavio.workflow.log;

import com.sysavio.workflow.core.CMSServer;
import com.sysavio.workflow.core.SearchMode;
import com.sysavio.workflow.core.WorkOrder;
import com.sysavio.workflow.log.entities.MessageLog;
import com.sysavio.workflow.log.file.Directories;
import com.sysavio.workflow.log.file.FileLogReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.jbpm.graph.log.NodeLog;
import org.jbpm.logging.log.ProcessLog;

public abstract class AbstractWorkflowLogService implements IWorkflowLogService {

    private final static Logger logger = Logger.getLogger(AbstractWorkflowLogService.class);

    /**
     * Root of the per-id log directories; saveLogs and every read resolve their paths under it.
     */
    protected String localLogDir;

    protected CMSServer appServer;

    protected SearchMode mode;

    protected static final String SUPER_STATE_TAG = "super-state";

    public AbstractWorkflowLogService(String rootdir, CMSServer server, SearchMode mode) {
        this.localLogDir = rootdir;
        this.appServer = server;
        this.mode = mode;
    }

    protected CMSServer getServer() {
        return appServer;
    }

    @Override
    public boolean downloadLogFiles(Long id) {
        return downloadLogFiles(Arrays.asList(id));
    }

    @Override
    public abstract boolean downloadLogFiles(final List<Long> workorderIds);

    @Override
    public abstract List<Long> getWorkorderIds(Long id);

    /**
     * Only off-line mode may save. Each copy keeps the part of the source path after localLogDir,
     * so this relies on processLogDir returning a path under that root. A missing directory only
     * logs a warning, and a failed copy makes the result false while the loop goes on.
     */
    @Override
    public boolean saveLogs(List<Long> workorderIds, String saveToDir) {
        boolean success = true;
        if (mode != SearchMode.MODE_OFF_LINE) {
            logger.warn("invalid search mode when saveLogs!");
            return false;
        }
        for (Long id : workorderIds) {
            String sourceDir = processLogDir(localLogDir, id);
            String destDir = saveToDir + File.separator + sourceDir.substring(localLogDir.length());
            try {
                if (new File(sourceDir).exists()) {
                    logger.info("copying " + sourceDir + " to " + destDir);
                    FileUtils.copyDirectory(new File(sourceDir), new File(destDir));
                } else {
                    logger.warn("No logs found for workorder: " + id);
                }
            } catch (IOException e) {
                logger.warn("unable to copy dir " + sourceDir + " to " + destDir);
                success = false;
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Node logs whose node id is not in the definition are removed from the fresh list that
     * getNodeLogs returns.
     */
    @Override
    public List<NodeLog> findNodeLogs(WorkOrder process) {
        if (!hasLogs(process.getProcessInstanceId()))
            return Collections.emptyList();

        List<NodeLog> list = getNodeLogs(process.getProcessInstanceId());
        filterByNodeIDs(list, process.getDefinition().nodeIds());
        return list;
    }

    /**
     * tokenId is passed to getMessageLogs(long) as the log directory id; entries that are not
     * MessageLog are dropped.
     */
    @Override
    public List<MessageLog> findMessageLogs(long tokenId) {
        List<MessageLog> list = new ArrayList<MessageLog>();
        List<ProcessLog> logs = getMessageLogs(tokenId);
        for (int i = 0; i < logs.size(); i++) {
            ProcessLog l = logs.get(i);
            if (l instanceof MessageLog)
                list.add(MessageLog.class.cast(l));
        }
        return list;
    }

    /**
     * A count of 0 means no limit. orderBy must name a SortColumnEnum constant or valueOf throws,
     * and null sorts by timestamp. Example: 25 logs with start 10 and count 0 return entries 10 to
     * 24.
     */
    protected List<MessageLog> findMessageLogs(long id, long tokenId, long nodeId, long logid, int count,
            int start, String orderBy, boolean descending) {
        if (!hasLogs(id))
            return Collections.emptyList();

        if (count == 0)
            count = Integer.MAX_VALUE;
        List<MessageLog> list = getMessageLogs(id, tokenId, nodeId, logid);

        final SortColumnEnum order = (orderBy == null ? SortColumnEnum.timestamp : SortColumnEnum
                .valueOf(orderBy));

        Collections.sort(list, new Comparator<MessageLog>() {

            @Override
            public int compare(MessageLog m1, MessageLog m2) {
                return MessageLog.compare(m1, m2, order, descending);
            }
        });
        return (List<MessageLog>) subList(list, start, count);
    }

    protected int getMessageLogsCount(long id, long tokenId, long nodeId, long logid) {
        if (!hasLogs(id))
            return 0;
        return getMessageLogs(id, tokenId, nodeId, logid).size();
    }

    /**
     * Returns the id of the last message log for this token and node in reader order, or 0 when
     * there are none or there is no directory.
     */
    protected long getCurrentNodeMessageLogId(long id, long tokenId, long nodeId) {
        if (!hasLogs(id))
            return 0;
        List<ProcessLog> logs = filterByTokenNode(getMessageLogs(id), tokenId, nodeId);
        if (logs.isEmpty())
            return 0;
        Collections.reverse(logs);
        return logs.get(0).getId();
    }

    /**
     * Gives the one-based position of node log logid among this token and node's node logs. An
     * unknown logid makes indexOf(null) return -1, so the result is 0. Example: visits logged as
     * 4, 9 and 17 give 2 for logid 9.
     */
    protected int getNodeIteration(long id, long tokenId, long nodeId, long logid) {
        if (!hasLogs(id))
            return 0;
        List<ProcessLog> logs = filterByTokenNode(getLogs(id, NodeLog.class), tokenId, nodeId);
        return logs.indexOf(findById(logs, logid)) + 1;
    }

    /**
     * -1 marks a missing directory, unlike 0, which means the node was never visited.
     */
    protected int getNodeNumIterations(long id, long tokenId, long nodeId) {
        if (!hasLogs(id))
            return -1;
        List<ProcessLog> logs = filterByTokenNode(getLogs(id, NodeLog.class), tokenId, nodeId);
        return logs.size();
    }

    /**
     * Reverses the combined node and message logs, then collects the entries after node log time
     * up to the next node log, which are the messages logged before it in reader order. Example:
     * N1 M2 M3 N4 M5 with time 4 reverses to M5 N4 M3 M2 N1 and returns M3 and M2. If time matches
     * no node log, the index is -1 and collection starts at the front.
     */
    protected List<MessageLog> getMessageLogs(long id, long tokenId, long nodeId, long time) {
        List<MessageLog> logs = new ArrayList<MessageLog>();
        List<ProcessLog> list = filterByTokenNode(getLogs(id, types()), tokenId, nodeId);
        Collections.reverse(list);
        ProcessLog log = findById(list, time);
        int index = list.indexOf(log);
        for (int i = index + 1; i < list.size(); i++) {
            ProcessLog l = list.get(i);
            if (l instanceof NodeLog) // the next node log ends this iteration's messages
                return logs;
            logs.add(MessageLog.class.cast(l));
        }

        return logs;
    }

    /* Helper Methods */

    protected List<ProcessLog> filterByTokenNode(List<ProcessLog> logs, long tokenId, long nodeId) {
        // Node ids come from the numeric node name; logs of other types keep nid 0 and match only
        // when nodeId is 0.
        List<ProcessLog> list = new ArrayList<ProcessLog>();
        for (ProcessLog l : logs) {
            long tid = l.getToken().getId(), nid = 0;
            if (l instanceof NodeLog)
                nid = Long.valueOf(NodeLog.class.cast(l).getNode().getName());
            else if (l instanceof MessageLog)
                nid = Long.valueOf(MessageLog.class.cast(l).getLog().getNode().getName());

            if (tid == tokenId && nodeId == nid)
                list.add(l);
        }
        return list;
    }

    /**
     * Only node logs can match, so the id of a message log returns null.
     */
    protected ProcessLog findById(List<ProcessLog> logs, long id) {
        for (ProcessLog log : logs) {
            if ((log instanceof NodeLog) && log.getId() == id)
                return log;
        }
        return null;

    }

    /**
     * Removes through the iterator, so the list must be modifiable.
     */
    protected void filterByNodeIDs(List<NodeLog> list, Set<Long> nodes) {
        for (Iterator<NodeLog> i = list.iterator(); i.hasNext();) {
            NodeLog log = i.next();
            Long nodeId = Long.valueOf(log.getNode().getName());
            if (!nodes.contains(nodeId))
                i.remove();
        }
    }

    /* Protected functions */
    protected Collection<Class<? extends ProcessLog>> types() {
        // Requesting both types in one read keeps message logs in place between node logs, which
        // getMessageLogs(long, long, long, long) relies on.
        Collection<Class<? extends ProcessLog>> types = new HashSet<Class<? extends ProcessLog>>();
        types.add(NodeLog.class);
        types.add(MessageLog.class);
        return types;
    }

    /**
     * Copies into a new modifiable list, which findNodeLogs then filters in place.
     */
    protected List<NodeLog> getNodeLogs(long id) {
        List<ProcessLog> list = getLogs(id, NodeLog.class);
        List<NodeLog> copy = new ArrayList<NodeLog>();
        for (ProcessLog log : list) {
            copy.add((NodeLog) log);
        }
        return copy;
    }

    protected List<ProcessLog> getMessageLogs(long id) {
        return getLogs(id, MessageLog.class);
    }

    protected List<ProcessLog> getLogs(long id, Class<? extends ProcessLog> type) {
        return new FileLogReader(localLogDir).getLogs(id, Collections.<Class<? extends ProcessLog>> singletonList(type));
    }

    protected List<ProcessLog> getLogs(long id, Collection<Class<? extends ProcessLog>> types) {
        return new FileLogReader(localLogDir).getLogs(id, types);
    }

    protected boolean hasLogs(long id) {
        File f = Directories.directoryFor(localLogDir, id);
        return f.exists() && f.isDirectory();
    }

    protected String processLogDir(String rootDir, long id) {
        return Directories.pathFor(rootDir, id);
    }

    protected List<?> subList(List<?> list, int start, int count) {
        // Taking size when fewer than count entries remain avoids the overflow that start + count
        // would cause with count Integer.MAX_VALUE; a start past the end makes subList throw.
        int end = list.size() - start < count ? list.size() : start + count;
        return list.subList(start, end);
    }

}
