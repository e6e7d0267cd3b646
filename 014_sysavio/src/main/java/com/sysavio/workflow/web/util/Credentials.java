/*
 * Mutable holder for three authentication settings: an OAuth2 token, basic-auth credentials and a
 * flag to use an SSL certificate. The setters store values unchecked, and nothing requires exactly
 * one of them to be set.
 */
package com.sysavio.workflow.web.util;

public class Credentials
{
    private String oAuth2Token;
    private String basicAuthCreds;
    private boolean useSSLCert;

    public String getBasicAuthCreds()
    {
        return basicAuthCreds;
    }

    public String getOAuth2Token()
    {
        return oAuth2Token;
    }

    public boolean isUseSSLCert()
    {
        return useSSLCert;
    }

    public void setOAuth2Token (String oAuth2Token) {
        this.oAuth2Token = oAuth2Token;
    }

    public void setBasicAuthCreds (String basicAuthCreds) {
        this.basicAuthCreds = basicAuthCreds;
    }

    public void setUseSSLCert (boolean useSSLCert) {
        this.useSSLCert = useSSLCert;
    }
}
