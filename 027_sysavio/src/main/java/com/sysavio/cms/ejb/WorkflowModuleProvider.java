/*
 * Builds the workflow's authorization modules for the authorization service. It obtains the
 * configuration service through injection, fetches the auth file from the workflow configuration
 * folder, and parses it with the workflow auth reader. Each parsed module and its permissions are
 * then copied into basic module and permission objects.
 */
package com.sysavio.cms.ejb;

import com.sysavio.neptune.authorization.entity.BasicModule;
import com.sysavio.neptune.authorization.entity.BasicPermission;
import com.sysavio.neptune.authorization.entity.IModule;
import com.sysavio.neptune.authorization.service.IModuleProvider;
import com.sysavio.neptune.configuration.service.IConfigurationService;
import com.sysavio.neptune.util.InjectionUtil;
import com.sysavio.workflow.auth.AuthorizationConfReader;
import com.sysavio.workflow.auth.Permission;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * Provides the workflow authorization modules and their permissions, read from the workflow auth file.
 */
public class WorkflowModuleProvider implements IModuleProvider{
    private static final String AUTH_FILE_NAME = "auth.xml";
    private static final String WORKFLOW_FOLDER_NAME = "workflow";
    
    /**
     * A new list is built and the file re-read on every call, so no state is kept between calls;
     * an empty parsed set yields an empty list.
     */
    public Collection<IModule> getModules() {
        ArrayList<IModule> modules = new ArrayList<IModule>();
        
        
        IConfigurationService configReaderService = InjectionUtil.injectInstance("cms/ConfigurationService/local", IConfigurationService.class);
        File authFile = configReaderService.getFile(WORKFLOW_FOLDER_NAME, AUTH_FILE_NAME);
        
        Set<com.sysavio.workflow.auth.Module> workflowModules = AuthorizationConfReader.getInstance().read(authFile);
        
        for (com.sysavio.workflow.auth.Module module : workflowModules ){
            String moduleName = module.getName();
            // The module name is passed for both constructor arguments.
            BasicModule basicModule = new BasicModule(moduleName, moduleName);
            
            Collection<Permission> authPermissions = module.getPermissions();
            for (Permission authPerm : authPermissions){
                // Each permission carries its own name twice plus the owning module's name, which
                // ties it back to the module being built.
                basicModule.getPermissions().add(new BasicPermission(authPerm.getName(), authPerm.getName(), moduleName));
            }
            
            modules.add(basicModule);
        }
        
        
        return modules;
    }
}
