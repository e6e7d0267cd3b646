/*
 * Admits requests only when a client-certificate fingerprint sent in a request header matches an
 * expected hash. At init the expected hash is read from a file, named by an init parameter or else
 * a default path; if the file is absent or holds no usable line, every request passes through.
 * Otherwise each header value is wrapped in fixed text, hashed with SHA-1 and compared as hex,
 * ignoring case, with the stored value. A missing header or a mismatch gets a 401 with a JSON
 * message, and a hashing failure gets a 500.
 */
package com.sysavio.workflow.web;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;

public class TrustedSSLClientFilter implements Filter
{
    private static final String SSL_CONFIG_FILE = "ssl_trusted_file";
    private static final String SSL_FINGERPRINT_HEADER = "X-SSL-Client-FINGERPRINT";
    private static final String DEFAULT_FINGERPRINT_FILE = "/var/lib/nobody/.cms_fingerprint";

    private String expectedFingerprint;
    private Logger logger = Logger.getLogger(TrustedSSLClientFilter.class);


    @Override
    public void init(FilterConfig config) throws ServletException
    {
        String scFile = config.getInitParameter(SSL_CONFIG_FILE);
        String path = (scFile == null || scFile.trim().length() == 0) ? DEFAULT_FINGERPRINT_FILE : scFile;
        File file = new File(path);
        if(file.exists())
        { //only if the file is found, we'll do the authentication, otherwise it's just a disabled feature.
            expectedFingerprint = readFingerprint(file); //can be null
        }
    }

    @Override
    public void destroy()
    {
        //not used
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException
    {
        HttpServletRequest request =  (HttpServletRequest) servletRequest;
        HttpServletResponse response =  (HttpServletResponse) servletResponse;

        try
        {
            if (validateSSLClient(request, response))
            {
                filterChain.doFilter(request, response); //SSL auth OK (or not required)
            }
            else
            {
                sendError(response, HttpServletResponse.SC_UNAUTHORIZED, "Untrusted client certificate");  //401 - no basic auth
            }
        }
        catch (ServletException se)
        {
            logger.error("Failed to validate SSL client. Responding with 500", se);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to validate SSL client");
        }
    }

    private String readFingerprint(File file)
    {
        try
        {
            // Lines are read in the platform default charset. The first line that is neither blank
            // nor starting with '#' is returned as read, without trimming, and becomes the value
            // later compared.
            List<String> lines = Files.readAllLines(file.toPath(), Charset.defaultCharset());
            for(String line : lines)
            {
                if(line.startsWith("#") || line.trim().isEmpty()) continue;
                return line;
            }
        }
        catch (IOException e)
        {
            // An unreadable file yields null, which leaves the check off, the same as a missing
            // file.
            logger.warn("Cannot read fingerprint file", e);
        }
        return null;
    }

    private boolean validateSSLClient(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws ServletException
    {

        if(expectedFingerprint == null)
        {
            logger.debug("This environment is not configured to operate with Trusted SSL Clients");
            return true; //ok - SSL not required
        }

        String fingerPrint = servletRequest.getHeader(SSL_FINGERPRINT_HEADER);
        if(fingerPrint == null || fingerPrint.trim().isEmpty())
        {
            // A missing or blank header fails the check, so the caller answers 401 rather than
            // throwing.
            return false; //no fingerprint header - failed to authenticate as TRUSTED.
        }
        //authentication using SSL
        try
        {
            logger.debug("Validating fingerprint: " + fingerPrint);

            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            // The header value sits between a fixed prefix and suffix before hashing. getBytes
            // uses the platform default charset.
            byte[] bytes = sha.digest(("NeptuneComponent:" + fingerPrint + ":TrustedClient").getBytes());
            // printHexBinary gives uppercase hex, 40 characters for the 20-byte SHA-1 digest.
            // equalsIgnoreCase lets the file hold the hash in either case.
            return expectedFingerprint.equalsIgnoreCase(DatatypeConverter.printHexBinary(bytes));
        }
        catch (Exception e)
        {
            // Any digest failure is wrapped as a ServletException, which doFilter turns into a 500
            // response.
            throw new ServletException("Failed to authenticate", e);
        }
    }

    private void sendError(HttpServletResponse response, int status, String message) throws IOException
    {
        response.setStatus(status);
        response.setContentType("application/json");
        // The message goes into the JSON without escaping, so it must contain no quotes or
        // backslashes.
        response.getWriter().write("{\"message\": \""+message+"\"}");
    }
}
