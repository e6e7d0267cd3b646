/*
 * Tests the template listing endpoint through a mock REST client by sending GET requests with
 * paging, category and filter parameters and checking the status code and body. For successful
 * calls the expected result is rebuilt from the template service. The latest templates are sorted
 * newest first by creation date, narrowed by a Category annotation and then sliced by start and
 * count. The response's total, start, count and next, prev and first links, and each listed entry,
 * are compared against that slice. Bad parameters must give 400, and a missing or unsupported
 * version header must give 412.
 */
package com.sysavio.workflow.rest.services.test;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.driver.template.ITemplateService;
import com.sysavio.workflow.rest.services.internal.TemplatesResource;
import com.sysavio.workflow.test.util.TestUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonMappingException;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.testng.annotations.Test;

/**
 *This test validates the templates GET method call
 */
@Test(groups = { "normal" })
public class TemplateResourceGetListTest extends RESTServiceMockTestBase {

	private static final String BASE_API_PATH = "/templates";
	private static final String CATEGORY_ALL = "all";
	private static final String CATEGORY_DISTRIBUTION = "Distribution";
	private static final String TEMPLATES = "templates";

	public TemplateResourceGetListTest() {
		super(TemplatesResource.class);
	}

	@Test
	public void testTemplateGetAll() throws Exception {
		String uri = BASE_API_PATH;
		MockHttpResponse response = execute(uri, RESTUtil.setDefaultHeaders(),
				MockRequestType.GET);
		assertEquals(response.getStatus(), 200);
		// With no query parameters the endpoint is expected to apply its defaults of start 0 and
		// count 10.
		verifyResponseFields(response, 0,
				10, CATEGORY_ALL, uri);
	}

	@Test
	public void testTemplateGetAllWithStartAndCountParam() throws Exception {
		String uri = BASE_API_PATH + "?count=3&start=1";
		MockHttpResponse response = execute(uri, RESTUtil.setDefaultHeaders(),
				MockRequestType.GET);
		assertEquals(response.getStatus(), 200);
		// Expects the page to hold entries 1 to 3 of the full sorted list, and the links are
		// checked against that window.
		verifyResponseFields(response, 1, 3, CATEGORY_ALL, uri);
	}

	@Test
	public void testTemplateGetAllWithCountAndCategoryParam() throws Exception {
		// Category matching is done by substring on Category annotations, so the expected list
		// comes from getTemplatesByCategory rather than from the full list.
		String uri = BASE_API_PATH + "?count=6&category="
				+ CATEGORY_DISTRIBUTION;
		MockHttpResponse response = execute(uri, RESTUtil.setDefaultHeaders(),
				MockRequestType.GET);
		assertEquals(response.getStatus(), 200);
		verifyResponseFields(response, 0, 6, CATEGORY_DISTRIBUTION, uri);
	}

	@Test
	public void testTemplateGetAllWithInvalidFilter() throws Exception {
		// The filter value is built into a full URL by TemplateQueryBuilder, and only the status
		// is checked.
		assertEquals(queryStatus(filterQuery("invalid").build()),
				400);
	}

	@Test
	public void testTemplateGetAllWithInvalidStartParam() throws Exception {
		String uri = BASE_API_PATH + "?start=-1";
		MockHttpResponse response = execute(uri, RESTUtil.setDefaultHeaders(),
				MockRequestType.GET);
		assertEquals(response.getStatus(), 400);
	}

	@Test
	public void testTemplateGetAllWithInvalidCountParam() throws Exception {
		String uri = BASE_API_PATH + "?count=-1";
		MockHttpResponse response = execute(uri, RESTUtil.setDefaultHeaders(),
				MockRequestType.GET);
		assertEquals(response.getStatus(), 400);
	}

	@Test
	public void testTemplateGetAllWithInvalidDetailParam() throws Exception {
		// A timestamp number is not a detail level the endpoint accepts, so the request must be
		// rejected with 400.
		String uri = BASE_API_PATH + "?detail=" + System.currentTimeMillis();
		MockHttpResponse response = execute(uri, RESTUtil.setDefaultHeaders(),
				MockRequestType.GET);
		assertEquals(response.getStatus(), 400);
	}

	@Test
	public void testWhenNoVersionHeaderIsSent() throws Exception {
		String uri = BASE_API_PATH;
		// An empty header map sends no X-API-Version at all, and the server must refuse it with
		// 412 before doing any listing.
		MockHttpResponse response = execute(uri, new HashMap<String, String>(),
				MockRequestType.GET);
		assertEquals(response.getStatus(),
				412);
	}

	@Test
	public void testInvalidVersionHeader() throws Exception {
		String uri = BASE_API_PATH;
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-API-Version", "2");
		MockHttpResponse response = execute(uri, headers, MockRequestType.GET);
		assertEquals(response.getStatus(),
				412);
	}

	private void verifyResponseFields(MockHttpResponse response, int start,
			int count, String category, String uri)
			throws JsonParseException, JsonMappingException, IOException {
		// The expected total is the size of the whole filtered list, not the page, so paging
		// checks and entry checks use the same source.
		verifyPagingParametersInResponse(RESTUtil.deserialize(response), start,
				count, getTemplatesByCategory(category).size(), uri);
		VerifyTemplatesList(response, start, count, category);
	}

	@SuppressWarnings("unchecked")
	private void verifyPagingParametersInResponse(
			Map<String, Object> responseMap, int start, int count,
			int expectedtotal, String uri) throws JsonParseException,
			JsonMappingException, IOException {
		// The value is turned into text and parsed, so it works whatever numeric type the JSON
		// mapper produced.
		int total = Integer.valueOf(responseMap.get("total")
				.toString());
		assertEquals(total, expectedtotal);
		assertEquals(responseMap.get("start"), Integer.valueOf(start));
		assertEquals(responseMap.get("count"), Integer.valueOf(count));
		// validate next
		if (total > start + count) {
			assertEquals(responseMap.get("next"), "http://localhost:8081"
					+ RESTUtil.getExpectedUrl(uri, start, start + count));
		} else {
			assertFalse(responseMap.containsKey("next"));
		}

		// validate for first and prev
		if (start > 0) {
			// Prev is clamped at 0. For example, with start 1 and count 3, 1 - 3 < 0, so prev
			// points to offset 0 instead of -2.
			if (start - count < 0) {
				assertEquals(responseMap.get("prev"), "http://localhost:8081"
						+ RESTUtil.getExpectedUrl(uri, start, 0));
			} else {
				assertEquals(responseMap.get("prev"), "http://localhost:8081"
						+ RESTUtil.getExpectedUrl(uri, start, start - count));
			}
			assertEquals(responseMap.get("first"), "http://localhost:8081"
					+ RESTUtil.getExpectedUrl(uri, start, 0));
		} else {
			// On the first page (start 0) both prev and first must be absent.
			assertFalse(responseMap.containsKey("prev"));
			assertFalse(responseMap.containsKey("first"));

		}
	}

	@SuppressWarnings("unchecked")
	private void VerifyTemplatesList(MockHttpResponse response, int start,
			int count, String category) throws JsonProcessingException,
			IOException {
		List<Map<String, Object>> templatesListMap = (List<Map<String, Object>>) RESTUtil
				.getComplexFieldValues(response.getContentAsString(),
						TEMPLATES);
		List<WorkflowTemplate> templates = getTemplatesByCategory(category);
		// The end is clamped to the list size, and a start at or past it yields an empty
		// expectation instead of a subList error. For example, with size 5, start 7 and count 3,
		// endIndex is 5 and 7 < 5 fails, so the list is empty.
		int endIndex = Math.min(templates.size(), start + count);
		if (start < endIndex) {
			templates = templates.subList(start, endIndex);
		} else {
			templates = Collections.emptyList();
		}
		// Only size and membership are checked, so the order of entries within the page is not
		// asserted.
		assertEquals(templates.size(), templatesListMap.size());
		for (WorkflowTemplate template : templates) {
			boolean foundMatch = false;
			for (Map<String, Object> templatesMap : templatesListMap) {
				// The response carries ids as strings, so the numeric id is converted before
				// comparing.
				if (templatesMap.get("id").equals(
						String.valueOf(template.getId()))) {
					foundMatch = true;
					assertEquals(templatesMap.get("name"),
							template.getName());
					assertTrue(templatesMap.get("href").toString()
							.contains("/templates/" + template.getId()));
					assertEquals(templatesMap.get("version"),
							template.getVersion());
				}
			}
			if (!foundMatch) {
				fail("The Response was missing a template entry for id: "
						+ template.getId());
			}
		}

	}

	private List<WorkflowTemplate> getTemplatesList() {
		return TestUtil.getService(ITemplateService.class)
				.getLatestTemplates();
	}

	private List<WorkflowTemplate> getSortedTemplatesList() {
		List<WorkflowTemplate> templates = getTemplatesList();
		// Sorts the list returned by the service in place, using the newest-first order the
		// endpoint is expected to apply before paging.
		Collections.sort(templates, defaultComparator());
		return templates;
	}

	private Comparator<WorkflowTemplate> defaultComparator() {
		return new Comparator<WorkflowTemplate>() {
			@Override
			public int compare(WorkflowTemplate t1, WorkflowTemplate t2) {
				// The arguments are reversed (t2 against t1), so later creation dates come first.
				return t2.getCreateDate().compareTo(t1.getCreateDate());
			}
		};
	}

	private List<WorkflowTemplate> getTemplatesByCategory(String category) {
		List<WorkflowTemplate> templatesByCategory = new ArrayList<WorkflowTemplate>();
		// The "all" category skips filtering and returns the whole sorted list.
		if (CATEGORY_ALL.equals(category)) {
			return getSortedTemplatesList();
		}
		for (WorkflowTemplate template : getSortedTemplatesList()) {
			for (String annotation : template.getAnnotations("Category")) {
				// The break stops a template with several matching annotations from being added
				// more than once.
				if (annotation.contains(category)) {
					templatesByCategory.add(template);
					break;
				}
			}

		}
		return templatesByCategory;
	}

	private AbstractQueryBuilder filterQuery(String value) {
		return queryBuilder().filter(value);
	}

	private AbstractQueryBuilder idQuery(String id) {
		return queryBuilder().id(id).detail("full");
	}

	private List<Map<String, Object>> doQuery(AbstractQueryBuilder builder)
			throws IOException {
		return getResourcesList(builder.build(), TEMPLATES);
	}

	private int queryStatus(String url) {
		return executeGet(url, RESTUtil.setDefaultHeaders()).getStatus();
	}

	private TemplateQueryBuilder queryBuilder() {
		// This base URL matches the host prefix the link assertions above expect.
		return new TemplateQueryBuilder("http://localhost:8081");
	}
}
