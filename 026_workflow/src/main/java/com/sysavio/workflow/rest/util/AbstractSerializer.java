package com.sysavio.workflow.rest.util;

import com.fasterxml.jackson.core.JsonGenerator;

import java.net.URI;

import javax.ws.rs.core.UriInfo;

/**
 * This class provides the infrastructure for serializing into the resource representations.
 * The concrete objects must implement this class in order to provide the necessary mechanics
 * for serializing and a transfer object representation.  
 * Implementers must provide overrides to the abstract methods {@link #serialize(RepresentationDetail)}, {@link #relativePath()}.
 * 
 */
public abstract class AbstractSerializer implements IJSONSerializer {

	protected final JsonGenerator generator;
	protected UriInfo uri;
	
		
	protected AbstractSerializer(final JsonGenerator generator) {
		this.generator = generator;
	}

	protected AbstractSerializer(final JsonGenerator generator, final UriInfo uri) {
		this.generator = generator;
		this.uri = uri;
	}	
	
    /**
     * Generates a URI from a key parameter as in the form: baseuri + PathSegment + KeyParameter.
     * @param key the field that is used to identify the entity.
     * @return String of the instance URI
     */
    protected String generateURI(final Object key){
        // Works only after the two-argument constructor; with the generator-only constructor uri
        // stays null and this throws NullPointerException. The key's toString is the last segment,
        // so base URI + "activity" + key 42 gives ".../activity/42".
        final URI userUri = uri.getBaseUriBuilder().path(relativePath()).path(key.toString()).build();
        // toASCIIString escapes any non-ASCII characters in the path.
        return userUri.toASCIIString();
    }
    
    /**
     * Defines the URL segment used for this entity in URL path.
     * e.g. {@code @Path("/users")}
     * @return String eg. users
     */
    protected abstract String relativePath();

}
