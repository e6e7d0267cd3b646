/*
 * Returns localized message text for a batch of message keys posted as a JSON array. The body is
 * read into a list of maps. Each key must have a default text in the MessageResources bundle, and
 * the helper then resolves that key for the requested locale, passing positional arguments when
 * parameters are supplied. Results collect in an insertion-ordered map that is written out as the
 * JSON response. A single unknown key fails the whole request with a 500 error body.
 */
package com.sysavio.workflow.rest.services.internal;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.util.JsonObjectMapper;
import com.sysavio.workflow.core.util.WorkflowMessageBundleHelper;
import com.sysavio.workflow.rest.services.IMessageResource;
import com.sysavio.workflow.rest.util.RESTException;
import com.sysavio.workflow.rest.util.RestExceptionUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MessageResource implements IMessageResource {
	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(MessageResource.class));
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("MessageResources"); 
	
	@Override
	public Response i18nMessages(String locale, HttpServletRequest httpRequest) {
		// The locale is checked before the body is read, so a request without a locale never
		// touches the input stream.
		if (StringUtils.isEmpty(locale)) return RestExceptionUtil.createBadRequestResponse("locale parameter is required");
		List<Map<String, Serializable>> keyAndParams;
		
		try {
			keyAndParams = readKeyAndParamsFormBody(httpRequest);			
		} catch (IOException e) {
			logger.error("Could not read key and params from post data", e);
			
			return failure(Response.Status.INTERNAL_SERVER_ERROR, new RESTException(e.getMessage()));
		}

		// An empty list gets a format-error message rather than an empty JSON object.
		if(keyAndParams.isEmpty()) {
			return failure(Response.Status.INTERNAL_SERVER_ERROR, new RESTException("Json convert Errors, please check the body json format. "));
		}
		
		Map<String, Serializable> localedMessages;
		try {
			localedMessages = getLocalizationMessage(keyAndParams, locale);			
		}catch (RESTException restException) {

			return failure(Response.Status.INTERNAL_SERVER_ERROR, restException);			
		}

		Response.ResponseBuilder builder = Response.ok();		
		builder.entity(JsonObjectMapper.toJsonString(localedMessages));	
		
		return builder.build();
	}

	/**
	 * Entries with no key are skipped. Entries without parameters are stored under their key, and
	 * entries with parameters are stored under their "id". For example,
	 * {"key":"a.b","id":7,"parameters":{"x":"1"}} yields "7" mapped to the message formatted with
	 * the argument "1". A repeated key or id overwrites the earlier value but keeps the earlier
	 * position in the map.
	 */
	private Map<String, Serializable> getLocalizationMessage(List<Map<String, Serializable>> keyAndParams, String locale) throws RESTException{

		final Map<String, Serializable> newItem = new LinkedHashMap<>();

		for (Map<String, Serializable> itemMap : keyAndParams) {
			String key = (String) itemMap.get("key");

			if (StringUtils.isEmpty(key)) {
				continue;
			}
			
			Map<String, Serializable> params = (Map<String, Serializable>) itemMap.get("parameters");

			String defaultValue;

			// The bundle lookup runs for every entry, even one whose text will come from the
			// locale helper, so a key absent from the bundle aborts the loop and discards messages
			// already resolved.
			try {
				defaultValue = RESOURCE_BUNDLE.getString(key);
			} catch(MissingResourceException e) {
				logger.debug("Getting default value of key: " + key + " from properties MessageResources failed", e);

				throw new RESTException ("Can not find key: " + key + " in properties");
			}

			if (params == null ||params.isEmpty()) {
				newItem.put(key, WorkflowMessageBundleHelper.getWorkflowMessage(key, defaultValue, locale));
			} else {
				// A parameterized entry with no id is dropped without error, because the id is its
				// only output key.
				final Object id = itemMap.get("id");
				if (id != null) {
					Object[] paramValues = generateParameters(params);

					newItem.put(String.valueOf(id), WorkflowMessageBundleHelper.getWorkflowMessageWithArguments(key, defaultValue, locale, paramValues));
				}
			}
		}	
		return newItem;
	}

	/**
	 * Lines are joined with their line breaks removed, which JSON parsing tolerates because breaks
	 * between tokens are only whitespace.
	 */
	private List<Map<String, Serializable>> readKeyAndParamsFormBody(HttpServletRequest request) throws IOException {
		final BufferedReader br = new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8"));
		StringBuilder wholeStr = new StringBuilder();		
		String str;
		
		while ((str = br.readLine()) != null) {
			wholeStr.append(str);			
		}	
		
		return JsonObjectMapper.toList(wholeStr.toString());
	}
	
	/**
	 * Wraps the exception's JSON error body in a response with the given status.
	 */
	private Response failure(Response.Status status, RESTException wfe) {
		final Response.ResponseBuilder builder = Response.status(status);
		builder.entity(wfe.getErrorAsJSON());
		
		return builder.build();
	}	

	/**
	 * Argument positions ({0}, {1}, ...) follow the iteration order of the map produced by the
	 * JSON parser, not the parameter names.
	 */
	private Object[] generateParameters(Map<String, Serializable> params) {		

		return params.values().toArray(new Object[0]);

	}
}
