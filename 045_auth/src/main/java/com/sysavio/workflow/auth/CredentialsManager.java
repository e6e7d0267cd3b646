/*
 * Caches module definitions from the configured files at start and turns the current
 * authorizations into Credentials. start must run before getCredentials; otherwise the cache is
 * empty and every module goes through the section fallback. Each getCredentials call looks up the
 * authorization service over JNDI and asks it for the authorized modules. For each configured
 * module it unions the actions, sections and menus of the matching permissions.
 */
package com.sysavio.workflow.auth;

import com.sysavio.neptune.authorization.entity.IModule;
import com.sysavio.neptune.authorization.entity.IPermission;
import com.sysavio.neptune.authorization.service.IAuthorizationService;
import com.sysavio.workflow.core.service.Service;

import java.io.File;
import java.security.Principal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class CredentialsManager implements ICredentialsManager, Service {

    private static final Logger logger = Logger.getLogger(CredentialsManager.class);
    /**
     * Keyed by module name; when several files define the same module, the one read last wins.
     */
    private Map<String, Module> modules = new HashMap<String, Module>();
    private List<File> authFiles;
    private String name;

    public CredentialsManager(List<File> authFiles, String name) {
        this.authFiles = authFiles;
        this.name = name;
    }

    @Override
    public void start() {
        for (File file : authFiles) {
            // Example: files [a.xml, b.xml] both defining "reports" leave the b.xml version in the
            // map.
            for (Module module : AuthorizationConfReader.getInstance().read(file)) {
                modules.put(module.getName(), module);
            }
            // Runs once per file, so the count is the running total so far.
            logger.info("Credentials manager initialized, cached " + modules.size() + " modules");

        }
    }

    @Override
    public void stop() {
        logger.debug("Credentials manager destroyed");
    }

    @Override
    public String getServiceName() {
        return name;
    }

    @Override
    public Credentials getCredentials(Principal principal) throws CredentialException {

        // Fresh sets on each call, so results from different calls never share state.
        Set<String> actions = new HashSet<String>();
        Set<String> sections = new HashSet<String>();
        Set<String> menus = new HashSet<String>();
        InitialContext context = null;
        try {
            // A new naming context is opened on each call and always closed in the finally block.
            context = new InitialContext();
            IAuthorizationService neptuneAuthService = (IAuthorizationService) context
                    .lookup("/cms/AuthorizationService/local");
            // The principal argument plays no part in this query; it is only placed into the
            // returned Credentials.
            Set<IModule> userModules = neptuneAuthService.getAuthorizedPermissionsByModule();
            logger.debug("userModules.size()=" + userModules.size());
            for (IModule userModule : userModules) {
                logger.debug("userModule = " + userModule.getName());
                Module module = modules.get(userModule.getName());
                if (module != null) {
                    for (IPermission userPermission : userModule.getPermissions()) {
                        logger.debug("userPermission = " + userPermission.getName());
                        Permission permission = module.getPermission(userPermission.getName());
                        // Permission names the configuration does not define contribute nothing.
                        if (permission != null) {
                            actions.addAll(permission.getActions());
                            sections.addAll(permission.getSections());
                            menus.addAll(permission.getMenus());
                        }
                    }
                } else { // no matching module configuration - add each permission as a section
                    for (IPermission userPermission : userModule.getPermissions()) {
                        // Example: module name "hr" and permission "view" add the section "hr
                        // view".
                        sections.add(userPermission.getModuleName() + " " + userPermission.getName());
                    }
                }
            }

            logger.debug("actions = " + actions);
            logger.debug("sections = " + sections);
            logger.debug("menus = " + menus);
        } catch (Exception e) {
            // Any failure, including the lookup or the cast, is wrapped, so callers see only
            // CredentialException.
            throw new CredentialException("Failed to get credentials", e);
        } finally {
            if (context != null) {
                try {
                    context.close();
                } catch (NamingException e) {
                    // A close failure is only logged, so the computed credentials are still
                    // returned.
                    logger.warn("Failed to close naming context", e);
                }
            }
        }


        return new Credentials(principal, actions, sections, menus);
    }

}
