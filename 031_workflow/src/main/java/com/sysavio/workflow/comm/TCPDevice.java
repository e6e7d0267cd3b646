package com.sysavio.workflow.comm;

/**
 * Class representing a TCP Device
 * 
 */
public class TCPDevice implements ISource, IDestination {
	/**
	 * Used when no port is given. The no-argument constructor leaves ip null and port 0.
	 */
	private static final int DEFAULT_PORT = 0;

	private String ip;
	private int port;
	private String name = null;

	public TCPDevice() {
	}

	public TCPDevice(String ip) {
		this(ip, DEFAULT_PORT);
	}
	
	public TCPDevice(String ip, String name) {
		this(ip, DEFAULT_PORT, name);
	}


	public TCPDevice(String ip, int port) {
		super();
		this.ip = ip;
		this.port = port;
	}

	/**
	 * @param ip
	 * @param port
	 * @param name
	 */
	public TCPDevice(String ip, int port, String name) {
		super();
		this.ip = ip;
		this.port = port;
		this.name = name;
	}

	/**
	 * @return the ip
	 */
	public String getIP() {
		return ip;
	}

	/**
	 * @param ip
	 *            the ip to set
	 */
	public void setIP(String ip) {
		this.ip = ip;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @param port
	 *            the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "TCP endpoint ip=" + ip + ", port=" + port;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (obj instanceof TCPDevice) {
			TCPDevice destination = (TCPDevice) obj;
			// Equal only when both ip and port match; the name is ignored. A device with a null ip
			// never compares equal, not even to itself.
			return ip != null && ip.equals(destination.ip)
					&& port == destination.port;
		} else
			return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Uses only ip and port, like equals, with 0 standing for a null ip.
		return (ip == null ? 0 : ip.hashCode()) ^ Integer.valueOf(port).hashCode();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sysavio.workflow.comm.IDestination#getName()
	 */
	public String getName() {
		return this.name;
	}
}
