/*
 * Builds IRoutingService objects from a class name configured in a resource bundle. The private
 * constructor reads that name once per factory, and each createRoutingService call loads the class
 * by name and makes a new instance through its no-argument constructor.
 */
package com.sysavio.workflow.comm.routing;

import java.util.ResourceBundle;

/**
 * Factory for creating instances of IRoutingService implementers. 
 * This class reads the location and name of the implementer class from a
 * properties file.
 *
 */
public final class RoutingServiceFactory
{
    private static final String ROUTING_SERVICE_BUNDLE = "com.sysavio.workflow.comm.routing.RoutingService";
    private static final String ROUTING_SERVICE_CLASS_NAME = "RoutingServiceImpl";
    
    private String className = null;

    public static RoutingServiceFactory newInstance()
    {
        return new RoutingServiceFactory();
    }
    
    private RoutingServiceFactory()
    {
        // A missing bundle or key throws MissingResourceException here, so newInstance fails
        // before any service can be created.
        ResourceBundle bundle = ResourceBundle.getBundle(ROUTING_SERVICE_BUNDLE);
        className = bundle.getString(ROUTING_SERVICE_CLASS_NAME);
    }
    
    public IRoutingService createRoutingService()
    {
        try
        {
            Class clazz = Class.forName(className);
            // Any failure in loading, access, instantiation or the cast is rethrown as a
            // RuntimeException that names the configured class.
            return (IRoutingService) clazz.newInstance();
        }
        catch(Exception ex)
        {
            String errMsg = "Failed to instantiate the IRoutingService Implementation: " + className;
            throw new RuntimeException(errMsg, ex);
        }
    }
}
