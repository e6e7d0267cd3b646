// Stand-in for com.ericsson.cms.test.client.TestClientConfig (Ericsson CMS test-client framework, not on any
// registry): the test client's settings, a properties file (for example TestClient.cfg).
package com.ericsson.cms.test.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class TestClientConfig {

    private final Properties properties = new Properties();

    public void load(File file) throws TestClientException {
        if (!file.isFile()) {
            throw new TestClientException("no test client config file " + file.getAbsolutePath());
        }
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            throw new TestClientException("cannot read " + file.getAbsolutePath(), e);
        }
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    public String getProperty(String name, String defaultValue) {
        return properties.getProperty(name, defaultValue);
    }
}
