package com.sysavio.workflow.adaptor.rest;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Default API processor, it configures the workflow message, and sends it to the server.
 * 
 * <pre>
 * The extension parameters <b>template</b> and <b>selectorKey</b> select the workflow template,
 * at least one of them must be configured. The optional <b>priority</b> parameter defaults to P20.
 * </pre>
 *
 */
public class DefaultApiProcessor extends AbstractApiProcessor<Map<String, Object>> {

	@SuppressWarnings("unchecked")
	@Override
	protected Map<String, Object> convertParameters(String requestBody) {
		try {
			// A null or empty body yields an immutable empty map with no parsing. A body that is
			// not valid JSON, or not a JSON object, becomes a BadRequestException.
			return StringUtils.isEmpty(requestBody) ? Collections.emptyMap()
					: OBJECT_MAPPER.readValue(requestBody, Map.class);
		} catch (JsonProcessingException e) {
			throw new BadRequestException(e);
		}
	}

	@Override
	protected Map<String, Object> processRequest(Map<String, String> extensionParameter,
			Map<String, Object> variables) {
		Map<String, Object> result = new HashMap<String, Object>(2);
		
		String templateName = extensionParameter.get(PARAMETER_TEMPLATE);

		String selecttorKey = extensionParameter.get(PARAMETER_SELECTOR_KEY);
		
		// A missing or empty priority falls back to P20. An explicit value is checked but never
		// replaced.
		String priority = StringUtils.defaultIfEmpty(extensionParameter.get(PARAMETER_PRIORITY), DEFAULT_PRIORITY_VALUE);

		// Both configuration checks run before anything is sent, so a misconfigured plugin never
		// publishes a message.
		if (!ApiProcessorHelper.validatePriority(priority)) {
			throw new IllegalArgumentException("The priority is not configured correctly in plugin, please check the plugin.xml");
		}
		
		// Either parameter is enough. With only a template, the helper fills in its own default
		// selector key.
		if (StringUtils.isEmpty(templateName) && StringUtils.isEmpty(selecttorKey)) {
			throw new IllegalArgumentException("Both the template and the selectorKey parameter are not configured "
					+ "correctly in plugin, please check the plugin.xml");
		}
		// send message
		String createId = ApiProcessorHelper.sendWorkflowMessage(templateName, selecttorKey, priority, variables);

		// result
		result.put("createId", createId);
		return result;
	}

}
