/*
 * Archives a batch of parent work orders together with their child work orders. Children are found
 * through the elastic search helper as a child-to-parent map kept in ChildWorkOrders. Parent and
 * child ids are then marked archived in the database, removed from the process cache and marked
 * archived in elastic search, in that order. The ids elastic search hands back are mapped to their
 * parents, and those parent ids are returned as the failures to retry. An exception, or a failure
 * of every id, returns the whole input.
 */
package com.sysavio.workflow.driver.process.archived;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.sysavio.workflow.driver.internal.WorkOrderArchivePersistence;
import com.sysavio.workflow.driver.process.WorkflowProcessCache;
import com.sysavio.workflow.driver.search.elasticsearch.IWFSElasticSearchPersistanceHelper;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class WorkOrderArchiveService implements IWorkOrderArchiveService {
    private final static Logger LOGGER = Logger.getLogger(WorkOrderArchiveService.class);
    public static final String SERVICE_NAME = "Work Order Archive Service";
    private WorkOrderArchivePersistence workOrderArchivePersistence;
    private WorkflowProcessCache processCache;
    private IWFSElasticSearchPersistanceHelper elasticSearchHelper;

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    public void setWorkOrderArchivePersistence(WorkOrderArchivePersistence workOrderArchivePersistence) {
        this.workOrderArchivePersistence = workOrderArchivePersistence;
    }

    public void setProcessCache(WorkflowProcessCache processCache) {
        this.processCache = processCache;
    }

    public void setElasticSearchHelper(IWFSElasticSearchPersistanceHelper elasticSearchHelper) {
        this.elasticSearchHelper = elasticSearchHelper;
    }

    @Override
    public List<Long> archiveWorkOrders(List<Long> parentWoIds) {
        // A null list throws NullPointerException here; an empty one is logged and gives an empty
        // result without touching any store.
        if (parentWoIds.isEmpty()) {
            LOGGER.warn("Work Order IDs isEmpty exit");
            return Collections.emptyList();
        }
        try {
            ChildWorkOrders childWorkOrders = new ChildWorkOrders();
            // The helper's map has child ids as keys and parent ids as values, which is what
            // isChildWorkOrder and getParentId rely on.
            childWorkOrders.setChildWoIdMap(elasticSearchHelper.searchChildWoByParent(parentWoIds));

            // Parents come first in this list, then children, so children are archived in the same
            // bulk calls as their parents.
            List<Long> archiveWoIds = getArchiveWorkOrderIds(parentWoIds, childWorkOrders);

            List<Long> retryList = startArchive(archiveWoIds);

            if (retryList.isEmpty()) {
                return Collections.emptyList();
            } else if (retryList.size() == archiveWoIds.size()) {
                logArchiveFailedWoIDs(parentWoIds);
                return parentWoIds;
            } else {
                return getParentWoByFaildWo(childWorkOrders, retryList);
            }
        } catch (Exception e) {
            // Any failure, including one after the database update or cache removal has already
            // run, reports every input parent as failed.
            LOGGER.error("archive exception:" + e);
            logArchiveFailedWoIDs(parentWoIds);
            return parentWoIds;
        }
    }

    /**
     * The database is updated before the cache and elastic search, so a database exception stops
     * the later two steps; the list elastic search returns becomes the retry list.
     */
    private List<Long> startArchive(List<Long> archiveWoIds) throws Exception {
        if (archiveWoIds.isEmpty()) {
            return archiveWoIds;
        }

        /* update databases status */
        workOrderArchivePersistence.bulkUpdateStatusArchived(archiveWoIds);

        /* remove process from cache */
        processCache.removeWorkflowProcesses(archiveWoIds);

        /* update elastic search status */
        return elasticSearchHelper.bulkUpdateStatusArchived(archiveWoIds);
    }

    private List<Long> getArchiveWorkOrderIds(List<Long> parentWoIds, ChildWorkOrders childWorkOrders) {
        // Copies the input so adding children does not modify the caller's list.
        List<Long> workOrderIdsList = Lists.newArrayList(parentWoIds);
        if (childWorkOrders.isNoEmpty()) {
            workOrderIdsList.addAll(childWorkOrders.getChildSet());
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("archive Work Order IDs:" + workOrderIdsList.toString());
        }
        return workOrderIdsList;
    }

    /**
     * The set collapses duplicates, so two failed children of the same parent yield that parent
     * once; the returned order follows the hash set, not the input.
     */
    private List<Long> getParentWoByFaildWo(ChildWorkOrders childWorkOrders, List<Long> failedWoIds) {
        Set<Long> parentWoIdSet = Sets.newHashSet();
        for (Long id : failedWoIds) {
            if (childWorkOrders.isChildWorkOrder(id)) {
                parentWoIdSet.add(childWorkOrders.getParentId(id));
            } else {
                parentWoIdSet.add(id);
            }
        }
        List<Long> pararentWoIds = Lists.newArrayList(parentWoIdSet);
        logArchiveFailedWoIDs(pararentWoIds);
        return pararentWoIds;
    }

    /**
     * Logs only when there is at least one id, so a fully successful run stays quiet.
     */
    private void logArchiveFailedWoIDs(List<Long> woIds) {
        if (!woIds.isEmpty())
            LOGGER.warn("archived fail work orders id(" + woIds.size() + "):" + woIds.toString());
    }
}
