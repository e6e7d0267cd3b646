/*
 * Builds a cluster configuration object of type C from a properties file, with subclasses
 * supplying build(). Fluent setters rename the property keys that subclasses read, and set the
 * fallback port and auto increment flag. A static map, shared by every subclass, holds default
 * property sets keyed by configuration file path. Subclasses register entries there, then in
 * build() copy the entry for their file into a Properties object through loadDefaultProperties
 * before reading it with the key names held in the fields. Two helpers pick a local IPv4 address.
 */
package com.ericsson.cms.neptune.cluster.config;

import com.ericsson.cms.neptune.cluster.config.exception.ConfigurationException;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public abstract class AbstractConfigBuilder<C> {
	/**
	 * Property name under which subclasses store the value read through initialWaitKey.
	 */
	protected static final String PROP_INITIAL_WAIT_SECONDS = "hazelcast.initial.wait.seconds";
    protected static final String DEFAULT_DNS_NAME = "oauth";
    /**
     * Service names that the registered defaults store under the unicast hosts key; the Kubernetes
     * discovery code turns them into a service name or a full DNS name.
     */
    protected static final String DEFAULT_OAUTH_DNS_NAME = "oauth-discovery";
    protected static final String DEFAULT_CMS_DNS_NAME = "cms-metadata-manager-discovery";
    protected static final String DEFAULT_WORKFLOW_DNS_NAME = "workflow-discovery";
    protected static final String DEFAULT_FILE_UPLOADER_DNS_NAME = "cms-fileuploader-discovery";
    protected static final String DEFAULT_EPG_DNS_NAME = "epg-discovery";
	/**
	 * Values of the discovery type property: ConfigBuilder matches "tcpip" ignoring case, and
	 * ClientConfigBuilder stores KUBERNETES in its defaults.
	 */
	protected static final String TCPIP = "tcpip";
	protected static final String KUBERNETES = "KUBERNETES";

    /**
     * Path of the properties file this builder reads, and also the key looked up in
     * registerDefaultComponentProps; it is null for the throwaway instances that the subclass
     * static initialisers create.
     */
    protected String configFile;

    /**
     * Names of the properties read from the defaults and the file. Changing one affects only
     * lookups made afterwards, and default maps created earlier keep the old names as their keys.
     */
    protected String portKey = "host.port";
    protected String discoveryTypeKey = "discovery.type";

    protected String multicastIpKey = "multicast.ip";
    protected String multicastPortKey = "multicast.port";
    protected String unicastHostsKey = "tcpip.hosts";
    protected String hostKey = "host.ip";
    protected String interfaceKey = "host.interface";
    protected String clusterNameKey = "cluster.name";
    protected String clusterPasswordKey = "cluster.password";
    protected String initialWaitKey = "initial.wait";
    protected String autoIncrementKey = "port.auto.increment";

    /**
     * Environment variable names and fallbacks for the Kubernetes namespace and API server; the
     * KEY_ constants are the property names set on the Kubernetes discovery configuration.
     */
    protected static final String NAMESPACE = "namespace";
    protected static final String KUBERNETES_NAMESPACE = "KUBERNETES_NAMESPACE";
    protected static final String KUBERNETES_API_SERVER = "KUBERNETES_API";
    protected static final String DEFAULT_KUBERNETES_NAMESPACE = "mkcms";
    protected static final String DEFAULT_KUBERNETES_API_SERVER = "https://kubernetes.default.svc.cluster.local";
	protected static final String KEY_SERVICE_DNS = "service-dns";
	protected static final String KEY_RESOLVE_NOT_READY_ADDRESSES  = "resolve-not-ready-addresses";
	protected static final String KEY_SERVICE_PORT = "service-port";
	protected static final String KEY_SERVICE_NAME = "service-name";
	protected static final String KEY_KUBE_MASTER = "kubernetes-master";

    /**
     * -1 means no port is configured, because ConfigBuilder sets the port only when the resolved
     * value is above -1.
     */
    protected int defaultPort = -1;
    /**
     * Fallback for auto increment. ConfigBuilder overwrites this field whenever the property is
     * present, so that value carries over into later builds on the same instance.
     */
    protected boolean isPortAutoIncrement = true;

    /**
     * Static, so one map is shared by every instance and every subclass. Registering a path again
     * replaces its earlier entry, and lookups use the exact path string.
     */
    protected static Map<String, Map<String, String>> registerDefaultComponentProps = new LinkedHashMap<>();

    public AbstractConfigBuilder(String configFile) {
        this.configFile = configFile;
    }

    /**
     * Each setter returns this, so calls can be chained and ended with build().
     */
    public AbstractConfigBuilder<C> portKey(String portKey) {
        this.portKey = portKey;
        return this;
    }

    public AbstractConfigBuilder<C> discoveryTypeKey(String discoveryTypeKey) {
        this.discoveryTypeKey = discoveryTypeKey;
        return this;
    }

    public AbstractConfigBuilder<C> multicastIpKey(String multicastIpKey) {
        this.multicastIpKey = multicastIpKey;
        return this;
    }

    public AbstractConfigBuilder<C> multicastPortKey(String multicastPortKey) {
        this.multicastPortKey = multicastPortKey;
        return this;
    }

    public AbstractConfigBuilder<C> unicastHostsKey(String unicastHostsKey) {
		this.unicastHostsKey = unicastHostsKey;
		return this;
	}

    public AbstractConfigBuilder<C> hostKey(String hostKey) {

        this.hostKey = hostKey;
        return this;
    }

    public AbstractConfigBuilder<C> interfaceKey(String interfaceKey) {
        this.interfaceKey = interfaceKey;
        return this;
    }

    public AbstractConfigBuilder<C> clusterNameKey(String clusterNameKey) {
        this.clusterNameKey = clusterNameKey;
        return this;
    }

    public AbstractConfigBuilder<C> clusterPasswordKey(String clusterPasswordKey) {
        this.clusterPasswordKey = clusterPasswordKey;
        return this;
    }

    public AbstractConfigBuilder<C> initialWaitKey(String initialWaitKey) {
        this.initialWaitKey = initialWaitKey;
        return this;
    }

    public AbstractConfigBuilder<C> autoIncrementKey(String autoIncrementKey) {
        this.autoIncrementKey = autoIncrementKey;
        return this;
    }

    public AbstractConfigBuilder<C> defaultPort(int defaultPort) {
        this.defaultPort = defaultPort;
        return this;
    }

    public AbstractConfigBuilder<C> isPortAutoIncrement(boolean isPortAutoIncrement) {
        this.isPortAutoIncrement = isPortAutoIncrement;
        return this;
    }

    /**
     * Walks the interfaces in the order the JDK reports them and returns the first IPv4 address
     * that is not loopback, skipping IPv6 addresses. If none is found it falls back to
     * InetAddress.getLocalHost(), which can itself be a loopback address.
     */
    protected InetAddress getAddress() throws IOException {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                for (Enumeration<InetAddress> addresses = networkInterface.getInetAddresses(); addresses.hasMoreElements(); ) {
                    InetAddress address = addresses.nextElement();
                    if (address instanceof Inet4Address) {
                        if (!address.isLoopbackAddress()) {
                            return address;
                        }
                    }
                }
            }
            return InetAddress.getLocalHost();
    }

    /**
     * Returns the first IPv4 address of the named interface. ConfigurationException is thrown
     * without a throws clause, so it is unchecked; it covers both an unknown name and an interface
     * that has only IPv6 addresses.
     */
    protected InetAddress getIPv4AddressByInterface(String iname) {
    	NetworkInterface netInterface = null;
    	try {
    		netInterface = NetworkInterface.getByName( iname );
    	}
    	catch ( Exception e ) {
    		// a lookup failure is reported as an invalid interface below
    	}
    	if ( netInterface == null )
    		throw new ConfigurationException( "Invalid network interface '" + iname + "'" );

        Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
        while (addresses.hasMoreElements()) {
            InetAddress address = addresses.nextElement();
            if (address instanceof Inet4Address)
            	return address;
        }
        throw new ConfigurationException( "Could not find IPv4 address for network interface " + iname );
    }

	/**
	 * Positional values are, in order: discovery type, unicast hosts, cluster name, password, port
	 * and an optional auto increment flag. Fewer than five values throws, and values after the
	 * sixth are ignored. With the default keys, (KUBERNETES, "epg-discovery", "epg", "epg",
	 * "6709") gives discovery.type=KUBERNETES, tcpip.hosts=epg-discovery, cluster.name=epg,
	 * cluster.password=epg and host.port=6709.
	 */
	protected Map<String, String> createDefaultProps(String... values) {
		if (values.length < 5) {
			throw new IllegalArgumentException("we need at 5 parmeters for hazelcast setting");
		}
		Map<String, String> props = new LinkedHashMap<String, String>();
		props.put(discoveryTypeKey, values[0]);

		props.put(unicastHostsKey, values[1]);
		props.put(clusterNameKey, values[2]);
		props.put(clusterPasswordKey, values[3]);
		props.put(portKey, values[4]);
		if (values.length > 5) {
			props.put(autoIncrementKey, values[5]);

		}

		return props;
	}

    /**
     * Registers defaults under any path; subclass static initialisers use it before any instance
     * with a real configFile exists.
     */
    protected AbstractConfigBuilder<C> registerDefaultProps(String configKey, Map<String, String> props) {
        registerDefaultComponentProps.put(configKey, props);
        return this;
    }

    /**
     * Registers under this builder's own configFile, replacing any entry already held for that
     * path, including the defaults the subclasses register statically.
     */
    public AbstractConfigBuilder<C> registerDefaultProps(Map<String, String> props) {
        registerDefaultComponentProps.put(configFile, props);
        return this;
    }

    /**
     * Same entries as createDefaultProps with six values, but registered directly under
     * configFile.
     */
    public AbstractConfigBuilder<C> registerDefaultProps(String discoveryType, String unicastHosts, String clusterName,
                                                         String clusterPass, String port, String autoIncrement) {
        Map<String, String> props = new LinkedHashMap<String, String>();
        props.put(discoveryTypeKey, discoveryType);
        props.put(unicastHostsKey, unicastHosts);
        props.put(clusterNameKey, clusterName);
        props.put(clusterPasswordKey, clusterPass);
        props.put(portKey, port);
        props.put(autoIncrementKey, autoIncrement);
        registerDefaultProps(props);
        return this;
    }

    /**
     * Subclasses combine the defaults with the file settings here; IOException comes from reading
     * files.
     */
    public abstract C build() throws IOException;

    /**
     * Copies the registered entries into props, so it must run before the file is loaded for the
     * file's values to override them. A path with nothing registered throws
     * IllegalArgumentException rather than yielding empty properties.
     */
    protected void loadDefaultProperties(String path, Properties props) {
        Map<String, String> propsMap = registerDefaultComponentProps.get(path);
        if (propsMap != null) {
            props.putAll(propsMap);
        } else {
            throw new IllegalArgumentException("There are no default properties for " + path);
        }
    }
}
