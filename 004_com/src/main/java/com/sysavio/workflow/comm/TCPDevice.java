/*
 * Models an endpoint identified by an IP address and port that can act as both source and
 * destination, with an optional name. Equality and hashing combine IP and port only; the name
 * plays no part. Constructors that take no port use port 0.
 */
package com.sysavio.workflow.comm;

/**
 * Class for TCP destination device.
 * 
 */
public class TCPDevice implements ISource, IDestination 
{
	private static final int DEFAULT_PORT = 0;

	private String name = null;

	private String ip;

	private int port;

	public TCPDevice() {}

	public TCPDevice(String ip) 
	{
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

	public TCPDevice(String ip, int port, String name) {
		super();
		this.ip = ip;
		this.port = port;
		this.name = name;
	}

	public String getIP() {
		return ip;
	}

	public void setIP(String val) {
		ip = val;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int val) {
		port = val;
	}

	public String toString() {
		return ("tcp://" + ip + ":" + port);
	}

	public boolean equals(Object obj) {
		if (obj instanceof TCPDevice) {
			TCPDevice destination = (TCPDevice) obj;
			return (ip != null && (ip.equals(destination.ip)) && port == destination.port);
		}
		return false;
	}

	public int hashCode() {
		// A null IP contributes 0 instead of throwing, and an Integer's hash is its own value, so
		// port 80 adds 80 to the XOR.
		return ((ip == null ? 0 : ip.hashCode()) ^ Integer.valueOf(port).hashCode());
	}

	public String getName() {
		return this.name;
	}

}
