package com.sysavio.neptune.widgettoolkit.client.component;

import com.sysavio.neptune.widgettoolkit.client.application.PortletFactory;
import com.sysavio.neptune.widgettoolkit.client.application.Service;
import com.sysavio.neptune.widgettoolkit.client.application.ServiceLoader;
import com.sysavio.neptune.widgettoolkit.client.event.EventListenerRegistry;
import com.sysavio.neptune.widgettoolkit.client.event.EventSink;
import com.sysavio.neptune.widgettoolkit.client.menu.MenuItemBase;
import com.sysavio.neptune.widgettoolkit.client.security.NeptuneSecurity;

import java.util.List;
import java.util.Map;

/**
 * This is the contract between a pluggable part and the Neptune application. init is called before
 * any other method, and it may throw. Even if it throws, the component stays registered, so
 * listPortlets, listTabs and listServices may still be called and should cope with a failed init.
 * Each listing method receives the NeptuneSecurity of the current principal, so results can be
 * filtered by role. listPortlets must return a list, possibly empty, never null. listTabs results
 * are shown in the order returned. listServices must only return instances of the requested
 * service interface.
 */
public interface Component {
  
  /**
   * Method called by a Neptune application to allow for initialization of resources, registering event listeners etc before other
   * interactions with the component is invoked. 
   * 
   * Each component must accept this call since the {@link NeptuneApplication} only handles setting up the connections between components
   * through registering a component instance with an {@link EventListenerRegistry} and an {@link EventSink} and calling the {@link #init(EventListenerRegistry, EventSink, ServiceLoader, Map) init} method. 
   * It is up to the component itself to actually subscribe to a number of NeptuneEvents
   * <p>
   * Components should throw exceptions if the initialization can not be performed or if the component will not behave
   * properly. These errors must be logged separately.
   * Components that throw exceptions will still be included in the system, the exception must be handled in the component itself.
   * <p>
   * The configuration map can contain anything and it is application-specific how it is used. Ideally, specific properties
   * should be documented. This could be used to let a single component be instantiated several times if each
   * instance contain a different configuration.
   * <p>
   * The method may throw any exception if initialization of the component failed.
   *  
   * @param registry The registry to use for registering EventListeners.
   * @param sink The sink to use for firing events to other components.
   * @param loader A ServiceLoader used for loading Neptune Services in a single application context.
   * @param configuration Extra configuration properties. 
   */
  public void init(EventListenerRegistry registry, EventSink sink, ServiceLoader loader, Map<String, String> configuration);
  
  /**
   * Lists all the portlets that can be added to the portal the by the principal with the given {@link NeptuneSecurity}.
   * 
   *  @param security The security object containing authentication and authorization information.
   *  @return The non-null list of portlets that can be added to the portal.
   */
  public List<PortletFactory> listPortlets(NeptuneSecurity security);
  
  /**
   * Lists items for the menubar.
   * This should be displayed exactly as returned in a {@link TabContainer}
   * 
   * @param security Authentication and Authorization object to use
   * @return A list of items to display in the {@link TabContainer}
   */
  public List<MenuItemBase> listTabs(NeptuneSecurity security) ;
  
  /**
   * Lists local services. If a EJB exists that implements the serviceType, it should be included in the list. If the EJB
   * defines web methods however, the remote interface for the EJB should be listed. 
   *
   * @param <E> Any interface extending the Service marker interface
   * @param clazz A class object representing the service interface
   * @param security The Security object to pass to the service methods
   * @return A list of services
   */
  public <E extends Service> List<E> listServices(Class<E> clazz, NeptuneSecurity security);
  
}
