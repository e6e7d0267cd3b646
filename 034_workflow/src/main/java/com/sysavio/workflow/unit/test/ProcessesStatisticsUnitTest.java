/*
 * Tests the statistics endpoint of the processes REST resource, with the registry's static
 * accessor mocked so that the resource reaches a Mockito process search service. The main test
 * stubs every count query to return 3 and checks the per-status values in the JSON map. The other
 * tests check that a malformed start date gets 400 and that a missing or wrong API version header
 * gets 412.
 */
package com.sysavio.workflow.unit.test;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.search.elasticsearch.WFSElasticSearchService;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.rest.services.internal.ProcessesResource;
import com.sysavio.workflow.rest.services.test.RESTUtil;
import com.sysavio.workflow.util.SearchCriteria;

import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

@RunWith(PowerMockRunner.class)
@PrepareForTest(ServiceRegistry.class)
public class ProcessesStatisticsUnitTest {

    private static final String BASE_API_PATH = "/processes/statistics";
    /**
     * These are the keys of the statistics JSON object, one per status.
     */
    private static final String STAUS_CREATED = "created";
    private static final String STAUS_BUSY = "busy";
    private static final String STAUS_RUNNING = "running";
    private static final String STAUS_PAUSED = "paused";
    private static final String STAUS_COMPLETED = "completed";
    private static final String STAUS_CANCELLED = "cancelled";
    private static final String STAUS_BRANCHED = "branched";
    private static final String STAUS_QUEUED = "queued";
    private static final String STAUS_ERROR = "error";
    /**
     * This is twice PROCESSES_COUNT: with every count stubbed to 3, busy is expected to be 6 = 3 +
     * 3, so the test holds only if the resource adds two count results for busy.
     */
    private static final int BUSY_PROCESSES_COUNT = 6;
    private static final int PROCESSES_COUNT = 3;
    /**
     * abc cannot be parsed as a start date.
     */
    private static final String INVALID_START_DATE = "start=abc";

    /**
     * These static fields are replaced by the constructor and by setup before each test.
     */
    private static IProcessSearchService processSearchService;
    private static ServiceRegistry registry;
    private static RESTMockUtil restUtil;

    /**
     * Creates instance of the class and sets the resource to
     * ProcessesResource
     */
    public ProcessesStatisticsUnitTest() {
        restUtil = new RESTMockUtil(ProcessesResource.class);
    }

    /**
     * Mock required services.
     *
     * @throws Exception
     */
    @Before
    public void setup() throws Exception {
        registry = Mockito.mock(ServiceRegistry.class);
        processSearchService = Mockito.mock(WFSElasticSearchService.class);
        PowerMockito.mockStatic(ServiceRegistry.class);
        Mockito.when(ServiceRegistry.getDefault()).thenReturn(registry);
        // Only the process search service is registered; the registry mock returns Mockito's
        // default null for any other lookup.
        Mockito.when(registry.lookup(IProcessSearchService.class)).thenReturn(processSearchService);

    }

    /**
     * Tests the valid response for all processes statistics
     *
     * @throws Exception
     */
    @Test
    public void testProcessStatistics() throws Exception {
        // Every SearchCriteria gets the count 3 whatever status it selects, so any difference
        // among the asserted values comes from how the resource combines or skips counts.
        Mockito.when(processSearchService.expressCount(Matchers.any(SearchCriteria.class)))
                .thenReturn(PROCESSES_COUNT);
        Map<String, Object> response = restUtil.getResponseMap(BASE_API_PATH);
        // Counts are compared as strings such as "3", so the JSON must carry them as strings, not
        // numbers.
        Assert.assertEquals(String.valueOf(PROCESSES_COUNT), response.get(STAUS_PAUSED));
        Assert.assertEquals(String.valueOf(PROCESSES_COUNT), response.get(STAUS_CANCELLED));
        Assert.assertEquals(String.valueOf(PROCESSES_COUNT), response.get(STAUS_COMPLETED));
        Assert.assertEquals(String.valueOf(PROCESSES_COUNT), response.get(STAUS_BRANCHED));
        Assert.assertEquals(String.valueOf(PROCESSES_COUNT), response.get(STAUS_QUEUED));
        Assert.assertEquals(String.valueOf(PROCESSES_COUNT), response.get(STAUS_ERROR));
        Assert.assertEquals(String.valueOf(BUSY_PROCESSES_COUNT), response.get(STAUS_BUSY));
        Assert.assertEquals(String.valueOf(PROCESSES_COUNT), response.get(STAUS_CREATED));
        // Running is expected to be 0 even though every count query returns 3, so the test expects
        // the resource not to take it from a single stubbed count.
        Assert.assertEquals("0", response.get(STAUS_RUNNING));

    }

    /**
     * Tests if invalid start date sent in request parameter in request.
     *
     */
    @Test
    public void testStatisticsWithInvalidStartDateParam() throws Exception {
        // Default headers are sent so that the 400 can come only from the start parameter.
        Assert.assertEquals(400,
                restUtil.executeGet(BASE_API_PATH + "?" + INVALID_START_DATE, RESTUtil.setDefaultHeaders()).getStatus());
    }

    /**
     * Tests if version header is not sent in the request parameter in request.
     *
     */
    @Test
    public void testWhenNoVersionHeaderIsSent() throws Exception {
        // An empty header map means the request carries no X-API-Version header at all.
        Assert.assertEquals(412, restUtil.executeGet(BASE_API_PATH, new HashMap<String, String>()).getStatus());
    }

    /**
     * Tests if incorrect API request received.
     */
    @Test
    public void testInvalidVersionHeader() throws Exception {
        Map<String, String> headers = new HashMap<String, String>();
        // Version 2 is outside what the resource accepts, so 412 is expected just as when the
        // header is missing.
        headers.put("X-API-Version", "2");
        Assert.assertEquals(412, restUtil.executeGet(BASE_API_PATH, headers).getStatus());
    }
}
