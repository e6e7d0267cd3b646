package com.sysavio.neptune.widgettoolkit.client.application;

import com.google.gwt.user.client.ui.Widget;
import com.sysavio.neptune.widgettoolkit.client.component.Component;

/**
 * This component is a class that represents a Neptune application.  
 * 
 * Provides a way to display messages to the user, handle exceptions globally,
 * as well as retrieving components from a Neptune system. A Neptune application comes with
 * a single instance that can be retrieved at any time by calling the
 * {@link NeptuneApplication#getApplication()} method.
 * <br/>
 * The Neptune application provides a single entry point in component development. The {@link TabContainer}
 * and other widgets use a Neptune application to retrieve components etc.
 *
 */
public abstract class NeptuneApplication {
  
  /**
   * Singleton instance of the application
   */
  protected static NeptuneApplication INSTANCE;
  
  /**
   * Returns the application.
   * 
   * @return A reference to the NeptuneApplication in use. 
   */
  public static NeptuneApplication getApplication() {
    // Nothing in this class assigns INSTANCE, so a subclass must set it before any caller asks for
    // the application. Until then this returns null, and NeptuneAsyncCallback.onFailure uses the
    // result directly, without a null check.
    return INSTANCE;
  }
  
  /**
   * Return a component registered with the application. This is a convenience method to allow for dependencies
   * between components while not forcing the components to deal with the {@link NeptuneApplication} directly.
   * 
   * @return A Component or null if it does not exist.  
   */
  public abstract <T extends Component> T getComponent(Class<T> clazz);
  
  /**
   * Returns the main container used by the application.
   */
  public abstract Widget getMainContainer();
  
  /**
   * Returns a ServiceLoader implementation
   */
  public abstract ServiceLoader getServiceLoader();
  
  /**
   * Handle a throwable thrown by a Service servicing a request. Returns whether the throwable was handled
   * or not.
   * 
   * Should handle displaying unknown exceptions, prompting for login details Optionally, the throwable can be
   * passed to the onNeptuneFailure method on the callback if the throwable is not handled by the application.
   * 
   *  
   * @param t The throwable to handle 
   * @return boolean true if the throwable was handled.
   */
  
  public abstract boolean handleThrowable(Throwable t);
}
