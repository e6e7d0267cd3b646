/*
 * Creates Hazelcast member configurations from a properties file layered over registered defaults.
 * build() decides whether the defaults apply, loads the file on top of them and calls create().
 * Without an external XML, create() starts from the bundled XML, or from an empty Config if that
 * fails. It then applies discovery, port, interfaces, group credentials and initial wait, in that
 * order. Discovery runs first, so an unknown type throws before anything else is configured.
 * Defaults for five product paths are registered when the class loads.
 */
package com.ericsson.cms.neptune.cluster.config;

import com.ericsson.cms.neptune.cluster.util.AdvancedProperties;
import com.hazelcast.config.ClasspathXmlConfig;
import com.hazelcast.config.Config;
import com.hazelcast.config.FileSystemXmlConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Builds a Hazelcast {@link Config} from the configuration file and the
 * default properties registered for it. If an XML configuration path is
 * given, that file is loaded as is; otherwise the bundled
 * {@code hazelcast-datastructure.xml} is used as the base and configured
 * for Kubernetes or tcpip discovery.
 *
 * The created {@link Config} can be further customized.
 */
public class ConfigBuilder extends AbstractConfigBuilder<Config> {
    private static final Logger LOGGER = Logger.getLogger(ConfigBuilder.class);
    
    public static final String PRODUCT_DIR = "/opt/sysavio/cms/conf";
    public static final String CLUSTER_CMS = PRODUCT_DIR + "/neptune/cluster.properties";
    public static final String CLUSTER_NEPTUNE_OAUTH = PRODUCT_DIR + "/neptune/oauthCluster.properties";
    public static final String CLUSTER_WORKFLOW = PRODUCT_DIR + "/workflow/cluster.properties";
    public static final String CLUSTER_WATCHFOLDER = PRODUCT_DIR + "/watchfolder/cluster.properties";
    public static final String CLUSTER_FILEUPLOADER = PRODUCT_DIR + "/fileuploader/cluster.properties";
    public static final String CLUSTER_EPG = PRODUCT_DIR + "/epgmgmt/cluster.properties";
    public static final String DISCOVER_TYPE_KUBERNETES = "KUBERNETES";
    public static final String NO_AUTO_INCREMENT = "false";
    public static final String NEPTUNE = "neptune";
    /**
     * When this key is present, create() ignores every other property.
     */
    private String xmlConfigPathKey = "xml.config.path";
    
    static {
		// Registers defaults with auto increment set to false. The map is shared with
		// ClientConfigBuilder, which registers the cms, oauth and workflow paths with its own
		// maps, so for those paths the entries of whichever class is initialised last remain.
		ConfigBuilder config = new ConfigBuilder();
        config.registerDefaultProps(CLUSTER_CMS,
                config.createDefaultProps(DISCOVER_TYPE_KUBERNETES, DEFAULT_CMS_DNS_NAME, NEPTUNE, NEPTUNE, "5950", NO_AUTO_INCREMENT));
        config.registerDefaultProps(CLUSTER_NEPTUNE_OAUTH,
                config.createDefaultProps(DISCOVER_TYPE_KUBERNETES, DEFAULT_OAUTH_DNS_NAME, "oauth_" + NEPTUNE, NEPTUNE, "5951", NO_AUTO_INCREMENT));
        config.registerDefaultProps(CLUSTER_WORKFLOW,
                config.createDefaultProps(DISCOVER_TYPE_KUBERNETES, DEFAULT_WORKFLOW_DNS_NAME, "workflow", "workflow", "5712", NO_AUTO_INCREMENT));
        config.registerDefaultProps(CLUSTER_FILEUPLOADER,
                config.createDefaultProps(DISCOVER_TYPE_KUBERNETES, DEFAULT_FILE_UPLOADER_DNS_NAME, "fileuploader", "fileuploader", "5953", NO_AUTO_INCREMENT));
        config.registerDefaultProps(CLUSTER_EPG,
                config.createDefaultProps(DISCOVER_TYPE_KUBERNETES, DEFAULT_EPG_DNS_NAME, "epg", "epg", "6709", NO_AUTO_INCREMENT));
	}

    /**
     * Used only by the static initialiser, which never calls build() on it.
     */
    private ConfigBuilder() {
    	super(null);
    }
    public ConfigBuilder(String configFile) {
        super(configFile);
    }

    public ConfigBuilder(String configFile, Map<String, String> defaultProps) {
        super(configFile);
        super.registerDefaultProps(defaultProps);
    }

    private Config create(AdvancedProperties properties) throws IOException {
    	String xmlPath = properties.getProperty(xmlConfigPathKey);
    	// Errors reading this file propagate to build(); unlike the bundled XML below, there is no
    	// fallback.
    	if (xmlPath != null)
    		return new FileSystemXmlConfig(xmlPath);
    	
    	Config config;
    	try {
    		config = new ClasspathXmlConfig(ConfigBuilder.class.getClassLoader(), "com/ericsson/cms/neptune/cluster/config/hazelcast-datastructure.xml");
    	} catch (Exception e) {
    		LOGGER.warn("cannot read internal data structure configuration, use default, error: " + e);
    		config = new Config();
    	}

        configureClusterDiscovery(config, properties);
        configurePort(properties, config);
        configureInterfaces(config, properties);
        configureClusterName(config, properties);
        configureInitialWait(config, properties);
        return config;
    }

	private void configurePort(AdvancedProperties properties, Config config) {
    	// A value above -1, from the file or from defaultPort, is applied; otherwise the port of
    	// the base configuration stays.
    	int port = properties.getInt(portKey, defaultPort);
        if (port > -1) {
            config.getNetworkConfig().setPort(port);
        }

		// Boolean.parseBoolean treats anything other than "true" (in any case) as false, so both
		// the "false" defaults and a misspelt value disable auto increment. A blank value keeps
		// the field, and the overwrite persists for later builds of this instance.
		String autoIncrementStr = properties.getProperty(autoIncrementKey);
        if (StringUtils.isNotBlank(autoIncrementStr)) {
        	isPortAutoIncrement = Boolean.parseBoolean(autoIncrementStr);
        }
        config.getNetworkConfig().setPortAutoIncrement(isPortAutoIncrement);
    }

    private void configureInitialWait(Config config, Properties properties){
        String wait = properties.getProperty(initialWaitKey);
        if (StringUtils.isNotBlank(wait)) {
            config.setProperty(PROP_INITIAL_WAIT_SECONDS, wait);
        }
    }

    /**
     * Unlike the client builder, a missing name or password is skipped, which leaves whatever the
     * base XML set.
     */
    private void configureClusterName(Config config, Properties properties) {
        String name = properties.getProperty(clusterNameKey);
        if (name != null) {
            LOGGER.debug("Cluster name " + name);
            config.getGroupConfig().setName(name);
        }

        String password = properties.getProperty(clusterPasswordKey);
        if (password != null) {
            config.getGroupConfig().setPassword(password);
        }
    }

	private void configureInterfaces(Config config, Properties properties) {
		config.getNetworkConfig().getInterfaces().clear();
		String host = properties.getProperty(hostKey);
		String netInterface = properties.getProperty(interfaceKey);
		if (!StringUtils.isBlank(host)) {
			StringTokenizer stringTokenizer = new StringTokenizer(host, ",;");
			while ( stringTokenizer.hasMoreTokens() ) {
				String token = stringTokenizer.nextToken().trim();
				if ( StringUtils.isNotBlank(token) ) {
					config.getNetworkConfig().getInterfaces().addInterface(token);
					LOGGER.debug("Added interface " + token);
				}
			}
			config.getNetworkConfig().getInterfaces().setEnabled(true);
		}
		else if (!StringUtils.isBlank(netInterface)) {
			// Throws ConfigurationException if the interface is unknown or has no IPv4 address.
			String ip = getIPv4AddressByInterface( netInterface ).getHostAddress();
			config.getNetworkConfig().getInterfaces().addInterface(ip);
			LOGGER.debug("Added interface " + ip);
			config.getNetworkConfig().getInterfaces().setEnabled(true);
		}
	}

	private void configureClusterDiscovery(Config config, Properties properties) {
		String discoveryType = properties.getProperty(discoveryTypeKey);
        LOGGER.debug("Hazelcast discovery type: " + discoveryType);

		// Kubernetes and tcpip, in any case, are accepted. A missing discovery type also throws.
		if ( DISCOVER_TYPE_KUBERNETES.equalsIgnoreCase(discoveryType)) {
            configureKubernetesDiscovery(config, properties);
        } else if (TCPIP.equalsIgnoreCase(discoveryType)) {
            configureTcpIpDiscovery(config, properties);
        } else {
            throw new IllegalArgumentException("unknown discovery type:" + discoveryType);
        }
    }

    private void configureKubernetesDiscovery(Config config, Properties properties) {

        config
            .getNetworkConfig()
            .getJoin()
            .getMulticastConfig()
            .setEnabled(false);

        // The namespace is taken straight from KUBERNETES_NAMESPACE with no fallback, while the
        // master URL falls back to the in-cluster API address. The unicast hosts value is used
        // here as the service name, not expanded into a DNS name as in the client builder.
        config
            .getNetworkConfig()
            .getJoin()
            .getKubernetesConfig()
            .setEnabled(true)
            .setProperty(NAMESPACE, System.getenv(KUBERNETES_NAMESPACE))
            .setProperty(KEY_RESOLVE_NOT_READY_ADDRESSES, "true")
            .setProperty(KEY_KUBE_MASTER, getKubeMasterUrl())
            .setProperty(KEY_SERVICE_PORT, properties.getProperty(portKey))
            .setProperty(KEY_SERVICE_NAME, properties.getProperty(unicastHostsKey));

        LOGGER.info("configured hazelcast cluster successfully..");
    }

    /**
     * Members are found at the comma separated hosts of the unicast hosts key, e.g.
     * "10.0.0.1,10.0.0.2:5712".
     */
    private void configureTcpIpDiscovery(Config config, Properties properties) {
        // Multicast and Kubernetes joining are disabled and the member list is cleared, so members
        // from the base XML are dropped. A missing hosts property becomes an empty string and adds
        // no members.
        config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
        config.getNetworkConfig().getJoin().getKubernetesConfig().setEnabled(false);
        config.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(true).clear();
        StringTokenizer hosts = new StringTokenizer(StringUtils.defaultString(properties.getProperty(unicastHostsKey)), ",;");
        while (hosts.hasMoreTokens()) {
            String host = hosts.nextToken().trim();
            if (StringUtils.isNotBlank(host)) {
                config.getNetworkConfig().getJoin().getTcpIpConfig().addMember(host);
            }
        }
        LOGGER.info("configured hazelcast tcp-ip cluster: " + config.getNetworkConfig().getJoin().getTcpIpConfig().getMembers());
    }

    private String getKubeMasterUrl() {
    	// Uses KUBERNETES_API when it is set and not blank, otherwise the in-cluster default URL.
    	return StringUtils.isNotBlank(System.getenv(KUBERNETES_API_SERVER)) ? System.getenv(KUBERNETES_API_SERVER) : DEFAULT_KUBERNETES_API_SERVER;
    }

    @Override
    public Config build() throws IOException {
        AdvancedProperties props = new AdvancedProperties();
        // The settings of the configuration file, when it exists, override the registered
        // defaults; a file without registered defaults stands alone.
        File file = new File(configFile);
        // Defaults are loaded when they are registered or when the file is missing, so a missing
        // file with nothing registered throws IllegalArgumentException. For example, CLUSTER_EPG
        // without a file gives KUBERNETES discovery of epg-discovery on port 6709 with auto
        // increment off.
        if (registerDefaultComponentProps.containsKey(configFile) || !file.isFile()) {
            loadDefaultProperties(configFile, props);
        }
        // Loaded second so that its entries replace the defaults key by key; keys absent from the
        // file keep their default values.
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        return create(props);
    }
}
