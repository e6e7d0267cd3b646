/*
 * Creates routing services by reflection from a class name read out of a resource bundle. Each
 * factory reads that name once, when newInstance builds it. Each createRoutingService call then
 * loads the class and makes a fresh instance through its no-argument constructor.
 */
package com.sysavio.workflow.comm.routing;

import java.util.ResourceBundle;

/**
 * A factory for obtaining instances of IRoutingService.
 * 
 */
public final class RoutingServiceFactory
{
  private static final String ROUTING_SERVICE_BUNDLE = "com.sysavio.workflow.comm.routing.RoutingService";
  
  private static final String ROUTING_SERVICE_CLASS_NAME = "RoutingServiceImpl";
  
  public static RoutingServiceFactory newInstance()
  {
    return new RoutingServiceFactory();
  }

  private String className = null;
  
  private RoutingServiceFactory()
  {
    // Throws MissingResourceException if the bundle or key is absent, so newInstance fails before
    // any service exists.
    ResourceBundle bundle = ResourceBundle.getBundle(ROUTING_SERVICE_BUNDLE);
    
    className = bundle.getString(ROUTING_SERVICE_CLASS_NAME);
  }

  @SuppressWarnings("unchecked")
  public IRoutingService createRoutingService()
  {
    try
    {
      Class clazz = Class.forName(className);
      
      return (IRoutingService)clazz.newInstance();
    }
    catch(Exception ex)
    {
      String errMsg = "Failed to instantiate the IRoutingService Implementation: " + className;
      
      // Wraps any load, access, instantiation or cast failure in an unchecked exception that names
      // the class.
      throw new RuntimeException(errMsg, ex);
    }
  }

}
