/*
 * Creates dispatchers by reflection. Either the class named by the configuration is loaded through
 * the configuration's class loader, or a given class is used. In both cases its public constructor
 * taking an IDispatcherConfiguration and an IDestination is invoked with the passed arguments.
 */
package com.sysavio.workflow.adaptor.dispatcher;

import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.comm.IDestination;

import java.lang.reflect.Constructor;

public class DispatcherFactory {
	
	private DispatcherFactory(){
	}
	
	public static DispatcherFactory newInstance(){
		return new DispatcherFactory();
	}
	
	public IDispatcher createDispatcher(IDispatcherConfiguration conf, 	IDestination dst)throws DispatcherException
	{
		IDispatcher dispatcher = null;
		String className = conf.getClassName();
		try 
		{
			Class<?> clazz = conf.getClassLoader().loadClass(className);
			// Any failure becomes a DispatcherException naming the class: a missing class, no such
			// constructor, an exception inside the constructor, or a result that is not an
			// IDispatcher.
			Constructor constructor = clazz.getConstructor(new Class[]{IDispatcherConfiguration.class, IDestination.class});
			dispatcher = (IDispatcher)constructor.newInstance(conf, dst);
		}
		catch (Exception e) 
		{
			throw new DispatcherException("Failed to create the dispatcher: " + className,e);
		}
		return dispatcher;
	}

    public IDispatcher createDispatcher(Class<?> clazz, IDispatcherConfiguration conf,
            IDestination dst) throws DispatcherException {
        IDispatcher dispatcher = null;
        // The configured class name only labels the error message; the given class is what gets
        // built.
        String className = conf.getClassName();
        try {
            Constructor constructor = clazz.getConstructor(new Class[] {
                    IDispatcherConfiguration.class, IDestination.class});
            dispatcher = (IDispatcher)constructor.newInstance(conf, dst);
        } catch (Exception e) {
            throw new DispatcherException("Failed to create the dispatcher: " + className, e);
        }
        return dispatcher;

    }
}
