/*
 * Builds communication devices from a connection type and a connection string, and turns a device
 * back into its connection string. Each createDevice overload maps the URL type to an HTTPDevice
 * built from the whole string. It maps the IP_PORT type to a TCPDevice, splitting the string at
 * colons into an address and an optional port, and any other type yields null. The overloads
 * differ only in where the type and string come from (a Resource, or plain strings compared with
 * display names) and in whether a device name is passed. createWorkflowDevice feeds the Source.*
 * application properties to the three-argument overload.
 */
package com.sysavio.workflow.util;

import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.comm.IDevice;
import com.sysavio.workflow.comm.TCPDevice;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceConnectionType;

import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * This class is used to map the device type displayed in the UI with the actual 
 * <code>IDevice</code> implementation class
 */
public class DeviceTypeUtil {
	private static final Logger logger = Logger.getLogger(DeviceTypeUtil.class);
	
	public static IDevice createDevice(Resource resource) {
		
		// Stays null for connection types other than URL and IP_PORT, and that null is what the
		// caller receives.
		Object d = null;
		
		ResourceConnectionType rct = resource.getResourceType().getConnectionType();
		
		logger.debug("Creating device for resource " + resource.getName());
		
		if(rct == ResourceConnectionType.URL) {
			d = new HTTPDevice(resource.getConnectionString(), resource.getName());
		}
		else {
			if(rct == ResourceConnectionType.IP_PORT) {
				// For example, "somehost:8080" gives the address somehost and port 8080, while
				// "somehost" alone gives a TCPDevice with setPort never called. Any tokens after
				// the second are ignored.
				StringTokenizer st = new StringTokenizer(resource.getConnectionString(), ":");
				
				if(st.hasMoreTokens()) {
					String ipAddress = st.nextToken();
					d = new TCPDevice(ipAddress,resource.getName());
				}

				if(st.hasMoreTokens()) {
					String portNumberString = st.nextToken();
					// A port that is not numeric throws NumberFormatException out of createDevice.
					int portNumber = Integer.parseInt(portNumberString);
					((TCPDevice)d).setPort(portNumber);
				}
			}
		}
		
		return (IDevice) d;	
	}
	
	public static IDevice createDevice(String connectionType, String connectionString) {
		
		Object d = null;
		
		logger.debug("Creating device for connectionType: " + connectionType + " connectionString: " + connectionString);
		
		// The type is matched against the enum's display text exactly, case included; a null type
		// throws NullPointerException here.
		if(connectionType.equals(ResourceConnectionType.URL.getDisplayName())) {
			d = new HTTPDevice(connectionString);
		}
		else {
			if(connectionType.equals(ResourceConnectionType.IP_PORT.getDisplayName())) {
				StringTokenizer st = new StringTokenizer(connectionString, ":");
				
				if(st.hasMoreTokens()) {
					String ipAddress = st.nextToken();
					d = new TCPDevice(ipAddress);
				}

				if(st.hasMoreTokens()) {
					String portNumberString = st.nextToken();
					int portNumber = Integer.parseInt(portNumberString);
					((TCPDevice)d).setPort(portNumber);
				}
			}
		}
		
		return (IDevice) d;	
	}
	
    public static IDevice createDevice(String connectionType, String connectionString, String connectionOrigin) {
        
        Object d = null;
        
        logger.debug("Creating device for connectionType: " + connectionType + " connectionString: " + connectionString);
        
        if(connectionType.equals(ResourceConnectionType.URL.getDisplayName())) {
            // connectionOrigin becomes the device name, in the same position that
            // Resource.getName() takes in the first overload.
            d = new HTTPDevice(connectionString, connectionOrigin);
        }
        else {
            if(connectionType.equals(ResourceConnectionType.IP_PORT.getDisplayName())) {
                StringTokenizer st = new StringTokenizer(connectionString, ":");
                
                if(st.hasMoreTokens()) {
                    String ipAddress = st.nextToken();
                    d = new TCPDevice(ipAddress, connectionOrigin);
                }

                if(st.hasMoreTokens()) {
                    String portNumberString = st.nextToken();
                    int portNumber = Integer.parseInt(portNumberString);
                    ((TCPDevice)d).setPort(portNumber);
                }
            }
        }
        
        return (IDevice) d;
    }
	
	
	/**
	 * The reverse of createDevice: an HTTPDevice yields its URL and a TCPDevice yields
	 * address:port, e.g. somehost:8080; any other device, or null, yields null.
	 */
	public static String getConnectionString(IDevice device){
		
		String result = null;
		
		if ((Object) device instanceof HTTPDevice) {
			HTTPDevice httpDevice = (HTTPDevice) (Object) device;
			result = httpDevice.getUrl();
		} 
		else  if ((Object) device instanceof TCPDevice) {
			TCPDevice tcpDevice = (TCPDevice) (Object) device;
			result = tcpDevice.getIP() + ":" + tcpDevice.getPort();
		}
			
		return result;
	}
	
	
	public static IDevice createWorkflowDevice() {
       // Every failure, whether loading the properties, a missing Source.ConnectionType or a
       // non-numeric port, surfaces as a single RuntimeException with the cause attached.
       try{
           ApplicationProperties properties = ApplicationProperties.getInstance();
           String connectionType= properties.getProperty("Source.ConnectionType");
           String connectionString = properties.getProperty("Source.ConnectionString");
           String connectionOrigin = properties.getProperty("Source.Name");
           
           IDevice device = createDevice(connectionType, connectionString, connectionOrigin);
           return device;
       }
       catch(Exception e){
           throw new RuntimeException("Failed to create workflow device", e);
       }
    }
}
