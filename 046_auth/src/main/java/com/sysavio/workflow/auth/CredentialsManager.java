/*
 * Builds a user's credentials from two sources: authorization modules read from configuration
 * files when the service starts, and the user's module permission strings from the user manager.
 * start must run before getCredentials, because getCredentials looks permissions up in the module
 * map that start fills; stop only logs. Each permission string is split on underscores into a
 * module name and a permission name. A known module's matching permission contributes its actions,
 * sections and menus, while permissions of modules that are not cached become plain section names.
 */
package com.sysavio.workflow.auth;

import com.sysavio.neptune.usermgmt.service.IUserManager;
import com.sysavio.neptune.util.InjectionUtil;
import com.sysavio.workflow.core.service.Service;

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

public class CredentialsManager implements ICredentialsManager, Service {

    private static final Logger logger = Logger.getLogger(CredentialsManager.class);
    /**
     * Keyed by module name, so a module read later with the same name replaces an earlier one, and
     * file order decides which one wins.
     */
    private Map<String, Module> modules = new HashMap<String, Module>();
    private List<File> authFiles;
    private String name;
    
    public CredentialsManager(List<File> authFiles, String name){
    	this.authFiles = authFiles;
    	this.name = name;
    }

    public void start() {
        AuthorizationConfReader reader = AuthorizationConfReader.getInstance();
        for (File authFile : authFiles){
        	for (Module module : reader.read(authFile)) {
        		modules.put(module.getName(), module);
        	}
        	// Logged once per file, with the running count of distinct module names cached so far.
        	logger.info("Credentials manager initialized, cached " + modules.size() + " modules");
        }
    }

    public void stop() {
        logger.debug("Credentials manager destroyed");
    }

    public String getServiceName() {
        return name;
    }

    /**
     * Gets actions and menus from the cached authorization modules,
     * and the user's module permissions from the user manager.
     *
     * @param principal the user to get credentials for
     * @return the user's credentials
     * @throws com.sysavio.workflow.auth.CredentialException
     */
    @Override
    public Credentials getCredentials(Principal principal) throws CredentialException {
        // Looked up again on each call rather than kept in a field.
        IUserManager userManager = InjectionUtil.injectInstance("cms/UserManager/local", IUserManager.class);

        Set<String> actions = new HashSet<String>();
        Set<String> sections = new HashSet<String>();
        Set<String> menus = new HashSet<String>();

        String username = principal.getName();
        try {
        	Map<com.sysavio.neptune.realm.persist.User, Set<String>> usersNRolesMap = userManager.getUsersAndRoleSets(username);
        	com.sysavio.neptune.realm.persist.User user = userManager.getUser(username);
            // The map is keyed by User objects, so this lookup finds the permission set only if
            // the User from getUser equals one of the keys. If it finds nothing, the iteration
            // below throws, and the catch turns that into a CredentialException.
            Set<String> modulePermissions = usersNRolesMap.get(user);//modules_permissions
            
            Map<String, List<String>> userModules = new HashMap<String, List<String>>(); 
            Iterator i = modulePermissions.iterator();
            String moduleName = "";
        	String permission = "";
            
	        while (i.hasNext())
	        {
	        	String val = (String) i.next();
	        	logger.debug("Modules_permission = " + val);
	        	// Only the first two tokens are used: "a_b_c" gives module "a" and permission "b".
	        	// Values with fewer than two tokens, empty strings included, are skipped.
	        	StringTokenizer st = new StringTokenizer(val,"_");
	        	if (st.countTokens() >= 2) {
	        		moduleName = st.nextToken();
	        		permission = st.nextToken();
	        		// Groups permissions by module, e.g. "hr_read" and "hr_write" give {"hr":
	        		// ["read", "write"]}.
	        		List<String> permissionList = userModules.get(moduleName);
	        		if (null == permissionList) {
	        			permissionList = new ArrayList<String>();
	        			permissionList.add(permission);
	        		} else { 
	        			permissionList.add(permission);
	        		}
	        		userModules.put(moduleName, permissionList);
	        	}
	        }
	        logger.debug("userModules.size()="+userModules.size());
	        for (Map.Entry<String, List<String>> userModule : userModules.entrySet()) {
	        	logger.debug("userModule = " + userModule.getKey());
	        	Module module = modules.get(userModule.getKey());
	        	if (module != null) {
		        	for(String userPermission : userModule.getValue()) {
		        		logger.debug("userPermission = " + userPermission);
			        	Permission authPermission = module.getPermission(userPermission);
			        	// A permission name that the cached module does not define adds nothing.
			        	if (authPermission != null) {
				        	actions.addAll(authPermission.getActions());
				        	sections.addAll(authPermission.getSections());
				        	menus.addAll(authPermission.getMenus());
			        	}
		        	}
	        	} else {// Unknown module: add each of its permissions as a section
	        		for(String userPermission : userModule.getValue()) {
	        			// For example, an uncached module "rep" with permission "view" adds the
	        			// section "rep view".
	        			sections.add(userModule.getKey() + " " + userPermission);
	        		}
	        	}
	        } 
        	logger.debug("actions = " + actions);
            logger.debug("sections = " + sections);
            logger.debug("menus = " + menus);
        } catch (Exception e) {
            // Any failure while reading or mapping permissions is wrapped, so callers see only
            // CredentialException and no partial credentials are returned.
            throw new CredentialException("Failed to get credentials", e);
        }
        // The sets remove duplicates when several permissions grant the same action, section or
        // menu.
        return new Credentials(principal, actions, sections, menus);
    }
}
