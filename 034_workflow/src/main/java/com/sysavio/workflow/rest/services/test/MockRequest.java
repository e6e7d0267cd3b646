/*
 * Creates RESTEasy mock requests for a given HTTP method and URI. create always builds a new
 * MockRequest through initWithUri instead of changing the receiver, then sets its method.
 * initWithUri gives the request empty header, cookie, language and media type collections, and
 * fills its UriInfo from the absolute URI split into path, query and path segments.
 */
package com.sysavio.workflow.rest.services.test;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

import org.jboss.resteasy.core.Headers;
import org.jboss.resteasy.mock.MockHttpRequest;
import org.jboss.resteasy.specimpl.HttpHeadersImpl;
import org.jboss.resteasy.specimpl.PathSegmentImpl;
import org.jboss.resteasy.specimpl.UriInfoImpl;

public class MockRequest extends MockHttpRequest
{    
    /**
     * The returned request is a new object; the instance this is called on keeps its own state.
     */
    public MockHttpRequest create(String httpMethod, URI absoluteUri, URI baseUri)
    {
        MockRequest request;
        request = initWithUri(absoluteUri, baseUri);
        request.httpMethod = httpMethod;
        return request;
    }

    private MockRequest initWithUri(URI absoluteUri, URI baseUri)
    {
        MockRequest request;

        request = new MockRequest();
        request.httpHeaders = new HttpHeadersImpl();
        request.httpHeaders.setAcceptableLanguages(new ArrayList<Locale>());
        request.httpHeaders.setAcceptableMediaTypes(new ArrayList<MediaType>());
        request.httpHeaders.setCookies(new HashMap<String, Cookie>());
        request.httpHeaders.setRequestHeaders(new Headers<String>());
    
        URI absolutePath = UriBuilder.fromUri(absoluteUri).replaceQuery(null).build();

        request.uri = new UriInfoImpl(absolutePath,
                                                     baseUri,
                                                     absoluteUri.getRawPath(),
                                                     absoluteUri.getRawQuery(),
                                                     PathSegmentImpl.parseSegments(absoluteUri.getRawPath()));
        // getPath(false) gives the path without decoding, which the dispatcher then uses to match
        // resources.
        request.preprocessedPath = request.uri.getPath(false); 

        return request;
    }
}
