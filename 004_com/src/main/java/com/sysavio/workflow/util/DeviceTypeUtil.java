package com.sysavio.workflow.util;

import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.comm.IDevice;
import com.sysavio.workflow.comm.TCPDevice;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceConnectionType;

import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Builds IDevice objects from connection settings. An HTTP device takes the whole string, and a
 * TCP device takes an "IP:port" string.
 */
public class DeviceTypeUtil {
	private static final Logger logger = Logger.getLogger(DeviceTypeUtil.class);
	
	/**
	 * Creates an IDevice with the given parameters.
	 * @param resource The Resource object that the connection string, type, etc is configured
	 * 				   for.
	 * @return The IDevice object containing the connection information.
	 */
	public static IDevice createDevice(Resource resource) {
		IDevice device = null;
		// The resource, its type and its connection type must be non-null. Any connection type
		// other than URL or IP_PORT returns null.
		ResourceConnectionType rct = resource.getResourceType().getConnectionType();
		logger.debug("Creating device for resource " + resource.getName());
		if (rct == ResourceConnectionType.URL) {
			// Create HTTP Device
			device = new HTTPDevice(resource.getConnectionString(), resource.getName());
			
		} else if (rct == ResourceConnectionType.IP_PORT) {
			// Create TCP Device
			// Get the IP Address and port number from the connection string ("IP:Port")
			StringTokenizer st = new StringTokenizer(resource.getConnectionString(), ":");
			
			// Retrieve the IP Address
			if (st.hasMoreTokens()) {
				// StringTokenizer skips empty tokens, so ":8080" yields an IP of "8080" and no
				// port. Tokens after the second are ignored.
				String ipAddress = st.nextToken();
				device = new TCPDevice(ipAddress, resource.getName());
			}
			
			// Retrieve the port number
			if (st.hasMoreTokens()) {
				String portNumberString = st.nextToken();
				// A non-numeric port throws NumberFormatException out of this method.
				int portNumber = Integer.parseInt(portNumberString);
				((TCPDevice)device).setPort(portNumber);
			}
		}
		
		return device;
	}
	
	/**
	 * Creates an IDevice with the given parameters.
	 * @param connectionType String representing the connection type.
	 * @param connectionString The string used to connect to the device.
	 * @return The IDevice object containing the connection information.
	 */
	public static IDevice createDevice(String connectionType, String connectionString) {
		IDevice device = null;
		
		logger.debug("Creating device for connectionType: " + connectionType 
				     + " connectionString: " + connectionString);
		// Matches display names exactly and case-sensitively. A null connectionType throws
		// NullPointerException, and an unknown one returns null.
		if (connectionType.equals(ResourceConnectionType.URL.getDisplayName())) {
			// Create HTTP Device
			device = new HTTPDevice(connectionString);
			
		} else if (connectionType.equals(ResourceConnectionType.IP_PORT.getDisplayName())) {
			// Create TCP Device
			// Get the IP Address and port number from the connection string ("IP:Port")
			StringTokenizer st = new StringTokenizer(connectionString, ":");
			
			// Retrieve the IP Address
			if (st.hasMoreTokens()) {
				// StringTokenizer skips empty tokens, so an empty connection string leaves device
				// null.
				String ipAddress = st.nextToken();
				device = new TCPDevice(ipAddress);
			}
			
			// Retrieve the port number
			if (st.hasMoreTokens()) {
				String portNumberString = st.nextToken();
				// A non-numeric port throws NumberFormatException out of this method.
				int portNumber = Integer.parseInt(portNumberString);
				((TCPDevice)device).setPort(portNumber);
			}
		}
		
		return device;
	}
		
	/**
	 * Creates an IDevice with the given parameters.
	 * @param connectionType String representing the connection type.
	 * @param connectionString The string used to connect to the device.
	 * @param connectionOrigin The origin name represented by the given Resource.
	 * @return The IDevice object containing the connection information.
	 */
	public static IDevice createDevice(String connectionType, String connectionString, 
			                           String connectionOrigin) {
		IDevice device = null;
		
		logger.debug("Creating device for connectionType: " + connectionType 
				     + " connectionString: " + connectionString);
		// Same matching as the two-argument form, with connectionOrigin also passed to the device.
		if (connectionType.equals(ResourceConnectionType.URL.getDisplayName())) {
			// Create HTTP Device
			device = new HTTPDevice(connectionString, connectionOrigin);
			
		} else if (connectionType.equals(ResourceConnectionType.IP_PORT.getDisplayName())) {
			// Create TCP Device
			// Get the IP Address and port number from the connection string ("IP:Port")
			StringTokenizer st = new StringTokenizer(connectionString, ":");
			
			// Retrieve the IP Address
			if (st.hasMoreTokens()) {
				String ipAddress = st.nextToken();
				device = new TCPDevice(ipAddress, connectionOrigin);
			}
			
			// Retrieve the port number
			if (st.hasMoreTokens()) {
				String portNumberString = st.nextToken();
				// A non-numeric port throws NumberFormatException out of this method.
				int portNumber = Integer.parseInt(portNumberString);
				((TCPDevice)device).setPort(portNumber);
			}
		}
		
		return device;
	}
	
	/**
	 * Returns the connection string used when the device was created to a format
	 * that the management system understands.
	 * @param device The device to retrieve the connection string for.
	 * @return The connection string.
	 */
	public static String getConnectionString(IDevice device) {
		// Stays null for other device types and for a null device, since instanceof is false for
		// null.
		String result = null;
		
		// Determine how to retrieve the connection string
		if (device instanceof HTTPDevice) {
			// Retrieve the URL
			HTTPDevice httpDevice = (HTTPDevice)device;
			result = httpDevice.getUrl();		
			
		} else if (device instanceof TCPDevice) {
			// Produces the same "IP:port" form that the IP_PORT branches parse.
			TCPDevice tcpDevice = (TCPDevice)device;
			// Generate the IP:port string
			result = tcpDevice.getIP() + ":" + tcpDevice.getPort();
		}
		
		return result;
	}
	
	/**
	 * Creates an IDevice from the source connection settings in the application
	 * properties.
	 * @return The IDevice for the configured source.
	 */
	public static IDevice createWorkflowDevice() {

        // Every failure, including missing properties, is rethrown as a RuntimeException.
        try {
            ApplicationProperties properties 
                = ApplicationProperties.getInstance();
            String connectionType 
                = properties.getProperty(ApplicationPropertyKeys.SOURCE_CONNECTION_TYPE);
            String connectionString
                = properties.getProperty(ApplicationPropertyKeys.SOURCE_CONNECTION_STRING);
            String connectionOrigin
                = properties.getProperty(ApplicationPropertyKeys.SOURCE_NAME);

            IDevice device 
                = createDevice(connectionType, connectionString, connectionOrigin);
            
            return device;
            
        } catch (Exception e) {
            throw new RuntimeException("Failed to create workflow device", e);
        }
	}
}
