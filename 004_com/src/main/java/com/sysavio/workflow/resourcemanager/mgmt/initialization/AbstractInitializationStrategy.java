package com.sysavio.workflow.resourcemanager.mgmt.initialization;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * All InitializationStrategies for Resources will extend this abstract class;
 * all of the logic for running the Strategy in the background will be in this
 * class. Any logic unique to the Initialization Strategy will be in subclasses
 * of this class.
 */
public abstract class AbstractInitializationStrategy extends AbstractBaseInitializationStrategy  {

  protected ScheduledExecutorService service = null;
  protected ScheduledFuture future = null;

  private static final Logger logger = Logger.getLogger(AbstractInitializationStrategy.class);

  @Override
  synchronized public void initializeResource() {
    final String name = getResourceDisplayName();
    if (future != null) {
      logger.warn("Attempting to start Initialization for " + name +
          " when the initialization is already in progress, ignoring command.");
      return;
    }
    service = Executors.newSingleThreadScheduledExecutor();
    Runnable command = getInitializationCommand();
    long delay = getInitializationRetryDelay();
    if (delay <= 0) {
      delay = 1;
    }
    logger.debug("Initializing " + name + " with retry attempts sent every " + delay + " seconds.");
    future = service.scheduleWithFixedDelay(command, 0, delay, TimeUnit.SECONDS);
  }

  @Override
  synchronized public void stopInitializingResource() {
    final String name = getResourceDisplayName();
    if (future == null) {
      logger.warn("Attempting to stop Resource Initialization for " + name +
          " which is not in progress, ignoring command.");
      return;
    }
    logger.debug("Stopping Initialization for " + name );
    boolean result = future.cancel(false);
    future = null;
    service.shutdown();
    service = null;
    logger.debug("Status of attempt to stop the Initialization for " + name + ": " + result);    
  }

  @Override
  synchronized public boolean isInitializing() {
    return future != null;
  }

  protected String getResourceDisplayName() {
    String display = "Resource[id=" + getResource().getId() + "]: " + getResource().getName();
    return display;
  }

  /**
   * Retrieves the Runnable command for this Initialization Strategy.
   *
   * @return The Runnable command.
   */
  protected abstract Runnable getInitializationCommand();

  /**
   * Retrieves the initialization loop delay. This is the amount of time (in
   * seconds) that the initialization strategy will wait between attempts to
   * initialize the resource.
   *
   * @return The initialization loop delay in seconds.
   */
  protected abstract long getInitializationRetryDelay();

}
