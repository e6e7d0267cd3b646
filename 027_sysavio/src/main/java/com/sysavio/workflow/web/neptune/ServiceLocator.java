/*
 * Resolves the Neptune base URL and reads service.properties from the product's workflow
 * configuration directory again on every call. The fixed SSL address wins outside an NT
 * environment; otherwise a configured URL is used, and failing that an https address is built from
 * the resolved host on port 8443.
 */
package com.sysavio.workflow.web.neptune;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * Simple Service Registry to fetch any required URLs
 */
public class ServiceLocator
{
    private final static String DEFAULT_IP = "wp-app.example";
    private final static String DEFAULT_IP_SSL = "https://app.example:8443";

    private final static String PRODUCT_DIR = "com.sysavio.cms.product.dir";
    private final static String WORKFLOW_CONF_DIR = "/conf/workflow";
    private final static String SERVICE_PROPERTIES = "/service.properties";

    private static final String NEPTUNE_BASE_URL = "neptune_base_url";
    private static final String IS_NT_ENVIRONMENT = "is_NT_env";

    public static String baseURL(boolean isUseSSLCert)
    {
        final Properties prop = getProperties();
        // A missing file or key reads as false, so SSL routes then get DEFAULT_IP_SSL without
        // consulting neptune_base_url.
        boolean isNTEnv = Boolean.parseBoolean(prop.getProperty(IS_NT_ENVIRONMENT, "false"));
        if (isUseSSLCert && !isNTEnv)
        {
            return DEFAULT_IP_SSL;
        }
        // Non-SSL routes, and all routes when is_NT_env is true, take neptune_base_url whenever it
        // is set.
        String baseUrl = getBaseURLFromConfig(prop);
        if (baseUrl != null)
        {
            return baseUrl;
        }
        return "https://" + getBaseIPFromHostName() + ":8443";
    }

    public static URL getBaseURL(boolean isUseSSLCert)
    {
        try
        {
            return new URL(baseURL(isUseSSLCert));
        }
        catch (final MalformedURLException e)
        {
            // A malformed configured URL comes out as an unchecked exception instead of a
            // MalformedURLException.
            throw new RuntimeException(e);
        }
    }

    private static String getBaseURLFromConfig(final Properties properties)
    {
        return properties.getProperty(NEPTUNE_BASE_URL);
    }

    private static Properties getProperties()
    {
        InputStream is = null;
        final Properties prop = new Properties();
        try
        {
            final File file = new File(System.getProperty(PRODUCT_DIR) + WORKFLOW_CONF_DIR, SERVICE_PROPERTIES);
            // If the file is absent or cannot be read, the empty Properties that come back make
            // every lookup fall to its default.
            if (file.exists())
            {
                is = new FileInputStream(file);
                prop.load(is);
            }
        }
        catch (final IOException e)
        {
            /* IGNORE IT */
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    /* IGNORE IT */
                }
            }
        }
        return prop;
    }

    private static String getBaseIPFromHostName()
    {
        String ip = DEFAULT_IP;
        try
        {
            // When DEFAULT_IP cannot be resolved, the name itself is put into the URL in place of
            // an address.
            ip = (InetAddress.getByName(DEFAULT_IP)).getHostAddress();
        }
        catch (final UnknownHostException e)
        {
            /* IGNORE IT */
        }

        return ip;
    }
}
