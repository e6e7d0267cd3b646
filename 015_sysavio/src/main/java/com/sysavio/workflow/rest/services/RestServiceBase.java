package com.sysavio.workflow.rest.services;

import com.ericsson.neptune.security.NeptunePrincipal;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.rest.util.IJSONSerializer;
import com.sysavio.workflow.rest.util.ListParameters;
import com.sysavio.workflow.rest.util.ListTransformer;
import com.sysavio.workflow.rest.util.RepresentationDetail;
import com.sysavio.workflow.rest.util.RestExceptionUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;

/**
 * Functionality common to to all classes that implement REST Service Resources
 */
public abstract class RestServiceBase {
	/** The private logger for this class. */
	private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(RestServiceBase.class));
	
	/** constants used to set attributes in the Response */
	private static final String NO_CACHE = "NO-CACHE";
	/** The neptune sso oauth2 principal. */
    private static final String NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL = "neptune_sso_oauth2_principal";
    

	/** constants used to set error messages */
	protected static final String INVALID_API_VERSION_HEADER = "Invalid API Version header: ";
    
	/** The neptune sso principal. */
    protected NeptunePrincipal nsp;
	
	/**
	 * Gets the ok with the json String.
	 * Also set response attributes.
	 * 
	 * @param json
	 *            String representation of the json expected to write.
	 * @return the ok
	 */
	protected Response ok(String json) {
        // Sends Cache-Control: NO-CACHE so clients do not reuse a stale representation.
        return Response.ok(json, MediaType.APPLICATION_JSON).header(HttpHeaders.CACHE_CONTROL, NO_CACHE).build();
	}
	
	/**
	 * The subclass must return a non-null serializer for the object. Closing the generator also
	 * closes the writer under Jackson's default settings.
	 */
	protected void writeObject(Object object, Writer writer, RepresentationDetail detail) throws IOException {
		JsonGenerator generator = new JsonFactory().createGenerator(writer);
		try {
			IJSONSerializer serializer = getSerializer(object, generator);
			serializer.serialize(detail);
			generator.flush();
		} finally {
			generator.close();
		}
	}
	
	/**
	 * Write collection json response.
	 * 
	 * @param list
	 *            list of all the objects, if the ListParameter has filtered
	 *            flag on
	 * @param writer
	 *            the output writer for json results.
	 * @param parameters
	 *            the query parameters.
	 * @param uri
	 *            the resource request URL.
	 * 
	 * @throws IOException
	 *             If an I/O error occurs.
	 */
	protected void writeCollection(List<?> list, String name, Writer writer, ListParameters parameters,
			UriInfo uri) throws IOException {
		// Try-with-resources closes the generator, and by default the writer with it, even when
		// serialisation throws.
		try (JsonGenerator generator = new JsonFactory().createGenerator(writer);) {
			generator.writeStartObject();

			ListTransformer pager = new ListTransformer();

			// Paging metadata is written before the item array, so it precedes the items in the
			// JSON object.
			pager.setPagingParameters(list, parameters, generator, uri);

			generator.writeArrayFieldStart(name);
			List<?> resourceList = null;
			// A filtered list is written whole, on the assumption that it is already reduced.
			// Otherwise only the current page is sliced out of the full list.
			if (parameters.isFiltered()) {
				resourceList = list;
			} else {
				resourceList = parameters.getCurrentPage(list);
			}
			
			for (Object object : resourceList) {
				getSerializer(object, generator).serialize(parameters.getRepresentationDetail());
			}

			generator.writeEndArray();
			generator.writeEndObject();
			generator.flush();
		}
	}
	
	/** 
	 * Validate API version header, and if invalid constructs REST error response 
	 * 
	 * @param apiVersion Api version, if not missing header or invalid given.
	 * @return response for error case, otherwise <code>null</code>.
	 */
	protected Response validateRequestHeader(int apiVersion) {
		// Only version 1 is accepted. A missing header arrives as 0 and is rejected here unless
		// the caller maps it to 1 first, as ActionsResource does.
		if(apiVersion != 1) {
			return RestExceptionUtil.createBadRequestResponse("Invalid API Version header = " + apiVersion);
		}
		return null;
	}
	
	/**
	 * Validate detail parameter, and if invalid constructs REST error response.
	 * @param detail the detail value.
	 * @return response for error case, otherwise <code>null</code>.
	 */
	protected Response validateDetailParameter(String detail) {
		try {
			// A detail value is valid exactly when getEnum does not throw.
			RepresentationDetail.getEnum(detail);
		} catch (Exception ex) {
			return RestExceptionUtil.createBadRequestResponse("Invalid detail value = " + detail);
		}
		
		return null;
	}
	
	/** 
	 * Validate paging input values.
	 * 
	 * @param start Index of the 1st record in a page
	 * @param count Number of records in a page
	 * @return Response for error case, otherwise <code>null</code>
	 */
	protected Response validatePagingParameter(int start, int count) {
		// start is zero-based, and count must be at least 1. For example, start=0 and count=10
		// gives the first ten records.
		if(start < 0) {
			return RestExceptionUtil.createBadRequestResponse("Start can't be less than 0.");
		}
		
		if(count < 1) {
			return RestExceptionUtil.createBadRequestResponse("Count can't be less than 1.");
		}
		
		return null;
	}
	
	/**
	 * Called by writing methods to obtain Serializer object to generate appropriate 
	 * representation.
	 * 
	 * @param resource The model object that is being represented (makes call on).
	 * @param generator The generator object containing writer with output stream 
	 * 					to write the representation.
	 * @returns Serializer Serialiser for specific Task or Process type objects. 
	 */
	protected abstract IJSONSerializer getSerializer(Object resource, JsonGenerator generator);
	
	/** 
	 * Validate request header and authorization, and if any problem 
	 * constructs and returns error response, otherwise returns null. 
	 * 
	 * @param httpRequest HttpServlet request.
	 * @param apiVersion Request header version.
	 * @return response for error case, otherwise <code>null</code>.
	 */
	protected Response validateRequest(HttpServletRequest httpRequest, int apiVersion, String permission) {
		// The version is checked first, so a bad header returns 400 before the principal is read
		// and nsp is left unset.
		Response response = validateRequestHeader(apiVersion);
		if (response != null) {
			LOGGER.error(RestServiceBase.INVALID_API_VERSION_HEADER + apiVersion);
			return response;
		}
		
		response = checkPermission(httpRequest, permission);
		if (response != null) {
			LOGGER.error("User is not authorized, access denied");
			return response;
		}
		return null;
	}
	
	/**
	 * Check if the user has "permission" role. If not,
	 * returns "Forbidden"
	 * @param permission the role required
	 * @return response for error case, otherwise <code>null</code>.
	 */
	@SuppressWarnings("unchecked")
	protected Response checkPermission(HttpServletRequest httpRequest, String permission) {
		// get the principal from the request attributes
		nsp = (NeptunePrincipal) httpRequest.getAttribute(RestServiceBase.NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);
        // nsp is an instance field written on every call, and subclasses read it afterwards. A
        // missing principal or role set is reported as 500, not 403.
        if (nsp == null || nsp.getRoles() == null) {
        	return RestExceptionUtil.createInternalServerErrorResponse("Cannot contact authentication server");
        }
        
        final Set<String> roles = nsp.getRoles();
		// The role must match the permission string exactly.
		if(roles.contains(permission)==false){
			return RestExceptionUtil.createForbiddenResponse("User is not authorized, access denied");
		} 

		return null;
	}
}
