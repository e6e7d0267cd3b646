/*
 * Checks that a setting in the properties file wins over the default for the same key: both give
 * cluster.password, and the built client config must carry the file's "secret", not the default
 * "workflow".
 */
package com.ericsson.cms.neptune.cluster.config;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class ClientConfigBuilderTest {

    @Test
    public void readsTheClusterPasswordOfTheConfigurationFile() throws Exception {
        File file = File.createTempFile("cluster", ".properties");
        file.deleteOnExit();
        // Try-with-resources closes the writer, so the file is flushed before the builder reads
        // it.
        try (Writer writer = new FileWriter(file)) {
            writer.write("cluster.name=workflow\ncluster.password=secret\n");
        }
        Map<String, String> defaults = new LinkedHashMap<String, String>();
        defaults.put("discovery.type", "KUBERNETES");
        defaults.put("tcpip.hosts", "workflow-discovery");
        defaults.put("cluster.name", "workflow");
        defaults.put("cluster.password", "workflow");
        defaults.put("host.port", "5712");
        assertEquals("secret", new ClientConfigBuilder(file.getPath(), defaults).build().getGroupConfig().getPassword());
    }
}
