/*
 * Resolves a principal's access rights from role sets and authorization files. start must run
 * first: it reads every configured file and caches its modules by name, and without it every
 * lookup finds no module. getCredentials fetches the principal's role sets through NeptuneClient
 * and parses each one as module_permission. For each known module and permission it merges their
 * actions, sections and menus into one Credentials object.
 */
package com.sysavio.workflow.web.util;

import com.ericsson.neptune.configuration.settings.client.NeptuneClient;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.auth.AuthorizationConfReader;
import com.sysavio.workflow.auth.CredentialException;
import com.sysavio.workflow.auth.Credentials;
import com.sysavio.workflow.auth.ICredentialsManager;
import com.sysavio.workflow.auth.Module;
import com.sysavio.workflow.auth.Permission;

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

/**
 * Implementation of the ICredentialsManager interface using authorization configuration.
 */
public class CredentialsManager implements ICredentialsManager {
    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(CredentialsManager.class));

    private List<File> authFiles;
    private String name;
    /**
     * Filled by start. A module name defined in several files keeps the definition from the last
     * file read.
     */
    private Map<String, Module> modules = new HashMap<String, Module>();

    /**
     * Constructor for the class.
     *
     * @param authFiles the authorization Files.
     * @param name the service name.
     */
    public CredentialsManager(final List<File> authFiles, final String name) {
        this.authFiles = authFiles;
        this.name = name;
    }

    @Override
    public String getServiceName() {
        return this.name;
    }

    @Override
    public void start() {
        for(File file: authFiles) {
            List<Module> l = AuthorizationConfReader.getInstance().read(file);
            for(Module module: l) {
                modules.put(module.getName(), module);
            }
            // Logged once per file, with a running total of modules across all files read so far.
            logger.debug("Credentials manager initialized, cached " + modules.size() + " modules");
        }
    }

    @Override
    public Credentials getCredentials(Principal principal) throws CredentialException {
        NeptuneClient<UserRoleSets> request = new NeptuneClient<UserRoleSets>(principal, NeptuneClient.Route.USER_SELF);
        try {
            UserRoleSets userrolesets = request.invoke(UserRoleSets.class, null);
            // Only the first user entry is used. An empty list, or any other failure, ends in the
            // CredentialException below.
            User user = userrolesets.getUsersAndRoles().get(0);
            return setAuthPermissions(principal, getModulesAndPermissions(user));
        } catch (Exception e) {
            throw new CredentialException("Failed to get credentials for "+ principal, e);
        }
    }

    @Override
    public void stop() {
        logger.debug("Credentials manager destroyed");
    }

    private Map<String, List<String>> getModulesAndPermissions(User user) {
        Set<String> modulePermissions = user.getRoleSets();

        Map<String, List<String>> userModules = new HashMap<String, List<String>>();
        Iterator<String> iter = modulePermissions.iterator();
        String moduleName = "";
        String permission = "";

        // Role sets have the form <module>_<permission>
        while (iter.hasNext()) {
            String val = iter.next();
            StringTokenizer st = new StringTokenizer(val, "_");
            // Only the first two underscore-separated tokens count. For example, "ADMIN_READ_ALL"
            // gives module ADMIN with permission READ, "_A_B" gives A and B because empty tokens
            // are skipped, and a value with no underscore is ignored.
            if (st.countTokens() >= 2) {
                moduleName = st.nextToken();
                permission = st.nextToken();
                // Groups permissions by module; a repeated module adds to its existing list.
                List<String> permissionList = userModules.get(moduleName);
                if (permissionList == null) {
                    permissionList = new ArrayList<String>();
                    permissionList.add(permission);
                } else {
                    permissionList.add(permission);
                }
                userModules.put(moduleName, permissionList);
            }
        }
        logger.debug("userModules.size()=" + userModules.size());
        return userModules;

    }

    private Credentials setAuthPermissions(Principal principal, Map<String, List<String>> userModules) {
        Set<String> actions = new HashSet<String>();
        Set<String> sections = new HashSet<String>();
        Set<String> menus = new HashSet<String>();

        for (Map.Entry<String, List<String>> userModule : userModules.entrySet()) {
            logger.debug("userModule = " + userModule.getKey());
            // Modules and permissions not found in the loaded files are silently skipped, so they
            // grant nothing.
            Module module = modules.get(userModule.getKey());
            if (module != null) {
                for (String userPermission : userModule.getValue()) {
                    logger.debug("userPermission = " + userPermission);
                    Permission authPermission = module.getPermission(userPermission);
                    if (authPermission != null) {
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
        // The results are unions: rights granted by several permissions appear once each.
        return new Credentials(principal, actions, sections, menus);
    }
}
