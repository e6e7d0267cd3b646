/*
 * Sets up and tears down the workflow credentials manager through the shared ServiceRegistry.
 * start gets the configuration service, resolves the auth file in the workflow folder, builds the
 * manager from it, registers it under its service name and then starts it. stop finds it again by
 * fixed name, stops it and unregisters it.
 */
package com.sysavio.workflow.auth.boot;

import com.sysavio.neptune.configuration.service.IConfigurationService;
import com.sysavio.workflow.auth.CredentialsManager;
import com.sysavio.workflow.auth.ICredentialsManager;
import com.sysavio.workflow.core.service.ServiceRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Activator {
	
	private static final String AUTH_FILE_NAME = "auth.xml";
	private static final String WORKFLOW_FOLDER_NAME = "workflow";
	/**
	 * stop looks the manager up by this name, so it finds the manager only if getServiceName
	 * returns the name passed to the constructor.
	 */
	private static final String CREDENTIALS_MANAGER_NAME = "WORKFLOW_CREDENTIALS_MANAGER";
	
	public void start(){

		//================================
		// Get the configuration file
		//================================
		IConfigurationService configReaderService = (IConfigurationService)ServiceRegistry.getDefault().lookup("Configuration Admin");
		List<File> authFiles = new ArrayList<>();
		// The manager takes a list of files, but only the single auth.xml resolved by the
		// configuration service is supplied here.
		authFiles.add(configReaderService.getFile(WORKFLOW_FOLDER_NAME, AUTH_FILE_NAME));		
		
		//================================
		// Create the credentials manager
		//================================
		ICredentialsManager credentialsManager = new CredentialsManager(authFiles, CREDENTIALS_MANAGER_NAME);
		
		//================================
		// Register the credentials manager
		//================================
		ServiceRegistry.getDefault().register(credentialsManager.getServiceName(), credentialsManager);
		
		//================================
		// Start the credentials manager
		//================================
		credentialsManager.start();
		
	}
	
	public void stop(){
		
		//==========================
		// Get the credentials manager
		//==========================
		ICredentialsManager credentialsManager = (ICredentialsManager)ServiceRegistry.getDefault().lookup(CREDENTIALS_MANAGER_NAME);
		
		//==========================
		// Stop the credentials manager
		//==========================
		if(credentialsManager!=null){
			// Stopping comes before unregistering, the reverse of start's register-then-start
			// order.
			credentialsManager.stop();
		
			//==========================
			// Unregister the credentials manager
			//==========================
			ServiceRegistry.getDefault().unregister(credentialsManager);
		}
		
	}
	
}
