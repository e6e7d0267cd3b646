package com.sysavio.neptune.widgettoolkit.client.application;

/**
 * Marker interface for services.
 * 
 * Services classes must
 * implement this interface for services to conform to similar 
 * interfaces.
 * <p>
 * Each server side service class should have a client side interface extending
 * this one. The client side interface will give clients a summary of the
 * services available from this service interface. The interface should
 * contain only method declarations.
 * <p>
 * In order for the {@link ServiceLoader} to be able to find the service,
 * create a file in the META-INF/services folder. Name that file the fully qualified classname
 * of the service interface.
 * <p>
 * Each line in the file should indicate a service implementation, there
 * can be multiple implementations. Implementations must implement the extended service interface
 * to be properly resolved.
 * <p>
 * A simple example
 * <pre>
 *  - Service interface: com.company.neptune.HelloService
 *  - Implementation: com.company.neptune.impl.HelloServiceImpl
 *
 * The content of the file will be:
 * -- Filename: com.company.neptune.HelloService
 * -- Content:
 *    com.company.neptune.impl.HelloServiceImpl
 * </pre>
 * If there are several implementations there will be several lines in the file.
 * 
 *
 */
public interface Service {}
