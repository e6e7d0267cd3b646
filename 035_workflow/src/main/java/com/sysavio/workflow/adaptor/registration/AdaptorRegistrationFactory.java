package com.sysavio.workflow.adaptor.registration;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Concrete factories are found through ServiceLoader, not chosen in code.
 */
public abstract class AdaptorRegistrationFactory {

	/**
	 * Gets default instance of the AdaptorRegistrationFactory based on the available Service Providers
	 * 
	 * @return the default instance of AdaptorRegistrationFactory
	 */
	public static AdaptorRegistrationFactory newInstance() {

        AdaptorRegistrationFactory instance = null;
        ServiceLoader<AdaptorRegistrationFactory> serviceLoader = null;

        // Only the first provider found is used, and a new instance is loaded on every call. No
        // provider at all raises RuntimeException.
        serviceLoader = ServiceLoader.load(AdaptorRegistrationFactory.class);
        Iterator<AdaptorRegistrationFactory> iterator = serviceLoader.iterator();
        
        if(iterator.hasNext()){
        	
	        instance = iterator.next();
	        	return instance;
        }
        else{
        	throw new RuntimeException("No " + AdaptorRegistrationFactory.class.getName() + " implementation has been registered.");
        }       
	}
	
	/**
	 * Constructs a new AdaptorRegistration implementation
	 * 
	 * @return a new IAdaptorRegistration instance
	 */
	public abstract IAdaptorRegistration newAdaptorRegistration();
	
}
