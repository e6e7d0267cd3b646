package com.sysavio.workflow.elasticsearch.geosync;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.transport.client.PreBuiltTransportClient;

/**
 * Factory handling creating and mapping connection to Elasticsearch.
 */
public class TransportClientFactory {
    /**
     * 9300 is the default Elasticsearch transport port. Every resolved host is connected on this
     * port.
     */
    private static final int TRANSPORT_CLIENT_PORT = 9300;

    private TransportClientFactory() {
    }

    /**
     * Configure TransportClient for Elasticsearch connections allowing single connection to managed set of nodes.
     *
     * @param properties
     *            to use when building the client
     * @return fully constructed transport client
     * @throws UnknownHostException
     *             when host cannot be found
     */
    public static TransportClient createTransportClient(final Properties properties) throws UnknownHostException {
        // The properties must carry cluster.name and hosts.
        Settings settings = Settings.builder().put("cluster.name", properties.getProperty("cluster.name")).build();
        TransportClient client = new PreBuiltTransportClient(settings);
        String hosts = properties.getProperty("hosts");
        // Every address the single host name resolves to becomes a transport node. A name that
        // does not resolve throws UnknownHostException to the caller.
        InetAddress[] addresses;
        try {
            addresses = InetAddress.getAllByName(hosts);
        } catch (UnknownHostException e) {
            client.close();
            throw e;
        }
        if (addresses != null) {
            for (InetAddress ia : addresses) {
                InetSocketAddress isa = new InetSocketAddress(ia.getHostAddress(), TRANSPORT_CLIENT_PORT);
                TransportAddress addr = new TransportAddress(isa);
                client.addTransportAddress(addr);
                System.out.println("Host added: " + ia.getHostAddress() + ":" + TRANSPORT_CLIENT_PORT);
            }
        }
        return client;
    }
}
