/*
 * Drives the processes REST resource through an in-memory RESTEasy dispatcher, with the service
 * registry mocked, and checks one summary listing of a failed process plus three rejected
 * requests. Setup stubs the static ServiceRegistry.getDefault so that the resource's lookups of
 * the process search and template services return Mockito mocks. Each test then stubs what it
 * needs and issues a GET through RESTMockUtil. The summary test feeds one hand-built search result
 * whose root token is in ERROR, and checks that the JSON fields echo the token's node, status,
 * error type and message.
 */
package com.sysavio.workflow.unit.test;

import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.core.WFToken;
import com.sysavio.workflow.core.WFVariable;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.search.elasticsearch.WFSElasticSearchService;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.driver.template.ITemplateService;
import com.sysavio.workflow.rest.services.internal.ProcessesResource;
import com.sysavio.workflow.util.SearchCriteria;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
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

/**
 * PowerMock has to prepare ServiceRegistry so that its static getDefault can be stubbed in setup,
 * because plain Mockito cannot stub static methods.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest(ServiceRegistry.class)
public class ProcessUnitTest {

    private static final String PROVIDER_ID = "providerId";
    private static final String NODE_NAME = "Designed to fail";
    private static final String ERROR_MESSAGE = "by design";
    private static final String TEMPLATE = "FailureTemplate";
    private static final String API_BASE_PATH = "/processes";
    private static final String FIELD_NAME = "processes";
    private static final Long TEMPLATE_ID = 28L;
    private static final int PROCESS_ID = 10;
    private static final String END_DATE = "endDate=";
    private static final String DETAIL = "detail=";
    private static final String BASE_URI = "http://localhost:7070";

    private IProcessSearchService mockSearchService;
    private ITemplateService mockTemplateService;
    /**
     * Although static, it is reassigned by the constructor; JUnit builds a new instance for each
     * test method, so each test gets a fresh utility bound to ProcessesResource.
     */
    private static RESTMockUtil restUtil;

    /**
     * Creates instance of the class and sets the resource to Process
     */
    public ProcessUnitTest() {
        restUtil = new RESTMockUtil(ProcessesResource.class);
    }

    /**
     * Mock necessary services
     *
     * @throws Exception
     */
    @Before
    public void setup() throws Exception {

        mockSearchService = Mockito.mock(WFSElasticSearchService.class);
        mockTemplateService = Mockito.mock(ITemplateService.class);
        // mockStatic must run before the when(ServiceRegistry.getDefault()) call below, or that
        // call would reach the real static method instead of recording a stub.
        PowerMockito.mockStatic(ServiceRegistry.class);
        ServiceRegistry mockRegistry = Mockito.mock(ServiceRegistry.class);
        Mockito.when(ServiceRegistry.getDefault()).thenReturn(mockRegistry);
        Mockito.when(mockRegistry.lookup(IProcessSearchService.class))
            .thenReturn(mockSearchService);
        Mockito.when(mockRegistry.lookup(ITemplateService.class)).thenReturn(mockTemplateService);
    }

    /**
     * Tests the summary view of a failed process
     */
    @Test
    public void filterByTitleId() throws Exception {
        WorkflowTemplate mockTemplate = Mockito.mock(WorkflowTemplate.class);
        // Any search criteria yield a single result with process id 10, built by
        // createSearchResults.
        Mockito.when(mockSearchService.expressSearch(Matchers.any(SearchCriteria.class)))
            .thenReturn(createSearchResults(1, PROCESS_ID, TEMPLATE));
        // Any template name resolves to the same mock template, whose id is 28.
        Mockito.when(mockTemplateService.getTemplateByFullName(Matchers.anyString())).thenReturn(mockTemplate);
        Mockito.when(mockTemplate.getId()).thenReturn(TEMPLATE_ID);
        // getResourcesList sends the default headers, asserts HTTP 200 and returns the list held
        // under the processes field.
        List<Map<String, Object>> resources = restUtil.getResourcesList(
            API_BASE_PATH + "?" + DETAIL + "summary", FIELD_NAME);
        Assert.assertEquals(1, resources.size());
        Map<String, Object> map = resources.get(0);
        Assert.assertEquals(BASE_URI + API_BASE_PATH + "/" + PROCESS_ID, map.get("href"));
        // A prefix check leaves room for any text the resource appends after the template name.
        Assert.assertTrue(map.get("template").toString().startsWith(TEMPLATE));
        // The token stores statuses and error type as enum ordinals, yet these checks expect the
        // enum names ERROR and UNHANDLED_EXCEPTION in the response.
        Assert.assertEquals(ProcessStatus.ERROR.name(), map.get("status"));
        Assert.assertEquals(NODE_NAME, map.get("current"));
        Assert.assertEquals(ErrorCategory.UNHANDLED_EXCEPTION.name(), map.get("errorType"));
        // A suffix check leaves room for any text the resource puts before the error comment.
        Assert.assertTrue(map.get("error").toString().endsWith(ERROR_MESSAGE));
    }

    /**
     * Tests if incorrect API request received.
     */
    @Test
    public void testInvalidVersionHeader() throws Exception {
        Map<String, String> headers = new HashMap<String, String>();
        // Version 2 is expected to be refused with 412 Precondition Failed, and only this header
        // is sent.
        headers.put("X-API-Version", "2");
        Assert.assertEquals(412, restUtil.executeGet(API_BASE_PATH, headers).getStatus());
    }

    /**
     * Tests if incorrect detail parameter sent in request.
     */
    @Test
    public void testInvalidDetailParameter() throws Exception {
        // The valid version header 1 is sent so that the 400 can come only from the unknown detail
        // value.
        String uri = API_BASE_PATH + "?" + DETAIL + "wrongdetail";
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-API-Version", "1");
        Assert.assertEquals(400, restUtil.executeGet(uri, headers).getStatus());
    }

    /**
     * Tests if incorrect End date parameter sent in request.
     */
    @Test
    public void testInvalidEndDateParameter() throws Exception {
        // 10-20a-2015 cannot be parsed as a date, so 400 Bad Request is expected even with a valid
        // version header.
        String uri = API_BASE_PATH + "?" + END_DATE + "10-20a-2015";
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-API-Version", "1");
        Assert.assertEquals(400, restUtil.executeGet(uri, headers).getStatus());
    }

    /**
     * Builds count results with descending ids starting at processId; for example, count 3 with id
     * 10 gives 10, 9, 8, and count 0 gives an empty list.
     */
    private List<WFSearchResult> createSearchResults(int count, int processId, String template) {
        List<WFSearchResult> list = new LinkedList<WFSearchResult>();
        for (int i = 0; i < count; i++) {
            list.add(createSearchResult(processId - i, template));
        }
        return list;
    }

    /**
     * Builds one search result whose root token is in ERROR at NODE_NAME, with an
     * unhandled-exception error type and ERROR_MESSAGE as its comment, plus six process variables.
     */
    private WFSearchResult createSearchResult(int processId, String template) {
        WFSearchResult result = new WFSearchResult();
        result.setProcessId(processId);
        // Priority, like the statuses and error type below, is stored as the ordinal of its enum
        // constant rather than its name.
        result.setPriority(ProcessPriority.valueOf("P20").ordinal());
        result.setSuperProcessTokenId(0L);
        result.setHasFailedBranch(false);
        // create the root token also
        WFToken rootToken = new WFToken();
        rootToken.setTokenId(1L);
        // The token copies the result's process id, so both refer to the same process.
        rootToken.setProcessId(result.getProcessId());
        rootToken.setAdministrativeStatus(ProcessStatus.valueOf("ERROR").ordinal());
        result.setToken(rootToken);
        rootToken.setOperationalStatus(ProcessStatus.valueOf("ERROR").ordinal());
        rootToken.setNodeName(NODE_NAME);
        rootToken.setStartTime(new Date());
        rootToken.setEndTime(new Date());
        rootToken.setErrorType(ErrorCategory.UNHANDLED_EXCEPTION.ordinal());
        rootToken.setErrorComment(ERROR_MESSAGE);
        result.setToken(rootToken);
        WFVariable titleId = new WFVariable();
        titleId.setName("titleId");
        titleId.addValue("28");
        result.addVariable(titleId);
        WFVariable titleBrief = new WFVariable();
        titleBrief.setName("titleBrief");
        titleBrief.addValue("Title brief");
        result.addVariable(titleBrief);
        WFVariable ingestTemplate = new WFVariable();
        ingestTemplate.setName("ingestTemplate");
        ingestTemplate.addValue("CM");
        result.addVariable(ingestTemplate);
        WFVariable isActive = new WFVariable();
        isActive.setName("isActive");
        String isActiveStr = "true";
        isActive.addValue(isActiveStr);
        result.addVariable(isActive);
        // The same string sets both the isActive variable and the result's isActive field.
        result.setIsActive(isActiveStr);
        WFVariable templateId = new WFVariable();
        templateId.setName("templateId");
        templateId.addValue("142");
        result.addVariable(templateId);
        WFVariable providerId = new WFVariable();
        providerId.setName("providerId");
        providerId.addValue(PROVIDER_ID);
        result.addVariable(providerId);
        // The process definition name is the template value that the summary test expects at the
        // start of the template field.
        result.setProcessDefinitionName(template);
        result.setSearchResultCount(1L);
        result.setParentProcessId(0L);
        return result;
    }

}
