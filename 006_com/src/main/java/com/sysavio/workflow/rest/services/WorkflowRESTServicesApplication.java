/*
 * Registers the REST resources with JAX-RS. One actions resource and one alarms resource are
 * created with the application and returned as singletons, so each instance serves every request.
 */
package com.sysavio.workflow.rest.services;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

/**
 * This defines the RESTful resources the server exposes. 
 */
public class WorkflowRESTServicesApplication extends Application
{
	//
	// Class Data.
	//
	HashSet<Object> singletons = new HashSet<Object> ();
	/**
	 * Stays empty, so no resource is created per request.
	 */
	HashSet<Class<?>> classes = new HashSet<Class<?>> ();  
	private WorkflowActionsResource wfActionsService = new WorkflowActionsResource ();
	private IAlarmsResource alarmsResource = new AlarmsResource(); 
    
	public WorkflowRESTServicesApplication()
	{
		//
		// Add the available resources.
		//
		singletons.add (wfActionsService);
		singletons.add (alarmsResource);
	}

	@Override
	public Set<Class<?>> getClasses ()
	{
		return classes;
	}

	@Override
	public Set<Object> getSingletons()
	{
		return singletons;
	}	
}
