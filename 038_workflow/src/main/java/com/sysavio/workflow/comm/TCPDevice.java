package com.sysavio.workflow.comm;

/**
 * A IP socket that can be a destination or source for a message. The port
 * number can be used to identify the process that is to receive or is the source 
 * of message on the host.
 *
 */
public class TCPDevice implements ISource, IDestination
{
    /**
     * Port stored when a constructor is given none.
     */
    private static final int DEFAULT_PORT = 0;

    private String ip;
    private int port;
    private String name = null;
    
    /**
     * Leaves IP and name null and port 0 until the setters are called.
     */
    public TCPDevice()
    {
        
    }
    
    public TCPDevice(String ip)
    {
        this(ip, DEFAULT_PORT);
    }

    public TCPDevice(String ip, String name)
    {
        this(ip, DEFAULT_PORT, name);
    }

    public TCPDevice(String ip, int port)
    {
        this.ip = ip;
        this.port = port;
    }

    public TCPDevice(String ip, int port, String name)
    {
        this.ip = ip;
        this.port = port;
        this.name = name;
    }

    public String getIP()
    {
        return ip;
    }

    public void setIP(String ip)
    {
        this.ip = ip;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    @Override
    public String toString()
    {
        return "tcp://" + ip + ":" + port;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(obj instanceof TCPDevice)
        {
            TCPDevice destination = (TCPDevice) obj;

            // Equality and the hash use only IP and port, so devices with the same address but
            // different names are equal.
            return ip != null && ip.equals(destination.ip) &&
                port == destination.port;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return (ip == null ? 0 : ip.hashCode()) ^ Integer.valueOf(port).hashCode();
    }

    public String getName()
    {
        return name;
    }
}
