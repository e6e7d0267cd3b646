package com.ericsson.cms.neptune.rabbitmq.service;

/**
 * Thrown when a RabbitMQ service or sender can't be made ready: its context can't be built, it is
 * used before it is started, or the broker refuses its credentials. Retrying does not help.
 */
public class ServiceNotReadyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServiceNotReadyException(String message) {
        super(message);
    }

    public ServiceNotReadyException(String message, Throwable cause) {
        super(message, cause);
    }
}
