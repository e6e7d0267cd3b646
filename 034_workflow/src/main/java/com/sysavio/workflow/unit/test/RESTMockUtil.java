package com.sysavio.workflow.unit.test;

import com.ericsson.neptune.security.NeptunePrincipal;
import com.sysavio.workflow.rest.services.test.MockRequest;
import com.sysavio.workflow.rest.services.test.MockRequestType;
import com.sysavio.workflow.rest.services.test.RESTUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.struts.mock.MockHttpServletRequest;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonMappingException;
import org.jboss.resteasy.core.Dispatcher;
import org.jboss.resteasy.mock.MockDispatcherFactory;
import org.jboss.resteasy.mock.MockHttpRequest;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.jboss.resteasy.plugins.server.resourcefactory.POJOResourceFactory;
import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.junit.Assert;

/**
 * Utility methods for rest unit tests. Provides methods for reading data from
 * the rest resources.
 */
public class RESTMockUtil {

    /**
     * The factory is bound to one resource class and is registered with a fresh dispatcher on
     * every request.
     */
    private final POJOResourceFactory factory;
    /**
     * Tests build expected hrefs from the same base, so the two values must change together.
     */
    private static final String BASE_URI = "http://localhost:7070";
    private static final Logger logger = Logger.getLogger(RESTMockUtil.class);

    /**
     *
     * @param resourceClass
     *            - class to use as a rest resource
     */
    public RESTMockUtil(Class<?> resourceClass) {
        this.factory = new POJOResourceFactory(resourceClass);
    }

    /**
     * Returns lists representing resource in JSON format.
     *
     * @param uri
     *            - request uri
     * @param field
     *            - field containing the resource
     * @return - list of the resource fields
     * @throws JsonProcessingException
     * @throws IOException
     */
    public List<Map<String, Object>> getResourcesList(String uri, String field)
            throws JsonProcessingException, IOException {
        MockHttpResponse response = executeGet(uri, RESTUtil.setDefaultHeaders());
        // A non-200 status fails here, before deserializing, so an error body is never parsed as a
        // resource.
        Assert.assertEquals(200, response.getStatus());
        Map<String, Object> resourceMap = RESTUtil.deserialize(response);
        // The cast is unchecked; if the field is absent this returns null rather than failing.
        return (List<Map<String, Object>>) resourceMap.get(field);
    }

    /**
     * Returns a map representing resource in JSON format.
     *
     * @param uri
     *            - request uri
     * @return - map of the resource field
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws IOException
     */
    public Map<String, Object> getResponseMap(String uri)
            throws JsonParseException, JsonMappingException, IOException {
        MockHttpResponse response = executeGet(uri, RESTUtil.setDefaultHeaders());
        Assert.assertEquals(200, response.getStatus());
        return RESTUtil.deserialize(response);
    }

    /**
     * Executes request as GET with given uri and custom http headers.
     *
     * @param uri
     *            - request uri
     * @param headers
     *            - custom headers
     * @return - response
     */
    public MockHttpResponse executeGet(String uri, Map<String, String> headers) {
        // Callers need not declare URISyntaxException; a malformed uri fails the test as a
        // RuntimeException.
        try {
            return execute(uri, headers, MockRequestType.GET, factory);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Executes request of the given type with given uri and custom http headers.
     *
     * @param requestURL
     *            - request url
     * @param headers
     *            - custom headers
     * @param requestType
     * @return - response
     * @throws URISyntaxException
     */
    public MockHttpResponse execute(String requestURL, Map<String, String> headers,
            MockRequestType requestType) throws URISyntaxException {
        return execute(requestURL, headers, requestType, factory);
    }

    /**
     * Executes request of the given type with given uri and custom http headers
     * using given resource.
     *
     * @param requestURL
     *            - request url
     * @param headers
     *            - custom headers
     * @param requestType
     * @param resourceFactory
     * @return - response
     * @throws URISyntaxException
     */
    private MockHttpResponse execute(String requestURL, Map<String, String> headers,
            MockRequestType requestType, POJOResourceFactory resourceFactory)
            throws URISyntaxException {
        // Create the mock dispatcher
        Dispatcher dispatcher = MockDispatcherFactory.createDispatcher();
        // A new dispatcher per request means no registered state is carried between requests.
        dispatcher.getRegistry().addResourceFactory(resourceFactory);
        // The URL is appended to the base, so requestURL must start with "/" and may carry a query
        // string.
        MockHttpRequest request = new MockRequest().create(requestType.toString(),
            new URI(BASE_URI + requestURL), new URI(BASE_URI));
        logger.info("Request URL is: " + request.getUri().getRequestUri());
        // An empty map sends no headers, which the missing-version tests rely on.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }

        // The principal is attached to a servlet request in RESTEasy's context data for the
        // current thread, so it must be set before invoke.
        MockHttpServletRequest req = new MockHttpServletRequest();
        NeptunePrincipal nsp = getNeptunePrincipal();
        req.setAttribute("neptune_sso_oauth2_principal", nsp);
        ResteasyProviderFactory.getContextDataMap().put(HttpServletRequest.class, req);

        MockHttpResponse response = new MockHttpResponse();
        dispatcher.invoke(request, response);
        return response;
    }

    /**
     * Creates a NeptunePrincipal with the resource management roles
     *
     * @return - the principal
     */
    private NeptunePrincipal getNeptunePrincipal() {
        // Every request carries all four ResourceManagement roles, so a test of a refused role
        // would need another principal.
        NeptunePrincipal nsp = new NeptunePrincipal();
        Set<String> roles = new HashSet<String>();
        roles.add("ResourceManagement_View");
        roles.add("ResourceManagement_Create");
        roles.add("ResourceManagement_Delete");
        roles.add("ResourceManagement_Modify");
        nsp.setRoles(roles);
        return nsp;
    }

}
