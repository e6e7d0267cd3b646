/*
 * Tests the single-template GET endpoint. Each success test looks up a named template through the
 * template service, requests /templates/{id}, expects 200 and compares the response with that
 * template. The comparison covers the scalar fields, protection key names, selector keys,
 * annotations and start task variables, and one test also checks resource groups. Other tests
 * expect 412 when the version header is missing or unsupported and 404 for an unknown id. The
 * listed-value checks use containsAll, so extra values in the response do not fail them; task
 * variables, by contrast, must match in count as well.
 */
package com.sysavio.workflow.rest.services.test;

import com.sysavio.workflow.auth.domain.ProtectionKey;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.driver.template.ITemplateService;
import com.sysavio.workflow.rest.services.internal.TemplatesResource;
import com.sysavio.workflow.test.util.TestUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.testng.annotations.Test;

/**
 *This test validates the templates/{id} GET method call
 */
@Test(groups = { "normal" })
public class TemplateResourceTest extends RESTServiceMockTestBase {
	
	// Names of templates the tests expect to be loaded already, each picked to exercise one part
	// of the response.
	private static final String DEFAULT_TEMPLATE = "variable-default-value-assigned-template";
	private static final String SELECTOR_KEY_TEMPLATE = "blank-template";
	private static final String ANNOTATIONS_TEMPLATE = "Title Distribution";
	private static final String RESOURCE_GROUPS_TEMPLATE = "list-index-superstate-template";

	// The trailing slash lets the template id be appended directly to form the resource URI.
	private static final String BASE_API_PATH = "/templates/";
	private static final String VERSION = "X-API-Version";
	private static final String SELECTORS = "selectors";
	private static final String PROTECTION_KEYS = "protectionKeys";
	private static final String ANNOTATIONS = "annotations";
	private static final String VARIABLES = "variables";
	private static final String RESOURCE_GROUPS = "resourceGroups";
	
	public TemplateResourceTest() {
		super(TemplatesResource.class);
	}
	
	@Test
	public void testTemplateGetForVariables() throws Exception {
		WorkflowTemplate template = TestUtil.getTemplateService().getTemplateByName(DEFAULT_TEMPLATE);
		String uri = BASE_API_PATH + template.getId();
		MockHttpResponse response = execute(uri, RESTUtil.setDefaultHeaders(), MockRequestType.GET);
		assertEquals(response.getStatus(), 200);
		verifyResponseFields(response, template);
	}

	@Test
	public void testTemplateGetForSelectors() throws Exception {
		ITemplateService templateService = TestUtil.getTemplateService();
		WorkflowTemplate template = templateService.getTemplateByName(SELECTOR_KEY_TEMPLATE);
		 String uri = BASE_API_PATH + template.getId();
		 MockHttpResponse response = execute(uri, RESTUtil.setDefaultHeaders(), MockRequestType.GET);
		 assertEquals(response.getStatus(), 200);
		 verifyResponseFields(response, template);
	}
	
	@Test
	public void testTemplateGetForAnnotations() throws Exception {
		WorkflowTemplate template = TestUtil.getTemplateService().getTemplateByName(ANNOTATIONS_TEMPLATE);
		 String uri = BASE_API_PATH + template.getId();
		 MockHttpResponse response = execute(uri, RESTUtil.setDefaultHeaders(), MockRequestType.GET);
		 assertEquals(response.getStatus(), 200);
		 verifyResponseFields(response, template);
	}
	
	@Test
	public void testTemplateGetForResourceGroups() throws Exception {
		WorkflowTemplate template = TestUtil.getTemplateService().getTemplateByName(RESOURCE_GROUPS_TEMPLATE);
		 String uri = BASE_API_PATH + template.getId();
		 MockHttpResponse response = execute(uri, RESTUtil.setDefaultHeaders(), MockRequestType.GET);
		 assertEquals(response.getStatus(), 200);
		 verifyResponseFields(response, template);
		 verifyResourceGroups(response);
	}
	
	@Test
	public void testWhenNoVersionHeaderIsSent() throws Exception {
		WorkflowTemplate template = TestUtil.getTemplateService().getTemplateByName(DEFAULT_TEMPLATE);
		String uri = BASE_API_PATH + template.getId();
		MockHttpResponse response = execute(uri, new HashMap<String, String>(), MockRequestType.GET);
		assertEquals(response.getStatus(), 412);
	}
	
	@Test
	public void testInvalidVersionHeader() throws Exception {
		WorkflowTemplate template = TestUtil.getTemplateService().getTemplateByName(DEFAULT_TEMPLATE);
		String uri = BASE_API_PATH + template.getId();
		Map<String, String>headers = new HashMap<String, String>();
		// A version value of "2" is present but unsupported, so it must produce 412 just like a
		// missing header.
		headers.put(VERSION, "2");
		MockHttpResponse response = execute(uri, headers, MockRequestType.GET);
		assertEquals(response.getStatus(), 412);
	}	
	
	
	@Test
	public void testTemplateNotFound() throws Exception {
		 // Id 0 is expected to match no template, so the endpoint must answer 404.
		 String uri = BASE_API_PATH + 0;
		 MockHttpResponse response = execute(uri, RESTUtil.setDefaultHeaders(), MockRequestType.GET);
		 assertEquals(response.getStatus(), 404);
	}
	

	
	// The response lists protection keys by name, so the key objects are reduced to their names
	// for the containsAll check.
	private List<String> getProtectionKeys(Collection<ProtectionKey> protectionKeys) {
		List<String> keys = new ArrayList<String>();
		for (ProtectionKey key : protectionKeys) {
			keys.add(key.getName());
		}
		return keys;
	}
	
	// Copies the selector strings into a List so they can be passed to containsAll.
	private List<String> getSelectorKeys(Collection<String> selectors) {
		List<String> selectorKeys = new ArrayList<String>();
		for (String selector : selectors) {
			selectorKeys.add(selector);
		}
		return selectorKeys;
	}
	
	private void verifyResponseFields(MockHttpResponse response, WorkflowTemplate template) throws JsonParseException, JsonMappingException, IOException {
		// The body is deserialized once for the scalar checks, while the other checks parse the
		// raw content string again by field name.
		verifySingleValueFieldsInResponse(RESTUtil.deserialize(response), template);
		verifyProtectionKeys(response, template);
		verifySelectorKeys(response, template);
		verifyAnnotations(response, template);
		verifyTaskVariables(response, template);
	}
	
	@SuppressWarnings("unchecked")
	private void verifySingleValueFieldsInResponse(Map<String, Object> responseMap, WorkflowTemplate template) throws JsonParseException, JsonMappingException, IOException {
		assertEquals(responseMap.get("id"), String.valueOf(template.getId()));
		// The href must be the exact absolute URL, including the mock host base.
		assertEquals(responseMap.get("href"), "http://localhost:8081" + "/templates/" + template.getId());
		assertEquals(responseMap.get("name"), template.getName());
		assertEquals(responseMap.get("version"), template.getVersion());
		// Only the presence of uuid is checked, because the template object's value is not
		// compared.
		assertTrue(responseMap.containsKey("uuid"));
	}
	
	private void verifyProtectionKeys(MockHttpResponse response, WorkflowTemplate template) throws JsonParseException, JsonMappingException, IOException {
		assertTrue(RESTUtil.getFieldValues(response.getContentAsString(), PROTECTION_KEYS)
					.containsAll(getProtectionKeys(template.getProtectionKeys())));
	}
	
	private void verifySelectorKeys(MockHttpResponse response, WorkflowTemplate template) throws JsonParseException, JsonMappingException, IOException {
		// Expected selector keys come from the service by template name rather than from the
		// template object itself.
		assertTrue(RESTUtil.getFieldValues(response.getContentAsString(), SELECTORS)
					.containsAll(getSelectorKeys(TestUtil.getTemplateService()
					.getSelectorKeysByTemplateName(template.getName()))));
	}
	
	private void verifyAnnotations(MockHttpResponse response, WorkflowTemplate template) throws JsonParseException, JsonMappingException, IOException {
		assertTrue(RESTUtil.getFieldValues(response.getContentAsString(), ANNOTATIONS)
					.containsAll(template.getAnnotations()));
	}
	
	@SuppressWarnings("unchecked")
	private void verifyTaskVariables(MockHttpResponse response, WorkflowTemplate template) throws JsonParseException, JsonMappingException, IOException {
		List<Map<String, Object>> variablesListMap = (List<Map<String, Object>>) RESTUtil.getComplexFieldValues(response.getContentAsString(), VARIABLES);
		// Equal sizes together with every expected variable being found means the response holds
		// no extra variables beyond the ones matched by name.
		assertTrue(variablesListMap.size() == template.getStartTaskVariables().size());
		for (TaskVariable variable : template.getStartTaskVariables()) {
			boolean foundMatch = false;
			for (Map<String, Object> variablesMap : variablesListMap) {
				if (variablesMap.get("name").equals(variable.getVariableName())) {
					foundMatch = true;
					// The type is compared with the datatype enum constant's name.
					assertEquals(variablesMap.get("type"), variable.getDatatype().name());
					assertEquals(variablesMap.get("displayname"), variable.getMappedName());
					// A variable without a value must be serialized with an empty-string value,
					// not left out or null.
					if (variable.hasValue()) {
						assertEquals(variablesMap.get("value"), variable.getInitialValue());	
					} else {
						assertEquals(variablesMap.get("value"), "");
					}
					assertEquals(variablesMap.get("required"), variable.isRequired());	
				}
			}
			if (!foundMatch) {
				fail("The Response was missing a task variable entry with name "
						+ variable.getVariableName());
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void verifyResourceGroups(MockHttpResponse response) throws JsonParseException, JsonMappingException, IOException {
		List<Map<String, Object>> groupsList = (List<Map<String, Object>>) RESTUtil.getComplexFieldValues(response.getContentAsString(), RESOURCE_GROUPS);
		// The resource-groups template is expected to reference exactly two groups.
		assertEquals(groupsList.size(), 2);
		for (Map<String, Object> group : groupsList) {
			assertTrue(group.containsKey("id"));
			assertTrue(group.containsKey("name"));
			assertTrue(group.containsKey("href"));
			assertTrue(group.containsKey("queueSize"));
			// Each group must have some field equal to "Echo" or "Assert", which are the two group
			// names this template is expected to use.
			assertTrue(group.containsValue("Echo") || group.containsValue("Assert"));
			// Each group's href is built from its own id, so the link and id must agree.
			assertEquals(group.get("href"), "http://localhost:8081" +  "/resourceGroups/"
					+ group.get("id"));
		}
	}
}
