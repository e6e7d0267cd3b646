/*
 * Creates Hazelcast client configurations that reach the cluster through Kubernetes DNS. build()
 * first copies the defaults registered for the configuration file, failing if there are none, and
 * then lets the file's own properties override them. It passes the result to create(), which sets
 * discovery, then group name and password, then initial wait. Defaults for three fixed paths are
 * registered when the class is loaded.
 */
package com.ericsson.cms.neptune.cluster.config;

import com.ericsson.cms.neptune.cluster.util.AdvancedProperties;
import com.hazelcast.client.config.ClientConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Builds a Hazelcast {@link ClientConfig} with Kubernetes discovery from the
 * default properties registered for the configuration file, overridden by the
 * settings of that file when it exists.
 *
 * The created {@link ClientConfig} can be further customized.
 */
public class ClientConfigBuilder extends AbstractConfigBuilder<ClientConfig> {
    private static final Logger LOGGER = Logger.getLogger(ClientConfigBuilder.class);

    private static final String CLUSTER_CMS = "/opt/sysavio/cms/conf/neptune/cluster.properties";
    private static final String CLUSTER_NEPTUNE_OAUTH = "/opt/sysavio/cms/conf/neptune/oauthCluster.properties";
    private static final String CLUSTER_WORKFLOW = "/opt/sysavio/cms/conf/workflow/cluster.properties";
    public static final String NEPTUNE = "neptune";

    static {
        // Runs once when the class loads, with a builder whose configFile is null, only to reach
        // the key fields and registration helpers. Five values are passed, so these defaults have
        // no auto increment entry.
        ClientConfigBuilder config = new ClientConfigBuilder();
        config.registerDefaultProps(CLUSTER_CMS,
                config.createDefaultProps(KUBERNETES, DEFAULT_CMS_DNS_NAME, NEPTUNE, NEPTUNE, "5950"));
        config.registerDefaultProps(CLUSTER_NEPTUNE_OAUTH,
                config.createDefaultProps(KUBERNETES, DEFAULT_OAUTH_DNS_NAME, "oauth_" + NEPTUNE, NEPTUNE, "5951"));
        config.registerDefaultProps(CLUSTER_WORKFLOW,
                config.createDefaultProps(KUBERNETES, DEFAULT_WORKFLOW_DNS_NAME, "workflow", "workflow", "5712"));
    }

    private ClientConfigBuilder() {
        super(null);
    }

    public ClientConfigBuilder(String configFile) {
        super(configFile);
    }

    /**
     * The given defaults replace any already registered for the same path, including the static
     * ones.
     */
    public ClientConfigBuilder(String configFile, Map<String, String> defaultProps) {
        super(configFile);
        super.registerDefaultProps(defaultProps);
    }

    private ClientConfig create(AdvancedProperties properties) {
    	ClientConfig config = new ClientConfig();
    	configureKubernetesDiscovery(config, properties);
    	configureClusterName(config, properties);
        configureInitialWait(config, properties);
        return config;
    }

   /**
    * Set only when not blank; Hazelcast receives the value as the string it was in the file.
    */
   private void configureInitialWait(ClientConfig config, Properties properties){
        String wait = properties.getProperty(initialWaitKey);
        if (StringUtils.isNotBlank(wait)) {
            config.setProperty(PROP_INITIAL_WAIT_SECONDS, wait);
        }
    }

    /**
     * Unlike the member builder, both name and password are required here: Validate.notEmpty
     * throws IllegalArgumentException for a null or empty value.
     */
    private void configureClusterName(ClientConfig config, Properties properties) {
        String name = properties.getProperty(clusterNameKey);
        Validate.notEmpty(name, clusterNameKey + " cannot be empty");
        LOGGER.debug("Cluster name " + name);
        config.getGroupConfig().setName(name);

        String password = properties.getProperty(clusterPasswordKey);
        Validate.notEmpty(password, clusterPasswordKey + " cannot be empty");
        config.getGroupConfig().setPassword(password);
    }

    @Override
    public ClientConfig build() throws IOException {
        AdvancedProperties props = new AdvancedProperties();
        // Throws when no defaults are registered for configFile, even if the file exists.
        loadDefaultProperties(configFile, props);
        File file = new File(configFile);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        return create(props);
    }

    /**
     * The unicast hosts value is treated as a service name and expanded to a full DNS name; the
     * port value is passed on as a string.
     */
    private void configureKubernetesDiscovery(ClientConfig config, Properties properties) {
      config
      .getNetworkConfig()
      .getKubernetesConfig()
      .setEnabled(true)
      .setProperty(KEY_SERVICE_DNS, getK8sServiceDNS(properties.getProperty(unicastHostsKey)))
      .setProperty(KEY_RESOLVE_NOT_READY_ADDRESSES, "true")
      .setProperty(KEY_SERVICE_PORT, properties.getProperty(portKey));
    }

    /**
     * Uses KUBERNETES_NAMESPACE when it is set and not blank, otherwise mkcms. For example,
     * "workflow-discovery" with no variable set gives
     * "workflow-discovery.mkcms.svc.cluster.local".
     */
    private String getK8sServiceDNS(String serviceName) {
    	String namespace = StringUtils.isNotBlank(System.getenv(KUBERNETES_NAMESPACE)) ? System.getenv(KUBERNETES_NAMESPACE) : DEFAULT_KUBERNETES_NAMESPACE;
    	return String.join(".", serviceName, namespace, "svc.cluster.local");
    }
}
