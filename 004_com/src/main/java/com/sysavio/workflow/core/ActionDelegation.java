/*
 * Builds the object behind a jBPM action delegation, loading its class through the extension class
 * loader. It reads the class name, config type and configuration from a wrapped Delegation. Only
 * the wrapping constructor sets that delegation, so instantiate needs an object built that way.
 */
package com.sysavio.workflow.core;

import com.sysavio.workflow.util.ExtensionClassLoaderUtil;

import org.jbpm.instantiation.Delegation;
import org.jbpm.instantiation.Instantiator;

/**
 * Any <action> element can be associated with an action delegation tag instead of including the logic inline.
 * 
 */
public class ActionDelegation extends Delegation {

	private static final long serialVersionUID = -3710048187930219871L;

	private Delegation delegation;
	
	public ActionDelegation() {}
	
	public ActionDelegation(Object instance)
	{
		super(instance);
	}
	
	public ActionDelegation(String className)
	{
		super(className);
	}
	
	public ActionDelegation(Delegation delegation)
	{
		this.delegation = delegation;
	}

	/**
	 * @see org.jbpm.instantiation.Instantiatable#instantiate()
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object instantiate() 
	{
		Object instance = null;
		
		try 
		{
			Class clazz = ExtensionClassLoaderUtil.loadClass(delegation.getClassName());
			// Looks up the instantiator for the wrapped delegation's config type in the cache
			// inherited from Delegation.
			Instantiator instantiator = (Instantiator)instantiatorCache.get(delegation.getConfigType());
			instance = instantiator.instantiate(clazz, delegation.getConfiguration());
		} 
		catch(Exception ex)
		{
			// Any failure, including a missing instantiator or a class that cannot be loaded,
			// surfaces as this one unchecked exception.
			throw new RuntimeException("Failed to create the delegation", ex);
		}
		return instance;		
	}

}
