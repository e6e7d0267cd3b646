package com.sysavio.workflow.monitor;

import com.hazelcast.config.Config;
import com.hazelcast.config.TcpIpConfig;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Utility class to create a cluster configuration.
 */
public class ClusterConfiguration {
	private static final String DEFAULT_TCP_PORT = "5712";
	private static final String HAZELCAST_PORT = "host.port";
	private static final String HAZELCAST_DISCOVERY_TYPE = "discovery.type";
	private static final String HAZELCAST_MULTICAST_GROUP = "multicast.ip";
	private static final String HAZELCAST_MULTICAST_PORT = "multicast.port";
	private static final String HAZELCAST_TCPIP_HOSTS = "tcpip.hosts";
	private static final String HAZELCAST_HOST_IP = "host.ip";
	private static final String HAZELCAST_CLUSTER_NAME = "cluster.name";
	private static final String HAZELCAST_CLUSTER_PASSWORD = "cluster.password";
	private static final String HAZELCAST_INITIAL_WAIT = "initial.wait";
	private static final Logger LOGGER = Logger.getLogger(ClusterConfiguration.class);

	/**
	 * Prevents instantiation.
	 */
	private ClusterConfiguration() {
	}

	/**
	 * Creates a cluster config using the supplied properties.
	 * @param properties details on how the cluster should be configured
	 * @return fully-specified cluster configuration utility
	 * @throws IOException if the local host address cannot be determined
	 */
	public static Config create(Properties properties) throws IOException {
		// Set before any Hazelcast object is created here so that Hazelcast logs through log4j.
		System.setProperty("hazelcast.logging.type", "log4j");
		Config config = new Config();
		// The port defaults to 5712. A non-numeric host.port throws NumberFormatException.
		config.setPort(Integer.parseInt(properties.getProperty(HAZELCAST_PORT, DEFAULT_TCP_PORT)));
		configureClusterDiscovery(config, properties);
		configureClusterHost(config, properties);
		configureClusterName(config, properties);
		configureInitialWait(config, properties);
		return config;
	}

	/**
	 * Configures the amount of seconds to wait before the first connection
	 * attempt.
	 * @param config cluster configuration type to be mutated
	 * @param properties details on how the cluster should be configured
	 */
	private static void configureInitialWait(Config config, Properties properties) throws IOException {
		String wait = properties.getProperty(HAZELCAST_INITIAL_WAIT);
		if (wait != null) {
			config.setProperty("hazelcast.initial.wait.seconds", wait);
		}
	}

	/**
	 * Configures the name and password of the cluster.
	 * @param config cluster configuration type to be mutated
	 * @param properties details on how the cluster should be configured
	 */
	private static void configureClusterName(Config config, Properties properties) throws IOException {
		String name = properties.getProperty(HAZELCAST_CLUSTER_NAME);
		if (name != null) {
			LOGGER.debug("Cluster name " + name);
			config.getGroupConfig().setName(name);
		}
		String password = properties.getProperty(HAZELCAST_CLUSTER_PASSWORD);
		if (password != null) {
			config.getGroupConfig().setPassword(password);
		}
	}

	/**
	 * Configures the host that the cluster will use.
	 * @param config cluster configuration type to be mutated
	 * @param properties details on how the cluster should be configured
	 * @throws IOException if the local host address cannot be determined
	 */
	private static void configureClusterHost(Config config, Properties properties) throws IOException {
		// Clearing the interfaces first leaves exactly one interface, the host chosen below.
		config.getNetworkConfig().getInterfaces().clear();
		String host = properties.getProperty(HAZELCAST_HOST_IP);
		if (host == null) {
			// Without host.ip, the first non-loopback IPv4 address found is used.
			host = getAddress().getHostAddress();
		}
		LOGGER.debug("Cluster host " + host);
		config.getNetworkConfig().getInterfaces().addInterface(host);
		config.getNetworkConfig().getInterfaces().setEnabled(true);
	}

	/**
	 * Configures the cluster's discovery strategy.
	 * @param config cluster configuration type to be mutated
	 * @param properties details on how the cluster should be configured
	 */
	private static void configureClusterDiscovery(Config config, Properties properties) {
		String discoveryType = properties.getProperty(HAZELCAST_DISCOVERY_TYPE);
		LOGGER.debug("Hazelcast discovery type: " + discoveryType);
		// The comparison ignores case. Any other value, or none, selects multicast.
		if ("tcpip".equalsIgnoreCase(discoveryType)) {
			configureTcpIpDiscovery(config, properties);
		} else {
			// DEFAULT
			configureMulticastDiscovery(config, properties);
		}
	}

	/**
	 * Apply multicast IP-level discovery to the cluster.
	 * @param config the cluster's configuration data
	 * @param properties details on how the cluster should be configured
	 */
	private static void configureMulticastDiscovery(Config config, Properties properties) {
		LOGGER.debug("Configuring multicast cluster discovery.");
		config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(true);
		// Exactly one join mechanism is enabled at a time.
		config.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(false);

		String ip = properties.getProperty(HAZELCAST_MULTICAST_GROUP);
		if (ip != null) {
			config.getNetworkConfig().getJoin().getMulticastConfig().setMulticastGroup(ip);
			LOGGER.debug("Cluster multicast group: " + ip);
		}
		String port = properties.getProperty(HAZELCAST_MULTICAST_PORT);
		if (port != null) {
			// A non-numeric multicast.port throws NumberFormatException.
			config.getNetworkConfig().getJoin().getMulticastConfig().setMulticastPort(Integer.parseInt(port));
			LOGGER.debug("Cluster multicast port: " + port);
		}
	}

	/**
	 * Applies TCP/IP socket-level discovery to the cluster using the hosts
	 * provided.
	 * @param config cluster configuration to be mutated
	 * @param properties details on how the cluster should be configured
	 */
	private static void configureTcpIpDiscovery(Config config, Properties properties) {
		LOGGER.debug("Configuring TCP/IP cluster discovery.");

		config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
		config.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(true);
		TcpIpConfig tcpip = config.getNetworkConfig().getJoin().getTcpIpConfig();

		String hosts = properties.getProperty(HAZELCAST_TCPIP_HOSTS);
		if (hosts != null) {
			StringTokenizer tkz = new StringTokenizer(hosts, ",; ");
			while (tkz.hasMoreTokens()) {
				String host = tkz.nextToken();
				try {
					LOGGER.debug("Adding host: " + host);
					tcpip.addMember(host);
				} catch (Exception ex) {
				    // A host that cannot be added is logged, and the remaining hosts are still
				    // added.
				    LOGGER.error("Could not add host: " + host, ex);
				}
			}
		}
	}

	/**
	 * Returns the machine's IP address.
	 * @return machine's IP address
	 * @throws IOException if local host address can't be retrieved
	 */
	private static InetAddress getAddress() throws IOException {
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		while (interfaces.hasMoreElements()) {
			NetworkInterface ni = interfaces.nextElement();
			Enumeration<InetAddress> addresses = ni.getInetAddresses();
			while (addresses.hasMoreElements()) {
				InetAddress address = addresses.nextElement();
				// IPv6 and loopback addresses are skipped. The enumeration order decides which
				// address wins.
				if (address instanceof Inet4Address) {
					if (!address.isLoopbackAddress()) {
						return address;
					}
				}
			}
		}
		// If no such address exists, getLocalHost is used, which may be a loopback address.
		return InetAddress.getLocalHost();
	}
}
