package com.sysavio.workflow.auth;

import com.sysavio.neptune.authorization.entity.IModule;
import com.sysavio.neptune.authorization.entity.IPermission;
import com.sysavio.neptune.authorization.service.IAuthorizationService;
import com.sysavio.workflow.auth.domain.ProtectionKey;
import com.sysavio.workflow.util.ApplicationProperties;

import java.io.File;
import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.Order;

/**
 * The AuthorizationMgr provides the capabilities to authorize use or deny
 * access to the use of the workflow features.
 * 
 * 
 */
public final class AuthorizationManager implements IAuthorizationManager {

	private static final Logger logger = Logger
			.getLogger(AuthorizationManager.class);

	private static final String AUTH_FILE_NAME = "auth.xml";
	
	private SessionFactory factory;
	/**
	 * Keyed by module name. This map is only filled by start(), so getCredentials finds no modules
	 * before start has run.
	 */
	private Map<String, Module> modules = new HashMap<String, Module>();
	
	public AuthorizationManager(SessionFactory factory) {
		this.factory = factory;
	}

	/**
	 * Loads auth.xml from the configured directory. A failure to read the application properties
	 * aborts startup.
	 */
	public void start() {
		String confDir;
		try {
			confDir = ApplicationProperties.getInstance().getProperty("WorkflowApp.ConfigPath");
		} catch (InvalidPropertiesFormatException e) {
			throw new RuntimeException("Unable to get configuration directory.", e);
		} catch (IOException e) {
			throw new RuntimeException("Unable to get configuration directory.", e);
		}
		
		File authFile = new File(confDir, AUTH_FILE_NAME);
		for (Module module : AuthorizationConfReader.getInstance().read(authFile)) {
			// A later module with the same name replaces the earlier one.
			modules.put(module.getName(), module);
		}
		
		logger.info("Authorization manager initialized, cached " + modules.size() + " modules");
	}

	public void stop() {
		logger.debug("Authorization manager destroyed");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sysavio.workflow.core.service.Service#getServiceName()
	 */
	public String getServiceName() {
		return "Authorization Manager";
	}

	/**
	 * Retrieves the privileges that a specific user has in the system Which
	 * features does the user have the permissions to use
	 * 
	 * @param principal
	 *            the security principal that retrieved from the asset's store
	 *            to get the credentials.
	 * @return the credential that identifies which features and data the user
	 *         can take.
	 * @throws AuthorizationException
	 *             If Authorization service encountered an error that it was
	 *             unable to recover.
	 */
	public Credentials getCredentials(Principal principal)
			throws AuthorizationException {

		// Credentials are the union over every permission the user holds that auth.xml also
		// defines. For example, permissions granting actions {x, y} and {y, z} yield {x, y, z}.
		// Modules and permissions unknown to auth.xml add nothing.
		Set<String> actions = new HashSet<String>();
		Set<String> sections = new HashSet<String>();
		Set<String> menus = new HashSet<String>();
		InitialContext context = null;
		
		try {
			// The authorization service is looked up through JNDI again on every call.
			context = new InitialContext();
			IAuthorizationService neptuneAuthService = (IAuthorizationService) context.lookup(
					"/cms/AuthorizationService/local");

			Set<IModule> userModules = neptuneAuthService.getAuthorizedPermissionsByModule();
			logger.debug("userModules.size()=" + userModules.size());
			
			for (IModule userModule : userModules) {
				logger.debug("userModule = "+userModule.getName());
				Module module = modules.get(userModule.getName());
				// ignoring any modules that we don't care about
				if (module == null) {
					continue;
				}
				
				for (IPermission userPermission : userModule.getPermissions()) {
					logger.debug("userPermission = "+userPermission.getName());
					Permission permission = module.getPermission(userPermission.getName());
					// just ignoring any permissions that we don't care about
					if (permission == null) {
						continue;
					}
					
					actions.addAll(permission.getActions());
					sections.addAll(permission.getSections());
					menus.addAll(permission.getMenus());
				}
			}
			logger.debug("actions = " + actions);
			logger.debug("sections = " + sections);
			logger.debug("menus = " + menus);
			

		} catch (Exception e) {
			// Any failure, including the lookup, is wrapped; partial credentials are never
			// returned.
			throw new AuthorizationException("Failed to get credentials", e);
		} finally {
			if (context != null) {
				try {
					context.close();
				} catch (NamingException e) {
					logger.warn("Failed to close naming context", e);
				}
			}
		}

		return new Credentials(principal, actions, sections, menus);
		
	}

	/**
	 * Get all protection keys
	 * 
	 * @return the protection keys ordered by name
	 */
	public List<ProtectionKey> getAllProtectionKeys() {
		// Each call opens its own session and closes it in finally, even when the query throws.
		Session session = getSession();
		List<ProtectionKey> protectionKeys = new ArrayList<ProtectionKey>();

		try {
			List list = session.createCriteria(ProtectionKey.class).addOrder(
					Order.asc("name")).list();

			for (Object obj : list) {
				protectionKeys.add((ProtectionKey) obj);
			}
		} finally {
			closeSession(session);
		}

		return protectionKeys;
	}

	/**
	 * Get a protection key by ID
	 * 
	 * @param protKeyID
	 *            the ID to retrieve
	 * @return the retrieved protectionKey object
	 */
	public ProtectionKey getProtectionKey(int protKeyID) {
		// Loads every key and scans them linearly. Returns null when no ID matches.
		List<ProtectionKey> protKeys = getAllProtectionKeys();
		for (ProtectionKey protKey : protKeys) {
			if (protKeyID == protKey.getId()) {
				return protKey;
			}
		}

		return null;
	}

	/**
	 * Get a protection key by name
	 * 
	 * @param name
	 *            the name to retrieve
	 * @return the retrieved protectionKey object
	 */
	public ProtectionKey getProtectionKey(String name) {
		for (ProtectionKey key : getAllProtectionKeys()) {
			// The name must not be null. Keys whose name is null never match.
			if (name.equals(key.getName())) {
				return key;
			}
		}

		return null;
	}

	/**
	 * Add a protection key
	 * 
	 * @param key
	 *            the protection key to add
	 */
	public void addProtectionKey(ProtectionKey key) {
		save(key);
	}

	/**
	 * Get a protection key ID for a given protection key name
	 * 
	 * @param protKeyName
	 * 		  the name of the protection key
	 * @param createIfNotExists
	 * 		  create the protection key if it does not exist
	 * @return the ID of the protection key
	 */
	public int getProtectionKeyIDForName(String protKeyName, boolean createIfNotExists) {		
		List<ProtectionKey> protKeys = getAllProtectionKeys();
		
		for (ProtectionKey protectionKey : protKeys) {
			// Null keys and keys with a null name are skipped.
			if (protectionKey != null && protectionKey.getName() != null) {
				if (protectionKey.getName().equals(protKeyName)) {
					return protectionKey.getId();
				}
			}
		}
		
		if (createIfNotExists == true) { 
			logger.info("Creating a new protection key in database | Protection Key Name: " + protKeyName);
			ProtectionKey newKey = new ProtectionKey();
			newKey.setName(protKeyName);
			save(newKey);			
			// Re-reads the keys to obtain the ID assigned on save. Passing false stops further
			// creation, so PROTECTION_KEY_NOT_FOUND comes back if the saved key is not found.
			return (getProtectionKeyIDForName(protKeyName, false));
		}
		
		
		return PROTECTION_KEY_NOT_FOUND;		
	}
	
	/**
	 * Each save runs in its own session and transaction. On a runtime failure the transaction is
	 * rolled back and the exception rethrown. Returns the same entity it was given.
	 */
	private Object save(Object entity) {
		Session session = getSession();
		Transaction t = null;

		try {
			t = session.beginTransaction();
			session.save(entity);
			t.commit();
		} catch (RuntimeException e) {
			if (t != null) {
				t.rollback();
			}
			throw e;
		} finally {
			closeSession(session);
		}

		return entity;

	}

	private Session getSession() {
		return factory.openSession();
	}

	private void closeSession(Session session) {
		session.close();
	}

}
