package com.sysavio.workflow.userprovider;

import com.sysavio.workflow.auth.IUserProvider;
import com.sysavio.workflow.core.service.Service;

/**
 * Enables TOP platform to load 
 * specific UserProviders to bridge with security system
 *
 */
public interface IUserProviderService extends Service {
	
	/**
	 * The implementation shown returns null when no provider can be loaded.
	 */
	IUserProvider getUserProvider();

}
