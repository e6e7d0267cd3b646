/*
 * Checks how MQPropertyLoader reads mq.properties: a comma-separated address list, defaults for
 * unset or unreadable values, and the address used when SSL is on. Each case rewrites the file and
 * builds a new loader on it.
 */
package com.ericsson.cms.neptune.rabbitmq.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rabbitmq.client.Address;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class MQPropertyLoaderTest {

    @Test
    public void readsTheBrokerSettingsAndFallsBackToTheDefaults() throws Exception {
        File productDir = Files.createTempDirectory("product").toFile();
        if (System.getProperty("com.sysavio.cms.product.dir") == null) {
            System.setProperty("com.sysavio.cms.product.dir", productDir.getPath());
        }
        File file = new File(productDir, "mq.properties");
        try (Writer writer = new FileWriter(file)) {
            // Expected: spaces trimmed, port 5672 for the host with none, the empty entry after
            // the trailing comma dropped, and timeout "abc" replaced by 5000.
            writer.write("mq.address.list=127.0.0.1, mq2:5673,\nmq.username=guest\nmq.connection.timeout=abc\n");
        }
        IMQConfiguration configuration = new MQPropertyLoader(file.getPath());
        assertEquals(Arrays.asList(new Address("127.0.0.1", 5672), new Address("mq2", 5673)), configuration.getNodeAddresses());
        assertEquals("guest", configuration.getUserName());
        assertEquals(5000, configuration.getConnectionTimeOut());
        // Auto recovery isn't set in the file yet must read as enabled.
        assertTrue(configuration.isAutoRecoveryEnabled());

        try (Writer writer = new FileWriter(file)) {
            // With SSL on and no address list, the expected single node is the service name on
            // port 5671.
            writer.write("mq.ssl.enabled=true\nmq.service.name=broker\n");
        }
        assertEquals(Arrays.asList(new Address("broker", 5671)), new MQPropertyLoader(file.getPath()).getNodeAddresses());
    }
}
