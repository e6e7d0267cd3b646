/*
 * Builds a principal's permitted actions, sections and menus. It combines module definitions read
 * from authorization files with role sets fetched from a user service. start must run before
 * getCredentials, because the modules map is filled only there. getCredentials calls the
 * provider's users/self endpoint, splits each role set of the first returned user into module and
 * permission, and unions the actions, sections and menus of every matching permission. The three
 * sets are instance state reused on every call, which is why getCredentials clears them under the
 * object's lock and returns copies.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.auth.AuthorizationConfReader;
import com.sysavio.workflow.auth.CredentialException;
import com.sysavio.workflow.auth.Credentials;
import com.sysavio.workflow.auth.ICredentialsManager;
import com.sysavio.workflow.auth.Module;
import com.sysavio.workflow.auth.Permission;
import com.sysavio.workflow.web.security.SSOPrincipal;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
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
import org.codehaus.jackson.map.ObjectMapper;

import java.util.Base64;

public class CredentialsManager implements ICredentialsManager {
    private static final Logger logger = Logger.getLogger(WFSRequestProcessor.class);

    
    private List<File> authFiles;
    private String name;
    private String providerHost;
    /**
     * Keyed by module name; files are read in list order, so a module defined in a later file
     * replaces one of the same name from an earlier file.
     */
    private Map<String, Module> modules = new HashMap<String, Module>();
    /**
     * Per-call accumulators for getCredentials, cleared at the start of each call.
     */
    private Set<String> actions = new HashSet<String>();
    private Set<String> sections = new HashSet<String>();
    private Set<String> menus = new HashSet<String>();

    public CredentialsManager(List<File> files, String name, String providerHost) {
        this.authFiles = files;
        this.name = name;
        this.providerHost = providerHost;
        
    }


    @Override
    public String getServiceName() {
        return name;
    }

    @Override
    public void start() {
        
        for(File file : authFiles) {
            for (Module module : AuthorizationConfReader.getInstance().read(file)) {
                modules.put(module.getName(), module);
            }
            logger.info("Credentials manager initialized, cached "+modules.size()+" modules");
        }
    }
    
    private void cacheAllActionsSectionsAndMenus() {
        Set<Module> modules = getModulesFromAllFiles();
        for(Module module : modules) {
            if(module != null) {
                for(Permission permission: module.getPermissions()) {
                    if(permission != null) {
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
        for(File file : authFiles) {
            modules.addAll(AuthorizationConfReader.getInstance().read(file));
        }
        return modules;
    }


    @Override
    public void stop() {
        logger.debug("Credentials manager destroyed");
    }

    /**
     * Splits the user's role sets of the form module_permission into a map of module name to permissions
     */
    private Map<String, List<String>> getModulesAndPermissions(User user) {
        // StringTokenizer treats runs of "_" as one separator, and only the first two tokens are
        // used. "orders_edit_extra" gives orders/edit, "orders__view" gives orders/view, and a
        // single-token entry such as "admin" is skipped.
        Set<String> modulePermissions = user.getRoleSets();
        Map<String, List<String>> userModules = new HashMap<String, List<String>>();
        Iterator<String> iter = modulePermissions.iterator();
        String moduleName = "";
        String permission = "";
        while(iter.hasNext()) {
            String val = iter.next();
            StringTokenizer st = new StringTokenizer(val,"_");
            if(st.countTokens() >= 2) {
                moduleName = st.nextToken();
                permission = st.nextToken();
                List<String> permissionList = userModules.get(moduleName);
                if(permissionList == null) {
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
    
    /**
     * Role sets naming a module absent from the files, or a permission the module does not define,
     * are skipped without error; matching ones add to the shared sets by union.
     */
    private void setAuthPermissions(Map<String, List<String>> userModules) {
        for(Map.Entry<String,List<String>> userModule : userModules.entrySet()) {
            logger.debug("userModule = " + userModule.getKey());
            Module module = modules.get(userModule.getKey());
            if(module != null) {
                for(String userPermission : userModule.getValue()) {
                    logger.debug("userPermission = " + userPermission);
                    Permission authPermission = module.getPermission(userPermission); 
                    if(authPermission != null) {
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
    }
    
    @Override
    public Credentials getCredentials(Principal principal) throws CredentialException {
        // The whole method holds the lock because the three sets are shared fields; without it,
        // concurrent calls would clear and fill each other's results.
        synchronized (this) {
        actions.clear();
        sections.clear();
        menus.clear();
        URL reqUrl;
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            // The path is appended directly to providerHost, which is expected to be a
            // scheme-and-host prefix.
            reqUrl = new URL(providerHost+"/cms/services/users/self");
            conn = (HttpURLConnection) reqUrl.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/json" );
            final String userpass = "USERNAME:PASSWORD";
            final String basicAuth = "Basic " + Base64.getEncoder().encodeToString(userpass.getBytes());
            // The signed-in user's own token reads its role sets; the fixed account is used only
            // for a principal without one.
            final String token = principal instanceof SSOPrincipal ? ((SSOPrincipal) principal).getOAuthToken() : null;
            conn.setRequestProperty ("Authorization", token != null ? "Bearer " + token : basicAuth);
            conn.connect();
            // Any status other than 200 returns credentials with empty sets rather than throwing.
            if(conn.getResponseCode() == 200) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // Only the first line of the body is parsed, so the JSON must arrive on one line.
                // An empty body gives a null line, which throws here and surfaces as a
                // CredentialException.
                String line = reader.readLine();
                byte[] jsonData = line.getBytes();
                ObjectMapper objectMapper = new ObjectMapper();
                UserRoleSets jsonUsersNRoles = objectMapper.readValue(jsonData, UserRoleSets.class);
                // Only the first user in the response is used; an empty list throws and is wrapped
                // below.
                User user = jsonUsersNRoles.getUsersAndRoles().get(0);
                setAuthPermissions(getModulesAndPermissions(user));
            }
        } catch(Exception e) {
            // Connection, parsing and lookup failures all surface as one CredentialException
            // carrying the cause.
            throw new CredentialException("Failed to get credentials", e);
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch(Exception e) {
                    logger.debug("Failed to close response reader", e);
                }
            }
            if(conn != null) {
                conn.disconnect();
            }
        }
        // Copies are returned so the next call's clear() does not empty credentials already handed
        // out.
        return new Credentials(principal, new HashSet<String>(actions), new HashSet<String>(sections), new HashSet<String>(menus));
        }
	}

}
