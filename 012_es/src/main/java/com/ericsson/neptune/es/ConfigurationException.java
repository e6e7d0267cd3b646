package com.ericsson.neptune.es;

/**
 * Thrown when the Elasticsearch client settings cannot be read. Unchecked, so constructors may
 * throw it without declaring it.
 */
public class ConfigurationException extends RuntimeException {

    private static final long serialVersionUID = -5227614395478034452L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
