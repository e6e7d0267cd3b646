/*
 * Calls Neptune HTTP endpoints described by a Route, building a fresh request for each call with a
 * URL from ServiceLocator and credentials from NeptuneCredentials. The URL is the base address,
 * then the route path, then any keys appended as they are; the route's SSL flag picks the base
 * address. invoke either maps a GET response body to the requested type or sends a payload with
 * another method, and both public calls turn any status of 400 or above into an IOException.
 */
package com.sysavio.workflow.web.neptune;

import com.google.common.base.Preconditions;
import com.sysavio.workflow.web.util.Credentials;
import com.sysavio.workflow.web.util.HttpRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Client for the Neptune HTTP services
 */
public class NeptuneClient<T>
{
    private Route route;
    private String[] keys;
    private Principal principal;

    public NeptuneClient(Route route)
    {
        // The cast selects the varargs constructor with a null array, so no keys are appended to
        // the URL.
        this(route, (String[]) null);
    }

    public NeptuneClient(Route route, String... keys)
    {
        this.route = route;
        this.keys = keys;
    }

    public NeptuneClient(final Principal principal, final Route route)
    {
        this(principal, route, null);
    }

    public NeptuneClient(final Principal principal, final Route route, final String[] keys)
    {
        // A null principal fails here with a NullPointerException; the two constructors without a
        // principal leave it null, so their requests always use basic auth.
        this.principal = Preconditions.checkNotNull(principal);
        this.route = route;
        this.keys = keys;
    }

    @SuppressWarnings("unchecked")
    public T invoke(Class<T> clazz, String payload) throws IOException
    {
        T ret = null;
        final HttpRequest request = request();
        // Only GET parses a body, with a new Jackson mapper on each call; for any other method the
        // payload is written, nothing is read and null is returned.
        if ("GET".equals(route.method))
        {
            final String response = request.read();
            final Object obj =
                    new ObjectMapper(new JsonFactory()).readValue(response, clazz);
            ret = (T) obj;
        }
        else
        {
            request.write(payload);
        }
        // The status is checked only after the body has been read or written, for every method.
        if (request.getStatus() >= HttpURLConnection.HTTP_BAD_REQUEST)
        {
            throw new IOException("Request failed with response code " + request.getStatus());
        }
        return ret;
    }

    public String getResponseAsString() throws IOException
    {
        final HttpRequest request = request();
        // The body is read whatever the route's method is, and it is returned only when the status
        // is below 400.
        final String response = request.read();
        final int status = request.getStatus();
        if (status >= HttpURLConnection.HTTP_BAD_REQUEST)
        {
            throw new IOException("Request failed with response code " + status);
        }
        return response;
    }

    protected HttpRequest request() throws IOException
    {
        final Credentials credentials = getCredentials();
        return new HttpRequest(url(credentials.isUseSSLCert())).accept("application/json").credentials(credentials).method(route.method);
    }

    private Credentials getCredentials()
    {
        final Credentials credentials = new Credentials();
        String token = null;
        credentials.setUseSSLCert(route.isUseSSLCert());
        // An OAuth2 token is used when a principal is present and gives a non-null token;
        // otherwise the request falls back to basic auth.
        if (principal != null)
        {
            token = NeptuneCredentials.getOAuth2Token(principal);
        }
        if (token != null)
        {
            credentials.setOAuth2Token(token);
        }
        else
        {
            credentials.setBasicAuthCreds(NeptuneCredentials.getBasicAuthCreds());
        }
        return credentials;
    }

    private URL url(boolean isUseSSLCert) throws MalformedURLException
    {
        String urlString = ServiceLocator.baseURL(isUseSSLCert) + route.path;
        // Keys are joined with no separator: LICENSE_PROPERTY with keys {"k1"} gives base +
        // "/cms/services/licensing/getProperty?key=k1", and SETTINGS with {"a","b"} gives base +
        // "/cms/services/settings/ab".
        if (keys != null && keys.length > 0)
        {
            for (int i = 0; i < keys.length; i++)
            {
                urlString += keys[i];
            }
        }
        return new URL(urlString);
    }

    public static final class Route
    {
        String path;
        String method;
        /**
         * Routes built without an explicit flag, including the path-and-method constructor, get
         * the non-SSL branch of ServiceLocator.baseURL.
         */
        boolean useSSLCert = false;

        Route(String path)
        {
            this(path, "GET");
        }

        Route(String path, boolean useSSLCert)
        {
            this(path, "GET");
            this.useSSLCert = useSSLCert;
        }

        Route(String path, String method)
        {
            this.path = path;
            this.method = method;
        }

        Route(String path, String method, boolean useSSLCert)
        {
            this.path = path;
            this.method = method;
            this.useSSLCert = useSSLCert;
        }

        boolean isUseSSLCert()
        {
            return useSSLCert;
        }

        public static final Route SETTINGS = new Route("/cms/services/settings/", true);
        public static final Route SETTINGS_SAVE = new Route("/cms/services/settings/", "PUT", true);
        public static final Route USER_DETAILS = new Route("/cms/services/users/getUsers", true);
        public static final Route USER_SELF = new Route("/cms/services/users/self");
        public static final Route LICENSE_DETAILS = new Route("/cms/services/licensing/", true);
        public static final Route LICENSE_PROPERTY = new Route("/cms/services/licensing/getProperty?key=", true);
        public static final Route PARTNERS = new Route("/services/partners");
        public static final Route TITLE_USERS = new Route("/services/titles/", false);
        public static final Route TITLE_SERVICE = new Route("/services/titles/", "PUT", true);
    }
}
