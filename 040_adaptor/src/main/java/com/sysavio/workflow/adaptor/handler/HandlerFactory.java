/*
 * Builds IHandler instances by reflection from an IHandlerConfiguration. The factory holds no
 * state and is obtained only through newInstance.
 */
package com.sysavio.workflow.adaptor.handler;

import com.sysavio.workflow.adaptor.conf.IHandlerConfiguration;

import java.lang.reflect.Constructor;

public class HandlerFactory {

    private HandlerFactory() {        
    }
    
    public static HandlerFactory newInstance() {
        return new HandlerFactory();
    }
    
    public IHandler createHandler(IHandlerConfiguration conf) throws HandlerException {
        IHandler handler = null;
        
        String className = conf.getClassName();
        try {
            // The class is resolved through the configuration's class loader. Any failure here,
            // including a HandlerException from the inner call, is wrapped again with the class
            // name.
            Class<?> clazz = conf.getClassLoader().loadClass(className);
            handler = createHandler(clazz, conf);
        } catch (Exception e) {
            throw new HandlerException("Handler class " 
                    + className + " could not be instantiated", e);
        }        
        return handler;
    }
    
    /**
     * Only a public constructor taking an IHandlerConfiguration is used. A missing constructor,
     * one that throws, or a class that isn't an IHandler ends in a HandlerException.
     */
    public IHandler createHandler(Class<?> clazz, IHandlerConfiguration conf) throws HandlerException {
        try {
            Constructor<?> constructor = clazz.getConstructor(new Class<?>[] { IHandlerConfiguration.class }) ; 
            return (IHandler) constructor.newInstance(new Object[] {conf});
        } catch (Throwable e) {
            throw new HandlerException("Handler class " 
                    + clazz.getName() + " could not be instantiated", e);
        }  
    }

}
