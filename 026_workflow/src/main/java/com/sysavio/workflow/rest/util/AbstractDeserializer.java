package com.sysavio.workflow.rest.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.http.HttpServletRequest;

/**
 * This class provides the infrastructure for de-serializing an object from a request body.
 * The concrete objects must implement this class in order to provide the necessary mechanics
 * for de-serializing an object or transfer object representation.  
 *
 * @param <T1> the type of object that is to be de-serialized from a string representation contained in a request body.
 * @param <T2> the type of object the representation in the request body is deserialized to.
 */

public abstract class AbstractDeserializer<T1, T2> {
	
    protected HttpServletRequest servletRequest;
	
    protected AbstractDeserializer(HttpServletRequest servletRequest) {
    	this.servletRequest = servletRequest;
    }

    /**
     * Extracts the body from the request, and converts it to a String.
     * @return String from the request body
     * @throws IOException
     */
    protected String getRequestBody() throws IOException {
    	StringBuilder buff = new StringBuilder();
    	
    	// The body's stream belongs to the request and is left open here. The JAX-RS runtime has
    	// opened it already, so it is read as a stream.
    	final BufferedReader reader = new BufferedReader(new InputStreamReader(servletRequest.getInputStream(), "UTF-8"));
    	
    	// The body is read as characters, so line terminators are kept exactly as sent.
    	final char[] chunk = new char[4096];
    	int count;
    	while((count = reader.read(chunk)) != -1){
    		buff.append(chunk, 0, count);
    	}
    	// An empty body yields an empty string, not null.
    	return buff.toString();
    }

	/**
	 * De-serializes the request of a JSON or XML entity to an object.
	 * @param format the format of the data to be de-serialized. 
	 * @return The representation of the object
	 * @throws Exception
	 */
    protected abstract T1 deserialize(Class<T1> format) throws Exception; 
	
	
	/**
	 * Gets an entity representing the "persistent" or complete object as used by the Workflow web interface.
	 * @param format the object representation to be de-serialized to.
	 * @param entityToMerge a second stored entity which is merged with the representation.
	 * @return an object representing a complete entity 
	 * @throws Exception
	 */
	protected abstract T2 getEntity(T1 format, T2 entityToMerge) throws Exception;

}
