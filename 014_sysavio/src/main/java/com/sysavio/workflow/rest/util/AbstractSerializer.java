/*
 * Base for JSON serializers that share one Jackson generator and build resource links from the
 * request's base URI plus a subclass path and a key.
 */
package com.sysavio.workflow.rest.util;

import java.net.URI;

import javax.ws.rs.core.UriInfo;

import org.codehaus.jackson.JsonGenerator;

public abstract class AbstractSerializer implements IJSONSerializer {

	protected final JsonGenerator generator;
	
	protected UriInfo uri;
	
	protected AbstractSerializer(JsonGenerator generator) {
		this.generator = generator;
	}
	
	protected AbstractSerializer(JsonGenerator generator, UriInfo uri) {
		this.generator = generator;
		this.uri = uri;
	}
	
	protected abstract String relativePath();
	
	/**
	 * For example, a base URI ending in /api/ with relativePath activity and key 42 gives a URI
	 * ending in /api/activity/42. uri is set only by the two-argument constructor.
	 */
	protected String generateURI(Object key) {
		URI userUri = uri.getBaseUriBuilder().path(relativePath()).path(key.toString()).build();
        return userUri.toASCIIString();
	}

}
