package com.sysavio.workflow.resourcemanager.util;

import com.sysavio.workflow.resourcemanager.mgmt.allocation.DefaultResourceAllocationStrategy;
import com.sysavio.workflow.resourcemanager.mgmt.allocation.ResourceAllocationStrategy;
import com.sysavio.workflow.resourcemanager.mgmt.heartbeat.HeartBeatStrategy;
import com.sysavio.workflow.resourcemanager.mgmt.initialization.InitializationStrategy;

/**
 * Loads management strategies, returning the instance of the strategy class. 
 * If the class cannot be loaded a StrategyClassLoadException is thrown.
 *
 */
public final class StrategyClassLoader
{
    /**
     * Constructor method.
     *
     */
    private StrategyClassLoader()
    {
    }
    
    /**
     * Loads the specified Resource Allocation Strategy class and returns the instance
     * to that class.
     * 
     * @param className the full class name (with package) of the strategy.
     * @param loader The class loader that will be used to load the strategy.
     * 
     * @return the loader Strategy class.
     * 
     * @throws StrategyClassLoadException if the class cannot be loaded or does not implement 
     * ResourceAllocationStrategy
     */
    public static ResourceAllocationStrategy loadAllocationStrategy(String className, ClassLoader loader) throws StrategyClassLoadException 
    {
        // The instance is created before the type check, so a class of the wrong type still runs
        // its no-arg constructor before being rejected.
        Object strategyClass = loadStrategyClass(className, loader);
        if (!(strategyClass instanceof ResourceAllocationStrategy))
        {
            String msg = "The Resource Allocation Strategy class: " + className + " does not implement: " + ResourceAllocationStrategy.class.getName() ;
            throw new StrategyClassLoadException(msg);
        }
        return (ResourceAllocationStrategy)strategyClass;
    }
    
    /**
     * Loads the specified HearBeat Strategy class and returns the instance
     * to that class.
     * 
     * @param className the full class name (with package) of the strategy.
     * @param loader The class loader that will be used to load the strategy.
     * 
     * @return the loader Strategy class.
     * 
     * @throws StrategyClassLoadException if the class cannot be loaded or does not implement 
     * HeartBeatStrategy
     */
    public static HeartBeatStrategy loadHeartBeatStrategy(String className, ClassLoader loader) throws StrategyClassLoadException 
    {
        Object strategyClass = loadStrategyClass(className, loader);
        if (!(strategyClass instanceof HeartBeatStrategy))
        {
            String msg = "The HeartBeat Strategy class: " + className + " does not implement: " + HeartBeatStrategy.class.getName() ;
            throw new StrategyClassLoadException(msg);
        }
        return (HeartBeatStrategy)strategyClass;
    }
    
    /**
     * Loads the specified Initialization Strategy class and returns the instance
     * to that class.
     * 
     * @param className the full class name (with package) of the strategy.
     * @param loader The class loader that will be used to load the strategy.
     * 
     * @return the loader Strategy class.
     * 
     * @throws StrategyClassLoadException if the class cannot be loaded or does not implement 
     * InitializationStrategy
     */
    public static InitializationStrategy loadInitializationStrategy(String className, ClassLoader loader) throws StrategyClassLoadException 
    {
        Object strategyClass = loadStrategyClass(className, loader);
        if (!(strategyClass instanceof InitializationStrategy))
        {
            String msg = "The Initialization Strategy class: " + className + " does not implement: " + InitializationStrategy.class.getName() ;
            throw new StrategyClassLoadException(msg);
        }
        return (InitializationStrategy)strategyClass;
    }
    
    /**
     * Creates the instance of the default resource allocation strategy.
     * 
     * @return the instance of the default allocation strategy.
     */
    public static ResourceAllocationStrategy createDefaultResourceAllocationStrategy()
    {
        // Each call returns a new instance; nothing is shared between callers.
        return new DefaultResourceAllocationStrategy();
    }
    
    /**
     * Creates an instance of the default heartbeat strategy.
     * There is no default strategy, this method always returns null.
     * @return null.
     */
    public static HeartBeatStrategy createDefaultHeartBeatStrategy()
    {
        // Callers get null here and must treat it as meaning no heartbeat strategy.
        return null;
    }
    
    /**
     * Creates an instance of the default initialization strategy.
     * There is no default strategy, this method always returns null.
     * @return null.
     */
    public static InitializationStrategy createDefaultInitializationStrategy()
    {
        // Callers get null here and must treat it as meaning no initialization strategy.
        return null;
    }
    
    
    /**
     * Loads the specified management strategy class and returns the instance
     * to the class.
     * 
     * @param className the full class name (with package) of the strategy.
     * @param loader The class loader that will be used to load the strategy.
     * 
     * @return the loader Strategy class.
     * 
     * @throws StrategyClassLoadException if the class cannot be loaded or instantiated.
     */
    private static Object loadStrategyClass(String className, ClassLoader loader) throws StrategyClassLoadException
    {
        try
        {
            // A missing class, an abstract class, no accessible no-arg constructor, a constructor
            // that throws, or a null loader all end up wrapped in StrategyClassLoadException.
            // Errors such as NoClassDefFoundError are not Exceptions and pass through unwrapped.
            Class refClass = loader.loadClass(className);
            return refClass.newInstance();
        }
        catch (Exception ex)
        {
            String msg = "Failed to create instance of Strategy class: " + className;
            throw new StrategyClassLoadException(msg, ex);
        }
    }
}
