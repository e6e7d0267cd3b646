/*
 * Models an endpoint identified by a URL that can act as both source and destination; equality and
 * hashing rest on the URL alone, while the optional name plays no part.
 */
package com.sysavio.workflow.comm;

/**
 * Represents an HTTP device.
 * 
 */
public class HTTPDevice implements ISource, IDestination {

	private String name;
	
	private String url;

	public HTTPDevice(String url, String name) {
		super();
		this.url = url;
		this.name = name;
	}

	/**
	 * Leaves name null, so getName returns null.
	 */
	public HTTPDevice(String url) {
		super();
		this.url = url;
	}

	/**
	 * Returns the url.
	 * @return The url.
	 */
	public String getUrl() {
		return url;
	}

	public String toString() {
		return url;
	}

	public boolean equals(Object obj) 
	{
		if (obj instanceof HTTPDevice) 
		{
			HTTPDevice destination = (HTTPDevice)obj;
			return (url != null && (url.equals(destination.url)));
		}
		return false;
	}

	public int hashCode() {
		// Requires a non-null url.
		return (url.hashCode());	
	}
	
	public String getName() {
		return this.name;
	}

}
