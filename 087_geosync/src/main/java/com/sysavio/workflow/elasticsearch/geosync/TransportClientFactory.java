/*
 * Builds secured Elasticsearch transport clients from a Properties object and a cluster role.
 * createTransportClient takes settings from buildSetting, creates an X-Pack client, resolves the
 * hosts property and adds each resolved address on the port from getPort. Any exception after
 * settings are built closes the partial client and yields null, so callers must check for null.
 */
package com.sysavio.workflow.elasticsearch.geosync;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.xpack.client.PreBuiltXPackTransportClient;

public class TransportClientFactory {

    public static final String KEY_XPACK_SSL_CERTIFICATE_AUTHORITIES = "xpack.ssl.certificate_authorities";
    public static final String KEY_XPACK_SSL_CERTIFICATE = "xpack.ssl.certificate";
    public static final String KEY_XPACK_SSL_KEY = "xpack.ssl.key";
    public static final String KEY_XPACK_SECURITY_TRANSPORT_SSL_VERIFICATION_MODE = "xpack.security.transport.ssl.verification_mode";
    public static final String KEY_XPACK_SECURITY_TRANSPORT_SSL_ENABLED = "xpack.security.transport.ssl.enabled";
    public static final String KEY_XPACK_SECURITY_USER = "xpack.security.user";
    public static final String ELASTICSEARCH_CERTS_PATH = "/usr/share/elasticsearch/config/certs/";
    public static final String REMOTE_ELASTICSEARCH_CERTS_PATH = "/usr/share/elasticsearch/config/certs/remote.";

    /**
     * Fallback port used by getPort when client.port is absent or not a number.
     */
    private static final int TRANSPORT_CLIENT_PORT = 9300;

    private static final String KEY_CLUSTER_NAME = "cluster.name";
    private static final String KEY_HOST = "hosts";
    public static final String CLUSTER_ROLE_PRIMARY = "Primary";
    public static final String CLUSTER_ROLE_SECONDARY = "Secondary";
    private static final String KEY_PORT = "client.port";

    private static final Logger logger = Logger.getLogger(TransportClientFactory.class);

    /**
     * The constructor is private because every member is static.
     */
    private TransportClientFactory() {
    }

    public static TransportClient createTransportClient(Properties properties, String clusterRole) throws UnknownHostException {
        PreBuiltXPackTransportClient client = null;
        // buildSetting runs outside the try, so anything it throws reaches the caller instead of
        // turning into a null result.
        Settings settings = buildSetting(properties, clusterRole);
        try {
            client = new PreBuiltXPackTransportClient(settings);

            String hosts = properties.getProperty(KEY_HOST);
            // A single host name can resolve to several addresses; each one becomes its own
            // transport address.
            InetAddress[] addresses = InetAddress.getAllByName(hosts);
            // With no resolved addresses the client is still returned, but it has no nodes to talk
            // to.
            if (addresses == null || addresses.length == 0)
                return client;
            for (InetAddress ia : addresses) {
                // Every address gets the same port; with client.port set to 9400, each resolved IP
                // is added as IP:9400.
                TransportAddress addr = new TransportAddress(new InetSocketAddress(ia.getHostAddress(), getPort(properties)));
                client.addTransportAddress(addr);
                logger.info("Host added: " + ia.getHostAddress() + ":" + getPort(properties));
            }
        } catch (Exception e) {
            if (client != null)
                client.close();
            logger.error(e);
            return null;
        }

        return client;
    }

    /**
     * Credentials come from ELASTIC_USERNAME and ELASTIC_PASSWORD, and the username defaults to
     * elastic. Only the exact role Primary selects the prefixed files, such as
     * .../certs/remote.tls.key. Any other role, null included, uses .../certs/tls.key.
     * Verification mode certificate checks the peer against ca.crt but not its host name.
     */
    protected static Settings buildSetting(Properties properties, String clusterRole) {
        String userName = System.getenv().getOrDefault("ELASTIC_USERNAME", "elastic");
        String passwd = System.getenv().getOrDefault("ELASTIC_PASSWORD", "<ELASTIC_PASSWORD>");
        // The primary cluster role uses the remote certificate set
        String certDir = CLUSTER_ROLE_PRIMARY.equals(clusterRole)  ?  REMOTE_ELASTICSEARCH_CERTS_PATH : ELASTICSEARCH_CERTS_PATH;
        return Settings.builder()
                .put(KEY_CLUSTER_NAME, properties.getProperty(KEY_CLUSTER_NAME))
                .put(KEY_XPACK_SECURITY_USER, userName + ":" + passwd)
                .put(KEY_XPACK_SECURITY_TRANSPORT_SSL_ENABLED, true)
                .put(KEY_XPACK_SECURITY_TRANSPORT_SSL_VERIFICATION_MODE, "certificate")
                .put(KEY_XPACK_SSL_KEY, certDir + "tls.key")
                .put(KEY_XPACK_SSL_CERTIFICATE, certDir + "tls.crt")
                .put(KEY_XPACK_SSL_CERTIFICATE_AUTHORITIES, certDir + "ca.crt")
                .build();
    }

    /**
     * A missing key gives null, so parseInt throws and the method logs it and returns 9300. A
     * value such as abc does the same.
     */
    public static int getPort(Properties properties) {
        try {
            String port = properties.getProperty(KEY_PORT);
            return Integer.parseInt(port);
        } catch (NumberFormatException e) {
            logger.error(e);
        }
        return TRANSPORT_CLIENT_PORT;
    }

}
