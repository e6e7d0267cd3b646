/*
 * Supplies Neptune credentials: the OAuth token from an SSO principal, or the constant credential
 * string encoded in Base64 for basic auth.
 */
package com.sysavio.workflow.web.neptune;

import com.google.common.io.BaseEncoding;
import com.sysavio.workflow.web.security.SSOPrincipal;

import java.security.Principal;

/**
 * Fetches creds
 */
public class NeptuneCredentials
{
    private final static String CREDS = "<username>:<password>";

    public static String getOAuth2Token(final Principal principal)
    {
        // Any principal that is not an SSOPrincipal makes this throw a ClassCastException.
        return SSOPrincipal.class.cast(principal).getOAuthToken();
    }

    public static String getBasicAuthCreds()
    {
        return BaseEncoding.base64().encode(CREDS.getBytes());
    }
}
