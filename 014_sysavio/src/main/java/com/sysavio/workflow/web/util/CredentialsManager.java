/*
 * Builds a user's credentials from role sets fetched from a remote service and from permission
 * definitions read from files. start loads every module in the configured authorization files into
 * a map keyed by module name. It must run before getCredentials, which otherwise finds no modules
 * and returns empty sets. getCredentials fetches the calling user, splits each role set into a
 * module and a permission, and unions the actions, sections and menus those permissions define.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.auth.AuthorizationConfReader;
import com.sysavio.workflow.auth.CredentialException;
import com.sysavio.workflow.auth.ICredentialsManager;
import com.sysavio.workflow.auth.Module;
import com.sysavio.workflow.auth.Permission;
import com.sysavio.workflow.web.neptune.NeptuneClient;

import java.io.File;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class CredentialsManager implements ICredentialsManager
{
    private static final Logger logger = Logger.getLogger(CredentialsManager.class);
    private List<File> authFiles;
    private Map<String, Module> modules = new HashMap<String, Module>();
    private String name;

    public CredentialsManager(List<File> authFiles, String name)
    {
        this.authFiles = authFiles;
        this.name = name;
    }

    @Override
    public String getServiceName() {
        return name;
    }

    @Override
    public void start()
    {
        for (File file: authFiles)
        {
            // A module name that appears again in a later file replaces the earlier entry, so the
            // order of the files decides which definition wins.
            for (Module module: AuthorizationConfReader.getInstance().read(file))
            {
                modules.put(module.getName(), module);
            }
            // This is logged once per file, so the count is cumulative over the files read so far.
            logger.debug("Credentials manager initialized, cached " + modules.size() + " modules");
        }
    }

    @Override
    public com.sysavio.workflow.auth.Credentials getCredentials(final Principal principal) throws CredentialException
    {
        //Get the roles and modulesManager that the user belongs to

        NeptuneClient<UserRoleSets> request = new NeptuneClient<UserRoleSets>(principal, NeptuneClient.Route.USER_SELF);
        try
        {
            // Only the first user of the response is used. An empty list throws
            // IndexOutOfBoundsException, which, like any other failure here, is wrapped in a
            // CredentialException naming the principal.
            UserRoleSets userRoleSets = request.invoke(UserRoleSets.class, null);
            //Only the first user should be returned
            User user = (User) userRoleSets.getUsersAndRoles().get(0);
            return setAuthPermissions(principal, getModulesAndPermissions(user));
        }
        catch (Exception e)
        {
            throw new CredentialException("Failed to get credentials for " + principal, e);
        }
    }

    @Override
    public void stop()
    {
        logger.debug("Credentials manager destroyed");
    }

    private Map<String, List<String>> getModulesAndPermissions( User user)
    {
        Set<String> modulePermissions = user.getRoleSets();
        Map<String, List<String>> userModules = new HashMap<String, List<String>>();
        Iterator<String> iter = modulePermissions.iterator();
        String moduleName = "";
        String permission = "";
        while (iter.hasNext())
        {
            String val = iter.next();
            // StringTokenizer skips empty tokens, so "orders_edit" and "orders__edit" both give
            // module orders with permission edit. Tokens after the second are dropped, so
            // "orders_edit_all" also gives edit. Strings with fewer than two tokens are ignored.
            StringTokenizer st = new StringTokenizer(val, "_");
            if (st.countTokens() >= 2)
            {
                moduleName = st.nextToken();
                permission = st.nextToken();
                // Permissions for one module accumulate in a single list, so "orders_edit" and
                // "orders_view" give orders → [edit, view]. A list can hold a permission twice,
                // and the sets in setAuthPermissions absorb the duplicate.
                List<String> permissionList = (List<String>) userModules.get(moduleName);
                if (permissionList == null)
                {
                    permissionList = new ArrayList<String>();
                    permissionList.add(permission);
                }
                else
                {
                    permissionList.add(permission);
                }
                userModules.put(moduleName, permissionList);
            }
        }
        logger.debug("userModules.size()=" + userModules.size());
        return userModules;
    }

    private com.sysavio.workflow.auth.Credentials setAuthPermissions(Principal principal, Map<String, List<String>> userModules)
    {

        Set<String> actions= new HashSet<String>();
        Set<String> sections= new HashSet<String>();
        Set<String> menus= new HashSet<String>();

        //Loop through the modulesManager for this user and add the actions and sections to the credentials
        for(Map.Entry<String, List<String>> userModule:userModules.entrySet())
        {
            logger.debug("userModule = " + userModule.getKey());
            // Modules missing from the loaded files, and permissions a module does not define, add
            // nothing and raise no error.
            Module module = modules.get(userModule.getKey());
            if(module !=null)
            {
                //Loop through all the permissions for the user
                for(String userPermission:userModule.getValue())
                {
                    logger.debug("userPermission = " + userPermission);
                    //Get the permission for the user from the modulesManager file
                    Permission authPermission =  module.getPermission(userPermission);
                    if (authPermission != null)
                    {
                        actions.addAll(authPermission.getActions());
                        sections.addAll(authPermission.getSections());
                        menus.addAll(authPermission.getMenus());
                    }
                }
            }
        }
        logger.debug("actions = " + actions);
        logger.debug("sections = " + sections);
        logger.debug("menus = " + menus);

        return new com.sysavio.workflow.auth.Credentials(principal,actions,sections, menus);
    }
}
