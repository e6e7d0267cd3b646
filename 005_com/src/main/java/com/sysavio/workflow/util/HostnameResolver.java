package com.sysavio.workflow.util;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * This class provides a utility method to resolve the host name
 *  of the given URL into its IP address.
 *
 */
public class HostnameResolver {

  /**
   * This method takes a string representation of a URL and changes the
   *  host name to an IP address.
   * @param urlValue The URL whose host name is to be replaced
   * @return The updated URL with an IP address for the host
   * @throws MalformedURLException if the provided URL is not valid.
   * @throws UnknownHostException if the host cannot be resolved.
   */
  public static String replaceURLWithIP(String urlValue)
      throws MalformedURLException, UnknownHostException {

    URL url = new URL(urlValue);

    // A blocking DNS lookup. A host that is already a literal IP comes back unchanged.
    String ipAddress = InetAddress.getByName(url.getHost()).getHostAddress();

    String file = url.getRef() == null ? url.getFile() : url.getFile() + "#" + url.getRef();
    URL updatedUrl = new URL(url.getProtocol(), ipAddress, url.getPort(), file);

    String result = updatedUrl.toExternalForm();
    if (url.getUserInfo() != null) {
      int start = url.getProtocol().length() + 3;
      result = result.substring(0, start) + url.getUserInfo() + "@" + result.substring(start);
    }
    return result;
  }
}
