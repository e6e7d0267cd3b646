/*
 * Builds an Elasticsearch transport client from a Properties object. The cluster name comes from
 * "cluster.name". Each host in "hosts" is resolved and registered at the fixed port 9300. If any
 * name cannot be resolved, the client is closed and the exception passes to the caller.
 */
package com.sysavio.workflow.driver.internal;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 
 * Factory Creating TransportClient objects using the properties passed to it.
 * 
 */
public class TransportClientFactory {

	private static final Logger LOGGER = Logger
			.getLogger(TransportClientFactory.class);

	private TransportClientFactory() {

	}

	private static final int TRANSPORT_CLIENT_PORT = 9300;

	public static org.elasticsearch.client.transport.TransportClient createTransportClient(
			Properties props) throws UnknownHostException {
		org.elasticsearch.common.settings.Settings settings = org.elasticsearch.common.settings.Settings
				.builder().put("cluster.name", props.getProperty("cluster.name"))
				.build();
		org.elasticsearch.client.transport.TransportClient client = new org.elasticsearch.transport.client.PreBuiltTransportClient(
				settings);

		String hosts = props.getProperty("hosts");
		// Both commas and semicolons separate hosts, so "a,b;c" gives three names. "," gives an
		// empty array, which triggers the fallback below.
		String[] hostArray = hosts == null ? null : hosts.split("[,;]");
		// fall back to the default hosts when none are configured
		if (hostArray == null || hostArray.length == 0) {
			hostArray = new String[] { "es1", "es2" };
		}
		try {
			for (String hostname : hostArray) {
				client.addTransportAddress(new org.elasticsearch.common.transport.TransportAddress(
						InetAddress.getByName(hostname), TRANSPORT_CLIENT_PORT));
				LOGGER.debug("Host added: " + hostname + ":"
						+ TRANSPORT_CLIENT_PORT);
			}
		} catch (UnknownHostException e) {
			// The caller never receives this partly configured client, so closing it here stops
			// its resources from leaking.
			client.close();
			throw e;
		}

		return client;
	}

}
