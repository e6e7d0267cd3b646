/*
 * An exception that carries a list of Error entries and renders them as JSON for REST responses.
 * The constructors fill the list from a given list, from one Error, or from a bare message with no
 * code. The getters read the first entry, or the whole list. getErrorsListAsJSON builds its output
 * with a Jackson generator, while getErrorAsJSON and getErrorMessage build theirs by string
 * concatenation.
 */
package com.sysavio.workflow.rest.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.io.JsonStringEncoder;

import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class RESTException extends Exception {

	private static final Logger LOGGER = Logger.getLogger(RESTException.class);
    private static final long serialVersionUID = 1L;

	private List<Error> errors;

	public RESTException(List<Error> errors) {
		if (this.errors == null) {
			this.errors = new ArrayList<Error>();
		}
		this.errors.addAll(errors);
	}

	public RESTException(Error error) {
		if (errors == null) {
			errors = new ArrayList<Error>();
		}
		errors.add(error);
	}

	public RESTException(String message) {
		if (errors == null) {
			errors = new ArrayList<Error>();
		}
		errors.add(new Error(null, message));
	}

	/**
	 *
	 * @return The JSON should be:
	 *
	 * example {"Errors":{"Error":["It does not exist in the queue."] }
	 *         }
	 *
	 */
	public String getErrorAsJSON() {
		// The first Error's string form is placed between the quotes as it is.
		String jsonError = "{\"Errors\":{\"Error\":[\"" + errors.get(0) + "\" ] }}";
		return jsonError;
	}

	@Override
	public String getMessage() {
		return (( errors != null ) ? errors.get(0).getMessage() : "");
	}

	public String getErrorMessage() {
		// JsonStringEncoder escapes the message, so quotes and backslashes inside it keep the
		// output valid JSON. A null message becomes the text "null" through String.valueOf.
		String errorMessage = "{\"message\": \"" + new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(( errors != null ) ? errors.get(0).getMessage() : ""))) + "\"}";
		return errorMessage;
	}

	public List<Error> getErrors() {
		if (errors == null) {
			errors = new ArrayList<Error>();
		}
		return errors;
	}



	public String getErrorsListAsJSON() {
		Writer writer = new StringWriter();

		try {
			JsonGenerator generator = new JsonFactory().createGenerator(writer);
			generator.writeStartObject();
			generator.writeArrayFieldStart("errors");

			for (Error error : errors) {
				generator.writeStartObject();
				// The code field is omitted when the code is blank, so errors built from plain
				// messages carry only a message.
				if (StringUtils.isNotBlank(error.getCode()))
					generator.writeStringField("code", error.getCode());
				generator.writeStringField("message", error.getMessage());
				generator.writeEndObject();
			}
			generator.writeEndArray();
			generator.writeEndObject();
			generator.flush();
			generator.close();
		} catch (Exception e) {
		    LOGGER.warn(e.getMessage());
		}
		return writer.toString();
	}
}
