package com.sysavio.workflow.adaptor.registration;

import com.sysavio.workflow.adaptor.AdaptorException;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;

/**
 * Adaptor registration API interface.
 * 
 * @see DynamicProxyAdaptor
 */
public interface IAdaptorRegistration {

	/**
	 * Registers adaptor and it's message handlers . Creates adaptor instance according to
	 * resource type : it could be default adaptor or declared adaptor class. <br>
	 * If adaptor has messages and handlers defined, than all of them are
	 * registered in adaptor.  
	 * 
	 * @param resourceTypeDescriptor datasource
	 * @throws AdaptorException thrown if error happens
	 */
	public void registerAdaptor(ResourceTypeDescriptor resourceTypeDescriptor) throws AdaptorException;
	
	
	/**
	 * Unregisters resource type adaptor from adaptor plugin executor
	 * @param resourceTypeDescriptor resource type
	 */
	public void unregisterAdaptor(ResourceTypeDescriptor resourceTypeDescriptor);
	
	
	/**
	 * Unregisters the adaptor based on the systemId
	 * @param systemId systemId
	 */
	public void unregisterAdaptor(String systemId);
}
