/*
 * Base for JSON serializers that share a Jackson generator and build resource links: a subclass
 * supplies relativePath(), and generateURI() joins it with a key under the request's versioned
 * base path.
 */
package com.sysavio.workflow.rest.util;

import com.fasterxml.jackson.core.JsonGenerator;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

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
    
    /**
     * Example: absolute path .../workflow/v2/x/9 becomes .../v2/workflow/, then the relative path
     * and key 7 are appended as segments. Needs the two-argument constructor, since uri is
     * otherwise null.
     */
    protected String generateURI(Object key) {
      String absPath = uri.getAbsolutePath().toString();
      String newBasePath = absPath.replaceAll("/workflow/v(\\d+)/(.*)", "/v$1/workflow/");
            URI userUri = UriBuilder.
                    fromUri(newBasePath). // start from the base URL
                    path(relativePath()).
                    path(key.toString()). // add the key
                    build();                
        return userUri.toASCIIString();
    }
    
    /**
     * Segment placed between the base path and the key, such as resources.
     */
    protected abstract String relativePath();
    
}
