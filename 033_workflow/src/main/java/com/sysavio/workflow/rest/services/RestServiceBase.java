/*
 * Base class for JSON REST services. It writes single objects or paged collections through a
 * Jackson generator and hands the encoding of each element to the serializer the subclass returns
 * from getSerializer. It also offers checks for the API version header, the detail level and
 * paging values. Each check returns null when the input is acceptable and a ready error Response
 * otherwise, so a caller can return any non-null result at once.
 */
package com.sysavio.workflow.rest.services;

import com.sysavio.workflow.rest.util.IJSONSerializer;
import com.sysavio.workflow.rest.util.ListParameters;
import com.sysavio.workflow.rest.util.ListTransformer;
import com.sysavio.workflow.rest.util.RepresentationDetail;
import com.sysavio.workflow.rest.util.RestExceptionUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

public abstract class RestServiceBase  {

	private static final String NO_CACHE = "NO-CACHE";
	
	/**
	 * Wraps JSON text that is already serialised in a 200 response marked with the no-cache
	 * Cache-Control value.
	 */
	protected Response ok(String content) {
		return Response.ok(content, MediaType.APPLICATION_JSON).header("Cache-Control", NO_CACHE).build();
	}
	
	/**
	 * The finally block closes the generator even when serialising throws; flush runs only when
	 * serialising succeeds.
	 */
	protected void writeObject(Object src, Writer dest, RepresentationDetail detail) throws IOException {
		JsonGenerator generator = new JsonFactory().createJsonGenerator(dest);
		try {
			IJSONSerializer serializer = getSerializer(src, generator);
			serializer.serialize(detail);
			generator.flush();
		} finally {
			generator.close();
		}
	}
	
	/**
	 * Writes one object: the paging fields set by ListTransformer, then an array named arrayName.
	 * When parameters report the list as filtered, every element of src is written; otherwise only
	 * the slice returned by getCurrentPage is written. Each element uses the parameters'
	 * representation detail.
	 */
	protected void writeCollection(List<?> src, String arrayName, Writer dest, ListParameters parameters, UriInfo ui) throws IOException {
		JsonGenerator generator = new JsonFactory().createJsonGenerator(dest);
		generator.writeStartObject();
		ListTransformer listTransformer = new ListTransformer();
		listTransformer.setPagingParameters(src, parameters, generator, ui);
		generator.writeArrayFieldStart(arrayName);
		List<?> iteratableObjects = null;
		if(parameters.isFiltered()){
			iteratableObjects = src;
		} else {
			iteratableObjects = parameters.getCurrentPage(src);
		}
		for(Object obj: iteratableObjects){
			getSerializer(obj, generator).serialize(parameters.getRepresentationDetail());
		}
		generator.writeEndArray();
		generator.writeEndObject();
		generator.flush();
		generator.close();
	}
	
	protected abstract IJSONSerializer getSerializer(Object src, JsonGenerator dest);
	
	/**
	 * Only version 1 passes. A missing header arrives as 0 for this int parameter and so gets a
	 * precondition-failed response.
	 */
	protected Response validateRequestHeader(int apiVersion){
		if (apiVersion != 1) {
			return RestExceptionUtil.createPreConditionFailed("Invalid API Version header: " + apiVersion);
		}
		return null;
	}

	/**
	 * A value is valid exactly when RepresentationDetail.getEnum returns without throwing; any
	 * exception it throws becomes a 400.
	 */
	protected Response validateDetailParameter(String detail){
		try {
			RepresentationDetail.getEnum(detail);
		} catch (Exception ex) {
			return RestExceptionUtil.createBadRequestResponse("Invalid detail value: " + detail);
		}
		return null;
	}
	
	/**
	 * Start 0 with count 1 passes, while start -1 or count 0 gets a 400. Start is checked first,
	 * so if both are bad only the start message is returned.
	 */
	protected Response validatePagingParameter(int start, int count){
		if (start < 0){
			return RestExceptionUtil.createBadRequestResponse("Start can't be less than 0.");
		}
		if (count < 1){
			return RestExceptionUtil.createBadRequestResponse("Count can't be less than 1.");
		}
		return null;
	}
}
