/*
 * Grants every principal the union of all actions, sections and menus declared in a list of
 * authorization files. The constructor reads each file through the AuthorizationConfReader
 * singleton, gathers the modules into one set, and flattens each module's permissions into three
 * sets kept for the object's lifetime. getCredentials then passes those same three set instances
 * to each new Credentials. start and stop do nothing, so the files are read once, at construction.
 */
package com.sysavio.workflow.web.boot;

import com.sysavio.workflow.auth.AuthorizationConfReader;
import com.sysavio.workflow.auth.CredentialException;
import com.sysavio.workflow.auth.Credentials;
import com.sysavio.workflow.auth.ICredentialsManager;
import com.sysavio.workflow.auth.Module;
import com.sysavio.workflow.auth.Permission;

import java.io.File;
import java.security.Principal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DefaultCredentialsManager implements ICredentialsManager {

    private List<File> authFiles;
    private String name;
    private Set<String> actions = new HashSet<String>();
    private Set<String> sections = new HashSet<String>();
    private Set<String> menus = new HashSet<String>();

    public DefaultCredentialsManager(List<File> authFiles, String name) {
        this.authFiles = authFiles;
        this.name = name;
        // Must run after authFiles is assigned, since the cache is built from that list.
        cacheAllActionsSectionsAndMenus();
    }

    @Override
    public String getServiceName() {
        return name;
    }

    @Override
    public void start() {
        // Do nothing here.
    }

    private void cacheAllActionsSectionsAndMenus() {

        Set<Module> modules = getModulesFromAllFiles();

        for (Module module : modules) {

            // Null modules and null permissions are skipped instead of stopping the whole cache.
            if (module != null) {

                for (Permission permission : module.getPermissions()) {

                    if (permission != null) {

                        actions.addAll(permission.getActions());
                        sections.addAll(permission.getSections());
                        menus.addAll(permission.getMenus());
                    }
                }
            }
        }
    }

    private Set<Module> getModulesFromAllFiles() {
        Set<Module> modules = new HashSet<Module>();
        for (File file : authFiles) {
            // Modules from several files meet in one HashSet, so a module equal to one already
            // read is kept once.
            modules.addAll(AuthorizationConfReader.getInstance().read(file));
        }
        return modules;
    }

    @Override
    public void stop() {
        // Do nothing here.
    }

    @Override
    public Credentials getCredentials(Principal principal) throws CredentialException {
        Credentials credentials = new Credentials(principal, actions, sections, menus);
        return credentials;
    }
}
