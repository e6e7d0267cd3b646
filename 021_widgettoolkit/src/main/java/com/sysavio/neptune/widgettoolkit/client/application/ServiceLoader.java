package com.sysavio.neptune.widgettoolkit.client.application;

import java.util.List;

/**
 * The ServiceLoader is responsible for loading services implementing the Service interface.
 * 
 * In order for a ServiceLoader to be able to load a service, there must be a file
 * named after the service interface that resides in META-INF/services. In that file,
 * all service implementations that should be loaded must be listed, one on each line.
 * 
 * <pre>
 *  For example:
 *  
 *  Service interface: com.company.neptune.HelloService
 *  Implementation: com.company.neptune.impl.HelloServiceImpl
 * 
 *  The content of the file will be:
 *  
 *  Filename: com.company.neptune.HelloService
 *  Content:
 *    com.company.neptune.impl.HelloServiceImpl
 * </pre>
 *  
 * This interface should be implemented by an object that is safe to use from both the client and the server.
 * It is thus preferred to have an implementation of a ServiceLoader that loads services using GWT.create(String)
 * on the client and a custom implementation based on the standard J2SE ServiceLoader on the server.
 *
 */
public interface ServiceLoader {
  
  <E extends Service> List<E> loadServices(Class<E> clazz);
  
}
