package com.sysavio.workflow.resourcemanager.util;

import com.sysavio.workflow.resourcemanager.mgmt.allocation.DefaultResourceAllocationStrategy;
import com.sysavio.workflow.resourcemanager.mgmt.allocation.ResourceAllocationStrategy;
import com.sysavio.workflow.resourcemanager.mgmt.heartbeat.HeartBeatStrategy;
import com.sysavio.workflow.resourcemanager.mgmt.initialization.InitializationStrategy;

/**
 * This utility class supports the creation of configurable strategy classes.
 */
public final class StrategyClassLoader
{

  /**
   * this class is not meant to be instantiated
   */
  private StrategyClassLoader()
  {
    // this pattern prevents instantiation
  }


  /**
   * Load the Resource Allocation Strategy class specified in code.
   *
   * @param className fqcn of the strategy to be instantiated
   * @param loader    class loader to be used
   * @return new strategy
   * @throws StrategyClassLoadException if class cannot be loaded
   */
  public static ResourceAllocationStrategy loadAllocationStrategy(String className, ClassLoader loader)
      throws StrategyClassLoadException
  {

    // The instance is created before the type check, so constructor side effects run even when the
    // class is then rejected.
    Object strategyClass = loadStrategyClass(className, loader);
    if (!(strategyClass instanceof ResourceAllocationStrategy))
    {
      String msg = "The Resource Allocation Strategy class: " + className + " does not implement: " + ResourceAllocationStrategy.class.getName();

      throw new StrategyClassLoadException(msg);
    }

    return (ResourceAllocationStrategy) strategyClass;
  }


  /**
   * Load the HeartBeat Strategy class specified in code.
   *
   * @param className fqcn of the strategy to be instantiated
   * @param loader    class loader to be used
   * @return new strategy
   * @throws StrategyClassLoadException if class cannot be loaded
   */
  public static HeartBeatStrategy loadHeartBeatStrategy(String className, ClassLoader loader)
      throws StrategyClassLoadException
  {

    Object strategyClass = loadStrategyClass(className, loader);
    if (!(strategyClass instanceof HeartBeatStrategy))
    {
      String msg = "The HeartBeat Strategy class: " + className + " does not implement: " + HeartBeatStrategy.class.getName();
      throw new StrategyClassLoadException(msg);
    }

    return (HeartBeatStrategy) strategyClass;
  }


  /**
   * Load the Initialization Strategy class specified in code.
   *
   * @param className fqcn of the strategy to be instantiated
   * @param loader    class loader to be used
   * @return new strategy
   * @throws StrategyClassLoadException if class cannot be loaded
   */
  public static InitializationStrategy loadInitializationStrategy(String className, ClassLoader loader)
      throws StrategyClassLoadException
  {

    Object strategyClass = loadStrategyClass(className, loader);
    if (!(strategyClass instanceof InitializationStrategy))
    {
      String msg = "The Initialization Strategy class: " + className + " does not implement: " + InitializationStrategy.class.getName();
      throw new StrategyClassLoadException(msg);
    }

    return (InitializationStrategy) strategyClass;
  }


  /**
   * Create the default Resource Allocation Strategy for use in Production WorkFlows.
   *
   * @return new default strategy
   */
  public static ResourceAllocationStrategy createDefaultResourceAllocationStrategy()
  {
    // Each call returns a new instance. Nothing is shared between callers.
    return new DefaultResourceAllocationStrategy();
  }


  /**
   * Create the default HeartBeat Strategy for use in Production WorkFlows - which is null for now.
   *
   * @return new default strategy
   */
  public static HeartBeatStrategy createDefaultHeartBeatStrategy()
  {
    // The default is null, so callers must handle the absence of a heartbeat strategy.
    return null;
  }


  /**
   * Create the default Initialization Strategy for use in Production WorkFlows - which is null for now.
   *
   * @return new default strategy
   */
  public static InitializationStrategy createDefaultInitializationStrategy()
  {
    // The default is null, so callers must handle the absence of an initialization strategy.
    return null;
  }


  /**
   * Load and instantiate an instance of the passed strategy class.
   *
   * @param className name of classs to be loaded
   * @param loader    loader to be used
   * @return new instance of the passed class
   * @throws StrategyClassLoadException if the class cannot be loaded or instantiated
   */
  private static Object loadStrategyClass(String className, ClassLoader loader) throws StrategyClassLoadException
  {

    try
    {
      // A null loader or an unknown name fails here and is rethrown wrapped in
      // StrategyClassLoadException, with the cause kept.
      Class refClass = loader.loadClass(className);
      // The class needs an accessible no-argument constructor. Checked exceptions from that
      // constructor are also caught below, but Errors such as ExceptionInInitializerError pass
      // through unwrapped.
      return refClass.newInstance();
    }
    catch (Exception ex)
    {
      String msg = "Failed to create instance of Strategy class: " + className;
      throw new StrategyClassLoadException(msg, ex);
    }
  }

}
