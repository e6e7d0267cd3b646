/*
 * Reads RabbitMQ connection settings from a properties file and answers typed lookups, each
 * falling back to a default when the key is missing or blank. A constructor loads the file once
 * into props, and every getter then reads that same Properties object, which setProperties can
 * swap out. The helpers getStringField, getIntField, getLongField and getBooleanField do the
 * parsing and fallback, and the named getters pair a key with its default. getNodeAddresses builds
 * the broker list from a comma-separated address setting, or from a service name with the default
 * port when that setting holds no hosts.
 */
package com.ericsson.cms.neptune.rabbitmq.util;

import com.ericsson.cms.neptune.rabbitmq.configuration.ConfigConstants;
import com.ericsson.cms.neptune.rabbitmq.configuration.ConfigDefaultValue;
import com.rabbitmq.client.Address;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MQPropertyLoader implements ConfigConstants, ConfigDefaultValue, IMQConfiguration {

    private static final Logger LOGGER = Logger.getLogger(MQPropertyLoader.class);
    /**
     * Stays non-null after construction: a missing or unreadable file leaves it empty, so every
     * getter returns its default.
     */
    private Properties props;
    /**
     * Set by the constructors. Only the no-argument constructor reads the default path, which needs
     * the install-folder property.
     */
    private String configFilePath;
    private static final String DEFAULT_MQ_SERVICE_NAME = "cms-rabbitmq";

    public MQPropertyLoader() {
        this.configFilePath = MQ_CONFIG_PATH;
        loadProperties();
    }

    public MQPropertyLoader(String configFilePath) {
        this.configFilePath = configFilePath;
        loadProperties();
    }

    private void loadProperties() {
        props = new Properties();
        File configFile = new File(configFilePath);
        // A directory at the path counts as missing.
        if (!configFile.exists() || !configFile.isFile()) {
            LOGGER.info("Can not find configuration file for RabbitMQ, will use default values.");
            return;
        }

        try (FileInputStream in = new FileInputStream(configFilePath)) {
            props.load(in);
        } catch (IOException e) {
            LOGGER.warn("cannot open file[" + configFilePath + "], use default configurations, error: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public List<Address> getNodeAddresses() throws UnknownHostException {
        boolean isSSL = getBooleanField(KEY_MQ_SSL_ENABLED, DEFAULT_MQ_SSL_ENABLED);
        String addrList = getStringField(KEY_MQ_ADDRESS_LIST, "");
        // A value that is blank or holds only commas and spaces, such as " , ,", falls back to a
        // single address built from the service name.
        if (StringUtils.isBlank(addrList) || isEmptyAddressList(addrList)) {
            String mqServiceName = getStringField(KEY_MQ_SERVICE_NAME, DEFAULT_MQ_SERVICE_NAME);
            return getAddressFromServiceName(mqServiceName, isSSL);
        }
        // Example: "mq1:5673, mq2" gives mq1 on port 5673 and mq2 on the default port for the SSL
        // setting; blank entries become null and are filtered out.
        return Arrays.stream(addrList.split(",")).map(addr -> {
            if (StringUtils.isBlank(addr)) {
                return null;
            }
            // A trailing colon, as in "mq1:", splits to one segment because split drops trailing
            // empty strings, so that host also gets the default port.
            String[] segments = addr.trim().split(":");
            if (segments.length == 1) {
                // Use default port if not specified
                return new Address(segments[0], getDefaultPort(isSSL));
            }
            // A non-numeric port throws NumberFormatException out of this method; any segments
            // after the second are ignored.
            return new Address(segments[0], Integer.parseInt(segments[1]));
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private boolean isEmptyAddressList(String addrList) {
        String[] addresses = addrList.split(",");
        for (int i = 0; i < addresses.length; i++) {
            if (StringUtils.isNotEmpty(addresses[i].trim())) {
                return false;
            }
        }
        return true;
    }

    private List<Address> getAddressFromServiceName(String serviceName, boolean isSSL)
            {
        List<Address> result = new ArrayList<>(1);
        Address address = new Address(serviceName, getDefaultPort(isSSL));
        result.add(address);
        return result;
    }

    /**
     * Used both for host entries without a port and for the service-name fallback.
     */
    private int getDefaultPort(boolean isSSL) {
        return isSSL ? DEFAULT_MQ_SSL_PORT : DEFAULT_MQ_PORT;
    }

    private SSLContext createSSLContext(String keystore, String keystorePass, String truststore, String truststorePass)
            throws Exception {
        return SSLUtil.createContext(keystore, keystorePass, truststore, truststorePass);
    }

    /**
     * A whitespace-only value counts as absent; a non-blank value is returned untrimmed.
     */
    public String getStringField(String fieldName, String defaultValue) {
        String value = props.getProperty(fieldName);
        return StringUtils.isBlank(value) ? defaultValue : value;
    }

    /**
     * Blank values use defaultValue; an unparsable value, e.g. "abc" with default "3000", logs a
     * warning and returns 3000. defaultValue itself must parse, or the exception escapes from the
     * catch.
     */
    public int getIntField(String fieldName, String defaultValue) {
        String value = props.getProperty(fieldName);
        int intValue = 0;
        try {
            intValue = Integer.parseInt(StringUtils.isBlank(value) ? defaultValue : value);
        } catch (NumberFormatException e) {
            LOGGER.warn("Parse String value [" + value + "] to int failed, the default value " + defaultValue
                    + "will be used.", e);
            intValue = Integer.parseInt(defaultValue);
        }
        return intValue;
    }

    /**
     * Same fallback rules as getIntField, for long values; the result is boxed.
     */
    public Long getLongField(String fieldName, String defaultValue) {
        String value = props.getProperty(fieldName);
        long longValue = 0L;
        try {
            longValue = Long.parseLong(StringUtils.isBlank(value) ? defaultValue : value);
        } catch (NumberFormatException e) {
            LOGGER.warn("Parse String value [" + value + "] to long failed, the default value " + defaultValue
                    + "will be used.", e);
            longValue = Long.parseLong(defaultValue);
        }
        return longValue;
    }

    /**
     * Only "true", in any case, yields true; other non-blank text such as "yes" yields false
     * rather than the default.
     */
    public boolean getBooleanField(String fieldName, String defaultValue) {
        String value = props.getProperty(fieldName);
        return Boolean.parseBoolean(StringUtils.isBlank(value) ? defaultValue : value);
    }

    /**
     * Returns the live object, so changes made by callers are seen by all getters.
     */
    @Override
    public Properties getProperties() {
        return props;
    }

    public void setProperties(Properties props) {
        this.props = props;
    }

    /**
     * The caller's default is turned into a string so the shared parse-and-fallback path applies
     * to it.
     */
    public int getWaitForConfirm(int defaultValue) {
        return getIntField(KEY_PUBLISH_CONFIRM_TIMEOUT, String.valueOf(defaultValue));
    }

    public long getWaitingInterval(long defaultValue) {
        return getLongField(KEY_CONSUMER_WAITING_INTERVAL, String.valueOf(defaultValue));
    }

    public int getConsumerQoS(int defaultValue) {
        return getIntField(KEY_CONSUMER_PREFETCH_COUNT, String.valueOf(defaultValue));
    }

    @Override
    public String getUserName() {
        return getStringField(KEY_MQ_USERNAME, DEFAULT_MQ_USERNAME);
    }

    @Override
    public String getPassword() {
        return getStringField(KEY_MQ_PASSWORD, "<mq-password>");
    }

    @Override
    public int getConnectionTimeOut() {
        return getIntField(KEY_MQ_CONNECTION_TIMEOUT, DEFAULT_MQ_CONNECTION_TIMEOUT);
    }

    @Override
    public boolean isAutoRecoveryEnabled() {
        return getBooleanField(KEY_MQ_CONNECTION_AUTORECOVER, DEFAULT_MQ_CONNECTION_AUTORECOVER);
    }

    @Override
    public boolean isTopologyRecoveyEnabled() {
        return getBooleanField(KEY_MQ_CONNECTION_TOPOLOGYRECOVER, DEFAULT_MQ_CONNECTION_TOPOLOGYRECOVER);
    }

    @Override
    public boolean isSSLEnabled() {
        return getBooleanField(KEY_MQ_SSL_ENABLED, DEFAULT_MQ_SSL_ENABLED);
    }

    /**
     * Passes the raw property values without defaults, so absent keys arrive as null.
     */
    public SSLContext createSSLContext() throws Exception {
        return createSSLContext(props.getProperty(KEY_MQ_SSL_KEYSTORE), props.getProperty(KEY_MQ_SSL_KEYSTORE_PASS),
                props.getProperty(KEY_MQ_SSL_TRUSTSTORE), props.getProperty(KEY_MQ_SSL_TRUSTSTORE_PASS));
    }

    @Override
    public int getNetworkRecoveryInterval() {
        return getIntField(KEY_MQ_CONNECTION_RECOVER_INTERVAL, DEFAULT_MQ_CONNECTION_RECOVER_INTERVAL);
    }

}
