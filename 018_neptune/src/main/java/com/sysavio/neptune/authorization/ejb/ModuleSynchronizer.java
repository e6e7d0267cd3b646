package com.sysavio.neptune.authorization.ejb;

import com.sysavio.neptune.authorization.entity.IModule;
import com.sysavio.neptune.authorization.entity.IPermission;
import com.sysavio.neptune.authorization.service.IModuleProvider;
import com.sysavio.neptune.authorization.service.IModuleSynchronizer;
import com.sysavio.neptune.realm.persist.Module;
import com.sysavio.neptune.realm.persist.Permission;
import com.sysavio.neptune.realm.persist.Role;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.regex.Pattern;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;

/**
 * An EJB bean that performs synchronization of the persisted
 * security module(s) definitions with the "live" definitions
 * provided by the application.
 */
@Stateless
public class ModuleSynchronizer implements IModuleSynchronizer {

    private static final Logger logger = Logger.getLogger(ModuleSynchronizer.class);

    /**
     * Whole-string match of one or more ASCII letters or digits, so "Content2" passes while
     * "my-module", "a b" and "" fail.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("\\p{Alnum}+");

    /**
     * Platform line separator, used to split the multi-line error report into lines.
     */
    private static final String NEW_LINE = System.getProperty("line.separator");

    @PersistenceContext(unitName = "NeptuneRealm")
    public EntityManager entityManager;

    /**
     * Runs in its own transaction, suspending any caller transaction, so the synchronization
     * commits or rolls back independently of the caller.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void synchronize() {
        // Invalid modules are already dropped here, so a persisted module whose application
        // definition fails validation is treated as undeclared and deleted by the second loop.
        Map<String, IModule> applicationModules = getComponentModules();
        Map<String, Module> persistedModules = getPersistedModules();
        // process the modules declared by the application
        for (String applicationModuleName : applicationModules.keySet()) {
            IModule applicationModule = applicationModules.get(applicationModuleName);
            Module persistedModule = persistedModules.get(applicationModuleName);
            // synchronization either:
            // 1. The module exists, then the module and all of its permissions must be
            //    synchronized.
            // 2. The module does not exist, then a new module is created along with
            //    its permissions.
            synchronizeModule(applicationModule, persistedModule);
        }
        // process the modules which are not declared by the application,
        // but exist in the datastore; these modules must be removed
        for (String persistedModuleName : persistedModules.keySet()) {
            // Only persisted modules with no valid application counterpart reach this branch; they
            // are removed together with their role assignments.
            if (!applicationModules.containsKey(persistedModuleName)) {
                Module persistedModule = persistedModules.get(persistedModuleName);
                synchronizeModule(null, persistedModule);
            }
        }
    }

    /**
     * Synchronizes the specified persisted module with the module definition
     * from the application.
     * @param componentModule the module value object provided by the application.
     * @param persistedModule the persisted module entity representing the same module
     * that is implemented by the application.
     */
    private void synchronizeModule(IModule componentModule, Module persistedModule) {
        // The two loops in synchronize never pass this combination; the guard keeps the method
        // total.
        if ((componentModule == null) && (persistedModule == null)) {
            // nothing to do
            return;
        }
        // Permissions are detached from roles before the module is removed, so no role keeps a
        // reference to a removed permission.
        if (componentModule == null) {
            // remove the module - delete all module permissions
            // from the permission role assignments(delete role permissions), and then delete the permission
            for (Permission persistedPermission : persistedModule.getPermissions()) {
                deletePermission(persistedPermission);
            }
            entityManager.remove(persistedModule);
        } else {
            if (persistedModule == null) {
                // create a new persisted module
                persistedModule = new Module();
            }
            // set the name, it does not change
            persistedModule.setName(componentModule.getName());
            // update the user-friendly display name
            persistedModule.setDisplayName(componentModule.getDisplayName());
            // A null identity means the module was created above; it is persisted before
            // permissions are attached so it has a JPA identity.
            if (persistedModule.getId() == null) {
                // persist the new module, need to do this first to set the JPA identity
                entityManager.persist(persistedModule);
            }
            //  build the map of all module permissions declared by the application
            Map<String, IPermission> modulePermissions = getPermissions(componentModule);
            // build the map of all persisted module permissions
            Map<String, Permission> persistedPermissions = getPermissions(persistedModule);

            // remove those permissions from the module that are not declared by the application
            for (String persistedPermissionName : persistedPermissions.keySet()) {
                // Role assignments are cleared only for permissions the application no longer
                // declares; retained names keep their roles.
                if (!modulePermissions.containsKey(persistedPermissionName)) {
                    // delete permission from the persisted module
                    deletePermission(persistedPermissions.get(persistedPermissionName));
                }
            }
            // reset the permissions
            persistedModule.removeAllPermissions();
            // process the module permissions declared by the application
            // create new permissions, update modified permissions
            for (IPermission modulePermission : componentModule.getPermissions()) {
                // Existing entities are looked up by name before being re-added, so a permission
                // that survives keeps its identity and role assignments; only new names get new
                // entities.
                Permission persistedPermission = persistedPermissions.get(modulePermission.getName());
                persistPermission(persistedModule, modulePermission, persistedPermission);
            }
        }
    }

    /**
     * Returns a map of the permissions declared by the module.
     * @param module the module for which to return the permissions.
     * @return a map containing the permissions declared by the module.
     */
    private Map<String, IPermission> getPermissions(IModule module) {
        // Keyed on name; if a module declares the same permission name twice, the later one wins.
        Map<String, IPermission> permissionMap = new HashMap<String, IPermission>();
        for (IPermission permission : module.getPermissions()) {
            permissionMap.put(permission.getName(), permission);
        }
        return permissionMap;
    }

    /**
     * Returns a map of the persisted permissions belonging to the module.
     * @param module the module for which to return the permissions.
     * @return a map containing the permissions belonging to the module.
     */
    private Map<String, Permission> getPermissions(Module module) {
        // Keyed on name; the persisted side is matched against the application side by name only.
        Map<String, Permission> permissionMap = new HashMap<String, Permission>();
        for (Permission permission : module.getPermissions()) {
            permissionMap.put(permission.getName(), permission);
        }
        return permissionMap;
    }

    /**
     * Persists the specified module permission into the persisted module.
     * @param parent the parent module to which to add the permission.
     * @param modulePermission the module permission declared by the application.
     * @param persistedPermission the existing permission, if exists.
     * @pre parent != null && modulePermission != null
     */
    private void persistPermission(Module parent, IPermission modulePermission, Permission persistedPermission) {
        // create new permissions using the new permission definitions on the module
        // update modified permissions
        if (persistedPermission == null) {
            // This new entity is never passed to entityManager.persist here; it joins the module
            // only through addPermission.
            persistedPermission = new Permission();
        }
        persistedPermission.setName(modulePermission.getName());
        persistedPermission.setDisplayName(modulePermission.getDisplayName());
        // add the permission to the module
        parent.addPermission(persistedPermission);
    }

    /**
     * Removes the specified persisted permission and all roles containing the permission.
     *
     * @param permission the persistent permission to remove.
     */
    private void deletePermission(Permission permission) {
        // delete all role entries containing the permission
        Query query = entityManager.createNamedQuery("Role.FindByPermissionId");
        // The lookup is by identity, so the permission must already be a persisted entity.
        query.setParameter("permissionId", permission.getId());
        @SuppressWarnings("rawtypes")
        List roles = query.getResultList();
        // Removing the permission from each role's collection unlinks it from that role.
        for (Object o : roles) {
            ((Role) o).getPermissions().remove(permission);
        }
        // delete the permission
        permission.getModule().removePermission(permission);
    }

    /**
     * Returns a map containing the persisted modules keyed on the module name.
     * @return a map containing the persisted modules keyed on the module name.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Module> getPersistedModules() {
        // Keyed on name; if two persisted modules share a name, the later one in the result list
        // wins.
        Map<String, Module> moduleMap = new HashMap<String, Module>();
        Query query = entityManager.createNamedQuery("Module.FindAll");
        List<Module> modules = (List<Module>) query.getResultList();
        // Guards against a null result list; an empty store yields an empty map.
        if (modules != null) {
            for (Module module : modules) {
                moduleMap.put(module.getName(), module);
            }
        }
        return moduleMap;
    }

    /**
     * Returns a map containing the component modules, keyed on the
     * module name, to be deployed into the persistence store. The
     * modules that have validation errors are excluded from the map.
     *
     * @return a map containing the component modules, keyed on the
     * module name, to be deployed into the persistence store.
     */
    private Map<String, IModule> getComponentModules() {
        // A name may map to several entries here, one per provider that declared it.
        Map<String, List<ComponentModule>> moduleMap = buildComponentModuleMap();
        // discard the modules with validation errors
        discardInvalidModules(moduleMap);
        Map<String, IModule> validModuleMap = new HashMap<String, IModule>();
        // After discardInvalidModules every remaining list holds exactly one entry, so index 0 is
        // the only declaration.
        for (String moduleName : moduleMap.keySet()) {
            List<ComponentModule> componentModules = moduleMap.get(moduleName);
            // add the first module from the map (see discardInvalidModules)
            validModuleMap.put(moduleName, componentModules.get(0).moduleValue);
        }
        return validModuleMap;
    }

    /**
     * Returns a map constructed from all "live"(detected in the assembly) modules,
     * keyed on the module name. It is possible that several module providers declared
     * modules with same names creating a duplicate module set.
     *
     * @return a map constructed from all "live"(detected in the assembly) modules,
     * keyed on the module name.
     */
    private Map<String, List<ComponentModule>> buildComponentModuleMap() {
        Map<String, List<ComponentModule>> moduleMap = new HashMap<String, List<ComponentModule>>();
        // Providers are discovered through the standard service-provider mechanism using the
        // thread context class loader.
        ServiceLoader<IModuleProvider> providerLoader = ServiceLoader.load(IModuleProvider.class);
        for (IModuleProvider moduleProvider : providerLoader) {
            Collection<IModule> providedModules = moduleProvider.getModules();
            // A provider returning null contributes nothing, the same as an empty collection.
            if (providedModules == null) {
                continue;
            }
            for (IModule module : providedModules) {
                // A null name is grouped under the null key and later rejected by the name check.
                String moduleName = module.getName();
                ComponentModule componentModule = new ComponentModule(moduleProvider, module);
                List<ComponentModule> componentModules = moduleMap.get(moduleName);
                if (componentModules == null) {
                    // detected the first module with such name
                    componentModules = new ArrayList<ComponentModule>();
                    moduleMap.put(moduleName, componentModules);
                }
                // add the module to the list
                componentModules.add(componentModule);
            }
        }
        return moduleMap;
    }

    /**
     * Examines the specified modules and removes the invalid modules
     * (duplicate names, invalid names, no permissions or invalid permission
     * names) from the map.
     *
     * @param moduleMap the component modules keyed on the module name.
     *
     * @pre moduleMap != null
     */
    private void discardInvalidModules(Map<String, List<ComponentModule>> moduleMap) {
        // build the set of invalid modules, this will simplify
        // the maps processing
        StringBuilder errorReport = null;
        Set<String> invalidModuleNames = new HashSet<String>();
        errorReport = new StringBuilder();
        errorReport.append("Module synchronization error report: ");
        errorReport.append(NEW_LINE);

        for (String moduleName : moduleMap.keySet()) {
            List<ComponentModule> componentModules = moduleMap.get(moduleName);
            // Every declaration of a duplicated name is rejected, not just the extras: two
            // providers both declaring "Content" drop "Content" entirely, and an existing
            // persisted "Content" is then deleted.
            if (componentModules.size() > 1) {
                invalidModuleNames.add(moduleName);
                // report duplicate module names
                errorReport.append("\tModule[name='").append(moduleName);
                errorReport.append("', providerImpl={");
                boolean first = true;
                for (ComponentModule componentModule : componentModules) {
                    if (first) {
                        first = false;
                    } else {
                        errorReport.append(", ");
                    }
                    errorReport.append(componentModule.moduleProvider.getClass().getName());
                }
                errorReport.append("}] does not have a unique name(");
                errorReport.append(componentModules.size());
                errorReport.append(" duplicates).");
                errorReport.append(NEW_LINE);
            } else {
                // examine validity of the module
                if ((moduleName == null) || !NAME_PATTERN.matcher(moduleName).matches()) {
                    invalidModuleNames.add(moduleName);
                    // report invalid module name
                    errorReport.append("\t").append(componentModules.get(0));
                    errorReport.append(" does not have a valid name, ");
                    errorReport.append("the name must consist of 1 or more alphanumeric characters.");
                    errorReport.append(NEW_LINE);
                } else {
                    ComponentModule componentModule = componentModules.get(0);
                    List<IPermission> permissions = componentModule.moduleValue.getPermissions();
                    // A null permission list counts as zero permissions.
                    int permissionCount = (permissions == null)? 0 : permissions.size();
                    if (permissionCount == 0) {
                        invalidModuleNames.add(moduleName);
                        // report module without permissions
                        errorReport.append("\t").append(componentModule);
                        errorReport.append(" does not have any permissions.");
                        errorReport.append(NEW_LINE);

                    } else {
                        // examine the permissions
                        for (IPermission permission : permissions) {
                            String permissionName = permission.getName();
                            // One bad permission name invalidates the whole module; each bad name
                            // adds its own report line, but the set records the module once.
                            if ((permissionName == null) || !NAME_PATTERN.matcher(permissionName).matches()) {
                                invalidModuleNames.add(moduleName);
                                // report invalid permission name
                                errorReport.append("\t").append(componentModule);
                                errorReport.append(" contains a permission with invalid name: '");
                                errorReport.append(permissionName).append("', ");
                                errorReport.append("the name must consist of 1 or more ");
                                errorReport.append("alphanumeric characters.");
                                errorReport.append(NEW_LINE);
                            }
                        }
                    }
                }
            }
        }

        // report the errors
        if (invalidModuleNames.size() > 0) {
            // report the errors, configuration is invalid
            logger.error(errorReport.toString());
            // Removal happens after the scan because removing from the map while iterating its key
            // set would throw ConcurrentModificationException.
            for (String moduleName : invalidModuleNames) {
                // remove the modules/permissions to discard the modules
                // with invalid configuration
                moduleMap.remove(moduleName);
            }
        }
    }

    /**
     * Pairs a declared module with its provider so the error report can name the provider class.
     */
    private class ComponentModule {
        private IModuleProvider moduleProvider;
        private IModule moduleValue;

        ComponentModule(IModuleProvider moduleProvider, IModule moduleValue) {
            this.moduleProvider = moduleProvider;
            this.moduleValue = moduleValue;
        }

        /**
         * Used by the error report lines.
         */
        public String toString() {
            String desc = "Module[name='" + moduleValue.getName() + "', providerImpl="
                + moduleProvider.getClass().getName() + "]";
            return desc;
        }
    }

}
