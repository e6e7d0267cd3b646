package com.sysavio.workflow.resourcemanager.util;

import com.sysavio.workflow.resourcemanager.entities.ResourceConnectionType;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;

import javax.mail.internet.InternetAddress;

/**
 * The ResourceConnectionTypeValidator class provides a utility method for validating a Connection String
 * against a ConnectionType.
 */
public final class ResourceConnectionTypeValidator {

    private ResourceConnectionTypeValidator() {
    }

    /**
     * Validates the provided connection string against the specified connection type.
     *
     * @param connectionString - The connection string to validate; null or blank values are invalid
     * @param connectionType - The connection type for the validation operation. 
     * @return - A boolean (true or false) indicating whether or not the connection string is valid for the 
     * connection type.
     */
    public static boolean validateConnectionString(String connectionString, ResourceConnectionType connectionType) {
        // A whitespace-only string is rejected here. Otherwise the untrimmed string is what the
        // type-specific checks receive.
        if((connectionString == null) || (connectionString.trim().length() == 0)) {
            return false;
        }

        boolean result = false;
        // A null connectionType throws NullPointerException at this switch instead of returning
        // false.
        switch (connectionType) {
        case URL:
            result = validateURL(connectionString);
            break;
        case IP_PORT:
            result = validateIPPort(connectionString);
            break;
        case EMAIL:
            result = validateEmail(connectionString);
            break;
        default:
            return false;
        }

        return result;
    }

    private static boolean validateURL(String url) {
        try {
            URI connectionURI = new URI(url);
            connectionURI.toURL();
        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    private static boolean validateEmail(String email) {
        try {
            // Strict mode makes InternetAddress apply RFC 822 syntax rules to the address.
            new InternetAddress(email, true);
        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    private static boolean validateIPPort(String ipPort) {
        int index = ipPort.lastIndexOf(":");
        // A plain IPv6 address has several colons and no port unless it is bracketed.
        if (index != -1 && ipPort.indexOf(":") != index && ipPort.charAt(index - 1) != ']') {
            index = -1;
        }
        String ip = (index != -1) ? ipPort.substring(0, index) : ipPort;
        String portValue = (index != -1) ? ipPort.substring(index + 1) : null;

        try {
            // Host names are looked up, so a name that does not resolve fails and the lookup can
            // block.
            InetAddress ipAddress = InetAddress.getByName(ip);
            if(portValue != null) {
                // An empty or non-numeric port, as in "host:", throws NumberFormatException and
                // fails.
                int port = Integer.valueOf(portValue);
                // throws if the port is out of range
                new InetSocketAddress(ipAddress, port);
            }
        } catch (Exception ex) {
            return false;
        }

        return true;
    }
}
