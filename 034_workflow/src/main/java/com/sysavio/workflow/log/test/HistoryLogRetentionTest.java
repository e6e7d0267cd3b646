/*
 * Checks that history indices older than a 30-day retention window are gone after startup. Before
 * the test, prepareIndices creates 20 empty history_logs_ indices dated 31 to 50 days back, then
 * calls the inherited start and waits 60 seconds. The test lists every index whose name contains
 * the prefix and asserts that none is past the cutoff; cleanup deletes any that still are and then
 * calls stop.
 */
package com.sysavio.workflow.log.test;

import com.sysavio.workflow.test.SingleStandaloneTestBase;
import com.sysavio.workflow.test.util.ESTransportClient;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.client.AdminClient;
import org.elasticsearch.common.unit.TimeValue;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class HistoryLogRetentionTest extends SingleStandaloneTestBase {

    final private static Logger LOGGER = Logger.getLogger(HistoryLogRetentionTest.class);
    /**
     * Timeout for each index-create and cluster-state call.
     */
    final private static TimeValue TIMEOUT = TimeValue.timeValueSeconds(5);
    final private static String INDEX_PREFIX = "history_logs_";
    final private static int RETENTION_WINDOW_IN_DAYS = 30;
    final private static int NUMBER_OF_INDICES_TO_CREATE = 20;

    private AdminClient adminClient;

    @BeforeClass
    public void prepareIndices() throws InterruptedException, IOException {
        adminClient = ESTransportClient.getTransportClient().admin();
        LOGGER.debug("Creating " + "indicies to be deleted");
        // i from 1 to 20 gives offsets of 31 to 50 days back, and every one of these dates falls
        // before the cutoff.
        for (int i = 1; i <= NUMBER_OF_INDICES_TO_CREATE; i++) {
            try {
                String indexDate = getIndexDateString(i);
                CreateIndexResponse response = adminClient.indices().prepareCreate(INDEX_PREFIX + indexDate).get(TIMEOUT);
                assertTrue(response.isAcknowledged());
            } catch (Throwable t) {
                fail("An error was thrown while creating the indices", t);
            }
        }
        // The indices exist before start is called, so whatever runs at startup already finds
        // them.
        this.start();

        // Giving elasticsearch some time to delete the old indices so they're
        // not found in the test cases
        TimeUnit.SECONDS.sleep(60);
    }

    @AfterClass(alwaysRun = true)
    public void cleanup() {
        try {
            for (String index : this.getHistoryIndices()) {
                // Only indices still past the cutoff are removed, so newer history indices are
                // left in place.
                if (this.shouldBeDeleted(index)) {
                    LOGGER.debug("Deleting process history index : " + index);
                    adminClient.indices().delete(new DeleteIndexRequest(index));
                }
            }
        } catch (Exception e) {
            LOGGER.warn("There was an error when getting the list of indices.", e);
        }
        // stop still runs after an error while listing indices, because that error is caught and
        // only logged.
        this.stop();
    }

    @Test
    public void testVerifyOldIndicesDeletedOnStartup() {
        // List the indices and verify that the old ones were deleted
        try {
            for (String index : this.getHistoryIndices()) {
                LOGGER.info("remaining log index after deletion: " + index);
                assertTrue(!shouldBeDeleted(index), "log index[" + index + "] should be deleted");
            }
        } catch (Exception e) {
            fail("There was an error when getting the list of indices.", e);
        }
    }

    /**
     * For offset 1 the date is 31 days back; the format drops the time of day, so the name parses
     * back to midnight, which is earlier than getCutoffDate's moment 31 days back, and
     * shouldBeDeleted returns true.
     */
    private String getIndexDateString(int offset) {
        Calendar calendar = Calendar.getInstance();
        // Moving the date back to force deletion
        calendar.add(Calendar.DATE, -(RETENTION_WINDOW_IN_DAYS + offset));
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    /**
     * Computed from the current time on each call, including the time of day.
     */
    private Date getCutoffDate() {
        Calendar calendar = Calendar.getInstance();
        // Indices dated before this are outside the retention window
        calendar.add(Calendar.DATE, -(RETENTION_WINDOW_IN_DAYS + 1));
        return calendar.getTime();
    }

    /**
     * Strips the prefix and parses the rest as yyyy-MM-dd; the index counts as expired when
     * midnight of that date is before the cutoff.
     */
    private boolean shouldBeDeleted(String fullIndex) {
        String indexString = fullIndex.substring(INDEX_PREFIX.length());
        Date indexDate;
        try {
            indexDate = new SimpleDateFormat("yyyy-MM-dd").parse(indexString);
            if (indexDate.before(getCutoffDate())) {
                return true;
            } else {
                return false;
            }
        } catch (ParseException e) {
            LOGGER.warn("There was an error parsing the date format of the index " + fullIndex);
        }
        // If the date can't be parsed, keep that index and log a warning message.
        return false;
    }

    /**
     * Reads every concrete index name from the cluster state and keeps the names that contain the
     * prefix anywhere.
     */
    private List<String> getHistoryIndices() {
        List<String> historyIndices = new ArrayList<String>();
        for (String index : adminClient.cluster().prepareState().get(TIMEOUT).getState().getMetaData()
                .getConcreteAllIndices()) {
            if (index.contains(INDEX_PREFIX)) {
                historyIndices.add(index);
            }
        }
        return historyIndices;
    }
}
