/*
 * Builds the module list for the authorization layer from the workflow authorization file. The
 * file's path comes from the authFilePath entry of AuthConfReaderProperties, and
 * AuthorizationConfReader reads that file into workflow modules. Each workflow module is then
 * copied into a BasicModule holding one BasicPermission per workflow permission.
 */
package com.sysavio.cms.ejb;

import com.sysavio.neptune.authorization.entity.BasicModule;
import com.sysavio.neptune.authorization.entity.BasicPermission;
import com.sysavio.neptune.authorization.entity.IModule;
import com.sysavio.neptune.authorization.service.IModuleProvider;
import com.sysavio.workflow.auth.AuthorizationConfReader;
import com.sysavio.workflow.auth.Module;
import com.sysavio.workflow.auth.Permission;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.InvalidPropertiesFormatException;
import java.util.Set;

public class WorkflowModuleProvider implements IModuleProvider{
	private static final String AUTH_FILE_PATH_KEY = "authFilePath";
	
	@Override
	public Collection<IModule> getModules () {
		Collection<IModule> modules = new ArrayList<IModule>();
		
		String authFilePath = null;
		try {
			// Both load failures are rethrown as unchecked exceptions, since getModules declares
			// no checked ones.
			authFilePath = AuthConfReaderProperties.getInstance().getProperty(AUTH_FILE_PATH_KEY);
		} catch (InvalidPropertiesFormatException e) {
			throw new RuntimeException("Unable to get authorization configuration",e);
		} catch (IOException e) {
			throw new RuntimeException("Unable to get authorization configuration",e);
		}
		File authFile = new File(authFilePath);
		Set<Module>workflowModules = AuthorizationConfReader.getInstance().read(authFile);
		for (Module module : workflowModules ) {
			final String moduleName =  module.getName();
			// The module name fills both constructor arguments. Each permission likewise uses its
			// own name twice, plus the name of the module it belongs to.
			BasicModule module1 = new BasicModule(moduleName,moduleName);
			Collection<Permission> authPermissions = module.getPermissions();
			for (Permission authPerm : authPermissions) {
				module1.getPermissions().add(new BasicPermission(authPerm.getName(), authPerm.getName(), moduleName));
			}
			modules.add(module1);
		}
		return modules;
	}
}
