package com.sysavio.workflow.adaptor.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The base class which converts the request body and then processes the request.
 * 
 * @param <T>
 *            The request processing parameter
 */
public abstract class AbstractApiProcessor<T> implements ApiProcessor {

	protected static final String PARAMETER_TEMPLATE = "template";

	protected static final String PARAMETER_SELECTOR_KEY = "selectorKey";

	protected static final String PARAMETER_PRIORITY = "priority";

	/**
	 * Must itself pass ApiProcessorHelper.validatePriority, or every request without a priority
	 * fails.
	 */
	protected static final String DEFAULT_PRIORITY_VALUE = "P20";
	
	private static final Logger logger = Logger.getLogger(AbstractApiProcessor.class);
	
	/**
	 * Shared by all subclasses for parsing request bodies.
	 */
	public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();


	/**
	 * Final so that every subclass converts the body first and then processes it; subclasses
	 * supply only those two steps.
	 */
	@Override
	public final Map<String, Object> process(Map<String, String> extensionParameter, String requestBody) {
		// Runs before logging, so a body that fails to convert throws before anything is logged or
		// processed.
		T templateParameters = convertParameters(requestBody);
		logger.info("received request to create the process of template " 
				+ extensionParameter + ", the parameter is " + templateParameters);
		return processRequest(extensionParameter, templateParameters);
	}

	/**
	 * Convert the request body into {@link T}
	 * 
	 * @param requestBody
	 *            A JSON String, it could be null or empty
	 * @return an instance of the {@link T}
	 */
	protected abstract T convertParameters(String requestBody);

	/**
	 * Process the request with the configured extension parameters.
	 * 
	 * @param extensionParameter
	 *            extensionParameter
	 * @param templateParameters
	 *            the parameters of the template
	 * @return the result of the process
	 */
	protected abstract Map<String, Object> processRequest(Map<String, String> extensionParameter,
			T templateParameters);

}
