package com.sysavio.workflow.util;

import com.sysavio.workflow.comm.DeviceType;
import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.comm.IDevice;
import com.sysavio.workflow.comm.TCPDevice;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceConnectionType;

import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class DeviceTypeUtil
{

  private static final Logger LOGGER = Logger.getLogger(DeviceTypeUtil.class);

  /**
   * Create an IDevice for the resource based upon the connection type of its
   * resource type, using the resource name as connection origin.
   *
   * @param resource
   *          the resource to create the device for
   * @return the newly instantiated device, or null for other connection types
   */
  public static IDevice createDevice(Resource resource) {
    Object o = null;

    // Only URL and IP_PORT produce a device. Any other connection type returns null.
    ResourceConnectionType rct = resource.getResourceType().getConnectionType();
    LOGGER.debug("Creating device for resource " + resource.getName());
    if (rct == ResourceConnectionType.URL) {
      o = new HTTPDevice(resource.getConnectionString(),resource.getName());
    } else if (rct == ResourceConnectionType.IP_PORT) {
      
      // Splits "host:port" on ':'. For example, "host:8080" gives host "host" and port 8080. Empty
      // tokens are skipped, so "host::8080" behaves the same, and tokens after the second are
      // ignored.
      StringTokenizer st = new StringTokenizer(resource.getConnectionString(),":");

      // An empty connection string has no tokens, so the method returns null.
      if (st.hasMoreTokens()){
        String ipAddress = st.nextToken();
        o = new TCPDevice(ipAddress,resource.getName());
      }
      
      // A second token can only exist after a first, so o is always a TCPDevice here. A
      // non-numeric port throws NumberFormatException to the caller.
      if (st.hasMoreTokens()){
        String portNumberString = st.nextToken();
        int portNumber = Integer.parseInt(portNumberString);
        ((TCPDevice)o).setPort(portNumber);
      }

    }
    return (IDevice) o;
    
  }
  
  /**
   * Create an IDevice of the appropriate sub-type based upon the connection
   * type.
   * 
   * @param connectionType
   *          determines which type of IDevice is created
   * @param connectionString
   *          the specifics of how to connect to the device - for TCP, IP:Port
   *          and HTTP, a URL
   * @return the newly instantiated device
   */
  public static IDevice createDevice(String connectionType, String connectionString)
  {
    Object o = null;

    LOGGER.debug("Creating device for connectionType: " + connectionType + " connectionString: " + connectionString);
    
    // Matching uses the display names, is case-sensitive, and throws on a null connectionType.
    // Unmatched types return null.
    if (connectionType.equals(ResourceConnectionType.URL.getDisplayName()))
    {
      o = new HTTPDevice(connectionString);
    }
    else if (connectionType.equals(ResourceConnectionType.IP_PORT.getDisplayName()))
    {
      // TCP
      StringTokenizer st = new StringTokenizer(connectionString,":");

      if (st.hasMoreTokens()){
        String ipAddress = st.nextToken();
        o = new TCPDevice(ipAddress);
      }
      
      if (st.hasMoreTokens()){
        String portNumberString = st.nextToken();
        int portNumber = Integer.parseInt(portNumberString);
        ((TCPDevice)o).setPort(portNumber);
      }
            
    }
    
    return (IDevice) o;
  }
  
  /**
   * Create an IDevice of the appropriate sub-type based upon the connection
   * type. Uses a third param of "connectionOrigin"
   * 
   * @param connectionType
   *          determines which type of IDevice is created
   * @param connectionString
   *          the specifics of how to connect to the device - for TCP, IP:Port
   *          and HTTP, a URL
   * @param connectionOrigin
   *          the origin passed to the created device
   * @return the newly instantiated device
   */
  public static IDevice createDevice(String connectionType, String connectionString, String connectionOrigin)
  {
    Object o = null;

    LOGGER.debug("Creating device for connectionType: " + connectionType + " connectionString: " + connectionString);
    
    if (connectionType.equals(ResourceConnectionType.URL.getDisplayName()))
    {
      o = new HTTPDevice(connectionString, connectionOrigin);
    }
    else if (connectionType.equals(ResourceConnectionType.IP_PORT.getDisplayName()))
    {
      // TCP
      StringTokenizer st = new StringTokenizer(connectionString,":");

      if (st.hasMoreTokens()){
        String ipAddress = st.nextToken();
        o = new TCPDevice(ipAddress, connectionOrigin);
      }
      
      if (st.hasMoreTokens()){
        String portNumberString = st.nextToken();
        int portNumber = Integer.parseInt(portNumberString);
        ((TCPDevice)o).setPort(portNumber);
      }
            
    }
    
    return (IDevice) o;
  }

  
  /**
   * Construct a device connection string for the given device: the URL for
   * HTTP devices, IP:Port for TCP devices.
   *
   * @param device the device to describe
   * @return the connection string, or null for other device types
   */
  public static String getConnectionString(IDevice device) {

    String result = null;
    
    if (device instanceof HTTPDevice)
    {
      HTTPDevice httpDevice = (HTTPDevice) device;
      result = httpDevice.getUrl();
    } else if (device instanceof TCPDevice)
    {
      TCPDevice tcpDevice = (TCPDevice) device;
      // Produces the same "ip:port" form that createDevice splits on ':'.
      result = tcpDevice.getIP() + ":" + tcpDevice.getPort();
    }
    
    
    return result;
  }
  
  /**
   * Create a device for the deprecated workflow with origin "WFS".
   * @return the newly instantiated device
   */
  @Deprecated
  public static IDevice createWorkflowDevice() {
    
    // The URL branch is taken only if DeviceType.URL.name() equals the display name of
    // ResourceConnectionType.URL. Otherwise this returns null.
    return createDevice(DeviceType.URL.name(), "Deprecated", "WFS");
    
  }

}
