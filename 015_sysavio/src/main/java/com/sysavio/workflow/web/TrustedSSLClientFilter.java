/*
 * Admits or rejects each HTTP request by hashing a client fingerprint header and comparing the
 * result with one hex value loaded at startup. init resolves the file path from the
 * ssl_trusted_file init parameter or the default path, and stores the file's first usable line in
 * expectedFingerprint. doFilter asks validateSSLClient for a verdict. A match continues the chain,
 * a mismatch or missing header gets a 401 JSON body, and a validation exception gets a 500. When
 * no value was loaded, validation is skipped and every request continues.
 */
package com.sysavio.workflow.web;

import com.mediakind.neptune.common.log.TitleWoContextLogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Iterator;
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

public class TrustedSSLClientFilter implements Filter {

	private static final String SSL_CONFIG_FILE = "ssl_trusted_file";
    private static final String SSL_FINGERPRINT_HEADER = "X-SSL-Client-FINGERPRINT";
    private static final String DEFAULT_FINGERPRINT_FILE = "/var/lib/nobody/.cms_fingerprint";

	private String expectedFingerprint;
	private Logger logger = new TitleWoContextLogger(Logger.getLogger(TrustedSSLClientFilter.class));
	
	public void init(FilterConfig config) throws ServletException {
		String scFile = config.getInitParameter(SSL_CONFIG_FILE);
		// A missing, empty or whitespace-only init parameter falls back to the default file.
		String path = scFile == null || scFile.trim().length() == 0 ? DEFAULT_FINGERPRINT_FILE : scFile;
		
		File f = new File(path);
		// A missing file leaves expectedFingerprint null, which validateSSLClient reads as "not
		// configured".
		if (f.exists()) {
			expectedFingerprint = readFingerprint(f);
		}
	}

	public void destroy() {
			
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest)servletRequest;
		HttpServletResponse response = (HttpServletResponse)servletResponse;
		
		try {
			if(validateSSLClient(request, response)){
				filterChain.doFilter(request, response);
			} else {
				// A false verdict covers both a wrong fingerprint and an absent or blank header.
				sendError(response, HttpServletResponse.SC_UNAUTHORIZED, "Untrusted client certificate");
			}
		} catch (ServletException se){
			logger.error("Failed to validate SSL client. Responding with 500", se);
			// Only the ServletException raised by validateSSLClient lands here. IOExceptions from
			// the chain or from sendError propagate to the container.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to validate SSL client");
		}
	}

	private String readFingerprint(File f) {
		try {
			// The whole file is read with the platform default charset.
			List<String> lines = Files.readAllLines(f.toPath(), Charset.defaultCharset());
			
			for (String line : lines) {
				// Lines starting with '#' and blank lines are skipped. The first other line is
				// returned untrimmed, so any surrounding spaces become part of the compared value.
				if (!line.startsWith("#") && !line.trim().isEmpty()) {
					return line;
				}
			}
		} catch (IOException e) {
			logger.warn("Cannot read fingerprint file", e);
		}
		// Null results from a read failure or a file holding only comments and blanks. Either way
		// the filter stays unconfigured.
		return null;
	}

	private boolean validateSSLClient(HttpServletRequest servletRequest, HttpServletResponse responseResponse) throws ServletException {
		if (expectedFingerprint == null) {
			logger.debug("This environment is not configured to operate with Trusted SSL Clients");
			return true;
		}

		String fingerPrint = servletRequest.getHeader(SSL_FINGERPRINT_HEADER);
		
		if (fingerPrint != null && !fingerPrint.trim().isEmpty()) {
			try {
				logger.debug("Validating fingerprint: " + fingerPrint);
				// The header value is wrapped as "NeptuneComponent:<value>:TrustedClient" before
				// hashing, using default-charset bytes. For header "ab", the input is
				// "NeptuneComponent:ab:TrustedClient". SHA-1 yields 20 bytes, which printHexBinary
				// renders as 40 uppercase hex characters.
				byte[] bytes = MessageDigest.getInstance("SHA-1").digest(("NeptuneComponent:" + fingerPrint + ":TrustedClient").getBytes());
		
				// The case-insensitive comparison lets the file store the hex digest in lowercase
				// or uppercase.
				return expectedFingerprint.equalsIgnoreCase(DatatypeConverter.printHexBinary(bytes));
			} catch (Exception e) {
				// Any failure here, such as the SHA-1 algorithm being unavailable, is wrapped so
				// that doFilter answers with a 500.
				throw new ServletException("Failed to authenticate", e);
			}
		} else {
			return false;
		}
	}
	
	private void sendError(HttpServletResponse response, int status, String message) throws IOException {
		response.setStatus(status);
		response.setContentType("application/json");
		// The message is placed between the JSON quotes unescaped, so callers pass fixed text
		// without quotes.
		response.getWriter().write("{\"message\": \"" + message +"\"}");
	}
}
