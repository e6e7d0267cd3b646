/*
 * Builds a Hazelcast cluster Config from a Properties object, where every key is optional. create
 * fills the Config in four fixed steps: the join method (multicast or TCP/IP), the single network
 * interface to bind, the group name and password, and the initial wait. A key that is absent
 * leaves Hazelcast's default in place. The bind interface is the exception: without host.ip it
 * falls back to an address found on the local machine.
 */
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

public class ClusterConfiguration {
    /**
     * Keys are looked up directly in the Properties passed to create, without any prefix.
     */
    private static final String HAZELCAST_DISCOVERY_TYPE = "discovery.type";
    private static final String HAZELCAST_MULTICAST_GROUP = "multicast.ip";
    private static final String HAZELCAST_MULTICAST_PORT = "multicast.port";
    private static final String HAZELCAST_TCPIP_HOSTS = "tcpip.hosts";
    private static final String HAZELCAST_HOST_IP = "host.ip";
    private static final String HAZELCAST_CLUSTER_NAME = "cluster.name";
    private static final String HAZELCAST_CLUSTER_PASSWORD = "cluster.password";
    private static final String HAZELCAST_INITIAL_WAIT = "initial.wait";
    private static final Logger log = Logger.getLogger(ClusterConfiguration.class);

    /**
     * All members are static, so the class is never instantiated.
     */
    private ClusterConfiguration() {
    }

    public static Config create(Properties settings) throws IOException {
        // Hazelcast reads this JVM-wide system property to pick its logging backend, so it is set
        // before the Config is built and it applies to the whole process.
        System.setProperty("hazelcast.logging.type", "log4j");
        Config clusterConfig = new Config();
        configureClusterDiscovery(clusterConfig, settings);
        configureClusterHost(clusterConfig, settings);
        configureClusterName(clusterConfig, settings);
        configureInitialWait(clusterConfig, settings);
        return clusterConfig;
    }

    /**
     * The value is passed on as a string without being parsed, so "5" becomes
     * hazelcast.initial.wait.seconds=5.
     */
    private static void configureInitialWait(Config clusterConfig, Properties settings) throws IOException {
        String wait = settings.getProperty(HAZELCAST_INITIAL_WAIT);
        if (wait != null) {
            clusterConfig.setProperty("hazelcast.initial.wait.seconds", wait);
        }
    }

    /**
     * The name and password are independent, so either may be set without the other.
     */
    private static void configureClusterName(Config clusterConfig, Properties settings) throws IOException {
        String name = settings.getProperty(HAZELCAST_CLUSTER_NAME);
        if (name != null) {
            log.debug("Cluster name " + name);
            clusterConfig.getGroupConfig().setName(name);
        }
        String password = settings.getProperty(HAZELCAST_CLUSTER_PASSWORD);
        if (password != null) {
            clusterConfig.getGroupConfig().setPassword(password);
        }
    }

    private static void configureClusterHost(Config clusterConfig, Properties settings) throws IOException {
        // The list is cleared first so that the one chosen address is the only interface left in
        // it.
        clusterConfig.getNetworkConfig().getInterfaces().clear();
        String host = settings.getProperty(HAZELCAST_HOST_IP);
        // Without host.ip, the first non-loopback IPv4 address found by getAddress is used.
        if (host == null) {
            host = (getAddress().getHostAddress());
        }
        log.debug("Cluster host " + host);
        clusterConfig.getNetworkConfig().getInterfaces().addInterface(host);
        // Enabling the interface list makes Hazelcast bind only to the address added above.
        clusterConfig.getNetworkConfig().getInterfaces().setEnabled(true);
    }

    private static void configureClusterDiscovery(Config clusterConfig, Properties settings) {
        String discoveryType = settings.getProperty(HAZELCAST_DISCOVERY_TYPE);
        log.debug("Hazelcast discovery type: " + discoveryType);
        // Only "tcpip", in any letter case, selects TCP/IP. Any other value, including an absent
        // key, selects multicast, so "TCPIP" gives TCP/IP while "tcp" gives multicast.
        if ("tcpip".equalsIgnoreCase(discoveryType)) {
            configureTcpIpDiscovery(clusterConfig, settings);
        } else {
            configureMulticastDiscovery(clusterConfig, settings);
        }
    }

    private static void configureMulticastDiscovery(Config clusterConfig, Properties settings) {
        log.debug("Configuring multicast cluster discovery.");
        // One join method is enabled and the other disabled, so exactly one of them is active.
        clusterConfig.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(true);
        clusterConfig.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(false);
        String ip = settings.getProperty(HAZELCAST_MULTICAST_GROUP);
        if (ip != null) {
            clusterConfig.getNetworkConfig().getJoin().getMulticastConfig().setMulticastGroup(ip);
            log.debug("Cluster multicast group: " + ip);
        }
        String port = settings.getProperty(HAZELCAST_MULTICAST_PORT);
        if (port != null) {
            // A non-numeric port throws NumberFormatException out of create, unlike TCP/IP host
            // errors, which are only logged.
            clusterConfig.getNetworkConfig().getJoin().getMulticastConfig().setMulticastPort(Integer.parseInt(port));
            log.debug("Cluster multicast port: " + port);
        }
    }

    private static void configureTcpIpDiscovery(Config clusterConfig, Properties settings) {
        log.debug("Configuring TCP/IP cluster discovery.");
        clusterConfig.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
        clusterConfig.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(true);
        TcpIpConfig tcpip = clusterConfig.getNetworkConfig().getJoin().getTcpIpConfig();
        String hosts = settings.getProperty(HAZELCAST_TCPIP_HOSTS);
        if (hosts != null) {
            // Commas, semicolons and spaces all separate hosts, and consecutive separators give no
            // empty tokens, so "a, b;c" adds a, b and c.
            StringTokenizer tkz = new StringTokenizer(hosts, ",; ");
            while (tkz.hasMoreTokens()) {
                String host = tkz.nextToken();
                try {
                    log.debug("Adding host: " + host);
                    tcpip.addMember(host);
                } catch (Exception ex) {
                    log.error("Could not add host: " + host, ex);
                }
            }
        }
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order and skips IPv6
     * addresses. If there is none, it falls back to getLocalHost, which may be a loopback address.
     */
    private static InetAddress getAddress() throws IOException {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface ni = interfaces.nextElement();
            Enumeration<InetAddress> addresses = ni.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress address = addresses.nextElement();
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address;
                }
            }
        }
        return InetAddress.getLocalHost();
    }

}
