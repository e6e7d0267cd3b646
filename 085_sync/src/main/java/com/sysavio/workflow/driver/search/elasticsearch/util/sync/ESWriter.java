package com.sysavio.workflow.driver.search.elasticsearch.util.sync;

import com.mediakind.neptune.common.log.TitleWoContextLogger;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Write work order data to ElasticSearch cluster.
 */
public class ESWriter implements Runnable {
    private Logger logger = new TitleWoContextLogger(Logger.getLogger(ESWriter.class));

    /** Process IDs handled by this writer. */
    private List<Long> woIds;

    /** Parent synchronizer, used as a source of work order data. */
    private ESSynchronizer parent;

    /**
     * Constructor
     * @param woIds Work order (process) IDs to write to ES
     * @param parent owner
     */
    public ESWriter(List<Long> woIds, ESSynchronizer parent) {
        this.woIds = woIds;
        this.parent = parent;
    }

    /**
     * Main entry point for thread processing
     */
    @Override
    public void run() {
        // Catching everything keeps one bad batch from ending the executor thread. The IDs are
        // logged so that batch can be found.
        try {
            long startEx = System.currentTimeMillis();
            /* Save wo IDs to ES */
            parent.save(woIds);

            // The guard avoids building the string of up to 10000 IDs when INFO is off.
            if (logger.isInfoEnabled()) {
                logger.info("Time taken [" + (System.currentTimeMillis() - startEx)
                    + "] to perform save " + woIds.size()
                    + " records to ES. woIds:\n " + woIds);
            }
        } catch (Exception e) {
            logger.error("Failed saving to ES ids:" + woIds  , e);
            e.printStackTrace(System.out);
        }
    }

    public List<Long> getWoIds() {
        return woIds;
    }

}
