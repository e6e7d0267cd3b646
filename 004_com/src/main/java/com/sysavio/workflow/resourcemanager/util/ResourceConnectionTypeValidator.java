package com.sysavio.workflow.resourcemanager.util;

import com.sysavio.workflow.resourcemanager.entities.ResourceConnectionType;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;

import javax.mail.internet.InternetAddress;

/**
 * Utility class that validates the syntax of a Connection String against a
 * ResourceConnectionType. If the Connection Types change, this class will
 * also need to be modified.
 *
 */
public final class ResourceConnectionTypeValidator {

  private ResourceConnectionTypeValidator() {
  }

	/**
	 * Validates that the connection string is a valid Connection String for
	 * the given Connection Type.
	 * 
	 * @param connectionString The connection String to validate.
	 * @param connectionType The Connection Type to validate against.
	 */
	public static boolean validateConnectionString(String connectionString,
	                                               ResourceConnectionType connectionType) {
	  if (connectionString == null || connectionString.trim().length() == 0) {
	    return false;
	  }
	  boolean result = false;
	  switch (connectionType) {
  	case URL:
  	  result = validateURL(connectionString);
  	  break;
  	case EMAIL:
  	  result = validateEmail(connectionString);
  	  break;
  	case IP_PORT:
  	  result = validateIPPort(connectionString);
  	  break;
  	default:
  	  return false;
	  }
		
		return result;
	}
	
	/////
	//Private supporting methods for validation logic in this class
	//Validation of a String for the given ResourceConnectionType
	/////
	
	/**
	 * Validates a URL String based on the rules specified in the URI and URL
	 * Java Classes. If the initial URI conversion or the URI conversion to
	 * URL fails an exception will be thrown. This logic is not very complex,
	 * but if the String passes parsing into URI and URL it most likely is
	 * valid.
	 * 
	 * @param url The String to validate.
	 * @return boolean True if the url is a valid url, false otherwise.
	 */
	private static boolean validateURL(String url) {
		try {
			URI connectionURI = new URI(url);
			connectionURI.toURL(); //Will generate an exception if the String is invalid
		}
		catch (Exception ex) {
			return false;
		}
		return true;
	}
	
	/**
	 * Validates that the Email String is a syntactically valid email address.
	 * 
	 * @param email The String to validate.
	 * @return boolean True if validation passes, false otherwise.
	 */
	private static boolean validateEmail(String email) {
		try {
			new InternetAddress(email, true);
		}
		catch (Exception ex) {
			return false;
		}
		return true;
	}
	
	/**
	 * Validates that the IP / Port is valid using the InetAddress and
	 * InetSocketAddress Java classes. An InetAddress will always be created. 
	 * If a port was sent then an InetSocketAddress will be created. If either
	 * fail an exception is thrown.
	 * 
	 * @param ipPort The IP and Port String to validate.
	 * @return true if the IP/Port is valid, false otherwise.
	 */
	private static boolean validateIPPort(String ipPort) {
		//Retrieve the IP and Port by looking for the last : in the String
		int index = ipPort.lastIndexOf(":");
		//A plain IPv6 address has several colons and no port unless it is bracketed
		if (index != -1 && ipPort.indexOf(":") != index && ipPort.charAt(index - 1) != ']') {
			index = -1;
		}
		final String ip = (index != -1) ? ipPort.substring(0, index) : ipPort;
		final String portValue = (index != -1) ? ipPort.substring(index+1): null;
		try {
			InetAddress ipAddress = InetAddress.getByName(ip);
			if (portValue != null) {
				int port = Integer.valueOf(portValue);
				new InetSocketAddress(ipAddress, port);
			}
		}
		catch (Exception ex) {
			return false;
		}
		return true;
	}
	
}
