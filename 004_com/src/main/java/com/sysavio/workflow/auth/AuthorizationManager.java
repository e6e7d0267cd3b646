/*
 * Serves modules, permissions, roles, credentials and protection keys from a Hibernate store
 * through a single shared instance. init reads every module once into an in-memory ehcache
 * registered with the global CacheManager, and getModules and getPermission read only that cache.
 * Roles and protection keys are read from the database on each call. Each database access opens
 * its own session and closes it in a finally block, and each write runs in its own transaction.
 * getCredentials ties these together: the principal's role names become Role lookups, and their
 * ACL entries are merged into sets of actions, sections and menus.
 */
package com.sysavio.workflow.auth;

import com.evtario.security.SecurityManager;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;

import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.catalina.realm.GenericPrincipal;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Order;

/**
 * Provides authorization related services.
 *
 *
 * 
 */
public final class AuthorizationManager
implements IAuthorizationManager
{


	/**
	 * Created lazily by getInstance while holding the static lock.
	 */
	private static IAuthorizationManager instance;

	private final static Logger logger = Logger
			.getLogger(AuthorizationManager.class);

	/**
	 * Holds at most 64 elements in memory, with no disk overflow, and is eternal, so entries never
	 * expire; with more than 64 modules some would be evicted.
	 */
	private Cache cache = new Cache("module-cache", 64, false, true, 0, 0, 
			false, 0);
	
	private final static String CACHE_NAME = "module-cache";
	
	private final static int MAX_CACHE_SIZE = 64;
	private final static Lock lock = new ReentrantLock();
	
	/**
	 * Private, so it runs only through getInstance, which registers the module-cache name with the
	 * shared CacheManager once.
	 */
	private AuthorizationManager() {
		CacheManager.getInstance().addCache(cache);
	}

	/**
	 * The whole check-and-create runs under the lock, so concurrent first calls build only one
	 * instance; every later call still takes the lock.
	 */
	public static IAuthorizationManager getInstance() {
		lock.lock();
		try {
			if (instance == null)
				instance = new AuthorizationManager();
		} finally {
			lock.unlock();
		}
		
		return instance;
	}

	/**
	 * Initialize this {@link IAuthorizationManager} 
	 */
	public void init() {
		// initialize the cache
		List<Module> modules = getModulesImpl();

		
        // Modules are keyed by name. Until init runs, getModules returns an empty list and
        // getPermission returns null.
        for (Module mod : modules) {
        	cache.put(new Element(mod.getName(), mod));
        }

        // When two modules share a name, the later put replaces the earlier one, so this count can
        // be below the number of rows read.
        logger.info("Authorization manager initialized, cached " + cache.getSize() + " elements");
	}
    
    public void destroy() {
    	// nothing here right now
    	logger.debug("Authorization manager destroyed");
    }
    
	/**
	 * Modules come back in the order the cache returns its keys, not in the id order they were
	 * loaded in.
	 */
	public List<Module> getModules() {
		List<Module> modules = new ArrayList<Module>();
		List list = cache.getKeys();
		for (Object key : list) {
			modules.add((Module) cache.get(key).getValue());
		}
		return modules;
	}
	
	private List<Module> getModulesImpl() {
		List<Module> modules = new ArrayList<Module>();
		Session session = getSession();
		try {
			// Sorted ascending by id, so when names repeat, init keeps the module with the larger
			// id.
			List list = session.createCriteria(Module.class)
				.addOrder(Order.asc("id"))
				.list();

			for (Object o : list)
				modules.add((Module) o);

		} finally {
			closeSession(session);
		}

		return modules;
	}

	/**
	 * Scans the permissions of every cached module and returns the first match, or null when
	 * nothing matches or init has not run; a key that is not a Long makes the cast throw
	 * ClassCastException.
	 */
	public Permission getPermission(Serializable key) {
		List list = cache.getKeys();
		for (Object i : list) {
			Module module = (Module) cache.get(i).getValue();
			for (Permission perm : module.getPermissions())
				if (perm.getId() == (Long)key)
					return perm;
		}
		return null;
	}

	/**
	 * Sets drop duplicates: two roles that both grant section "x" give sections = {"x"}. Any
	 * failure, including a failed role lookup, is wrapped in AuthorizationException.
	 */
	public Credentials getCredentials(Principal principal)
			throws AuthorizationException {
		Credentials credentials = null;
		try {
			List<Role> roles = getRoles(principal);
			Set<String> actions = new HashSet<String>();
			Set<String> sections = new HashSet<String>();
			Set<String> menus = new HashSet<String>();
			for (Role role : roles)
				for (ACLEntry entry : role.getACL()) {
					actions.addAll(entry.getPermission().getActions());
					sections.addAll(entry.getPermission().getSections());
					menus.addAll(entry.getPermission().getMenus());
				}
			credentials = new Credentials(principal, actions, sections, menus);
		} catch (Exception e) {
			throw new AuthorizationException("Failed to get credentials", e);
		}

		return credentials;
	}

	public List<Role> getRoles() throws AuthorizationException {
		Session session = getSession();
		List<Role> roles = new ArrayList<Role>();
		try {
			// No ordering is applied here, unlike for modules and protection keys.
			List list = session.createCriteria(Role.class).list();
			for (Object o : list)
				roles.add((Role) o);
		} catch (Exception e) {
			throw new AuthorizationException("Failed to get list of roles", e);
		} finally {
			closeSession(session);
		}
		return roles;
	}

	public Role createRole(Role role) throws AuthorizationException {
		try {
			save(role);
		} catch (Exception e) {
			throw new AuthorizationException("Failed to save role: " + role, e);
		}
		return role;
	}

	public Role getRole(Serializable key) throws AuthorizationException {
		Session session = getSession();
		Role role = null;
		try {
			// Hibernate's load may return a proxy without reading the row, so a key with no row
			// does not necessarily fail at this point.
			role = (Role) session.load(Role.class, key);
		} catch (Exception e) {
			throw new AuthorizationException("Failed to get role: " + key, e);
		} finally {
			closeSession(session);
		}
		return role;
	}

	public Role updateRole(Role role) throws AuthorizationException {
		try {
			update(role);
		} catch (Exception e) {
			throw new AuthorizationException("Failed to update role: " + role,
					e);
		}
		return role;
	}

	public void deleteRole(Role role) throws AuthorizationException {
		Session session = getSession();
		Transaction t = null;

		try {
			// On failure, the transaction is rolled back only if it had begun, and the cause is
			// wrapped.
			t = session.beginTransaction();
			session.delete(role);
			t.commit();
		} catch (Exception e) {
			if (t != null)
				t.rollback();

			throw new AuthorizationException("Failed to delete role: " + role, e);
		} finally {
			closeSession(session);
		}
	}

	private List<Role> getRoles(Principal principal) throws Exception {

		// A realm's GenericPrincipal names its roles; the user whom the SSO filter signed in has the
		// role, if any, that the admin UI's user table gives the user. Each role name is used as the
		// Role key, and each lookup opens its own session.
		String[] names;
		if (principal instanceof GenericPrincipal) {
			names = ((GenericPrincipal) principal).getRoles();
		} else {
			String role = SecurityManager.getInstance().getUserSecurityData(principal.getName()).getRole();
			// Only a role that SecurityManager lists among its role names is kept; any other role
			// gives an empty array, so the user gets no Role and no grants.
			names = SecurityManager.getInstance().getRoleNames().contains(role) ? new String[] { role } : new String[0];
		}

		List<Role> roles = new ArrayList<Role>();

		for (String roleName : names)
			roles.add(getRole(roleName));

		return roles;
	}
    
	/**
	 * Each call reads every key from the database, sorted by name; the lookups below each do this
	 * full read and then filter in memory.
	 */
	@SuppressWarnings("unchecked")
	public List<ProtectionKey> getAllProtectionKeys()
	{
		Session session = getSession();
		List<ProtectionKey> protectionKeys = new ArrayList<ProtectionKey>();

		try
		{
			List list = session.createCriteria(ProtectionKey.class).addOrder(
					Order.asc("name"))
					.list();
			for (Object o : list) {
				protectionKeys.add((ProtectionKey) o);
			}

		} finally {
			closeSession(session);
		}
		return protectionKeys;
	}
	
	public ProtectionKey getProtectionKey( int protKeyID ) 
	{
		List<ProtectionKey> protKeys = getAllProtectionKeys();
		
		for( ProtectionKey protKey : protKeys )
		{
			if( protKeyID == protKey.getId() )
				return protKey;
		}
		
		return null;
	}
    
	public ProtectionKey getProtectionKey( String name ) 
	{
		List<ProtectionKey> protKeys = getAllProtectionKeys();
		
		for (ProtectionKey key : protKeys)
		{
			// A null name makes this throw NullPointerException; when no key matches, the method
			// returns null.
			if( name.equals( key.getName() ))
				return key;
		}
		
		return null;
	}
    
	public void addProtectionKey( ProtectionKey key ) 
	{
		save( key );
    }
	
	/**
	 * For example, with "audit" absent and createIfNotExists true, the key is saved and the
	 * recursive call with false rereads the table and returns the new id. If the key is still not
	 * found, it returns PROTECTION_KEY_NOT_FOUND rather than recursing again.
	 */
	public int getProtectionKeyIDForName( String protKeyName, boolean createIfNotExists )
	{		
		List<ProtectionKey> protKeys = getAllProtectionKeys();
			
		for( ProtectionKey protectionKey : protKeys )
		{
			// Skips null entries and unnamed keys so that the equals call below cannot throw.
			if (protectionKey == null || protectionKey.getName() == null)
				continue;
			
			if (protectionKey.getName().equals(protKeyName))
				return protectionKey.getId();
		}

		if( createIfNotExists )
		{
			// if we didn't find the key, create one in the DB
			logger.info("Creating a new protection key in database " + 
					"| Protection Key Name: " + protKeyName );
			
        	ProtectionKey protectionKey = new ProtectionKey();           
        	protectionKey.setName( protKeyName );
        	save( protectionKey );
        	
        	// we just added protKeyName to the DB so lets call this method again 
        	// to get the good id for it
        	return getProtectionKeyIDForName( protKeyName, false );
		}
		
		// we could not find any key matching the protectionKeyName given and 
		// createIfNotExists was false so -1
		return PROTECTION_KEY_NOT_FOUND;
	}
	
	/**
	 * A RuntimeException rolls back the transaction if one began and is then rethrown unchanged;
	 * the session is closed either way.
	 */
	private Object save(Object entity) {
		Session session = getSession();
		Transaction t = null;

		try {
			t = session.beginTransaction();
			session.save(entity);
			t.commit();
		} catch (RuntimeException e) {
			if (t != null)
				t.rollback();

			throw e;
		} finally {
			closeSession(session);
		}

		return entity;
	}

	/**
	 * Same transaction pattern as save, but calls session.update on the entity.
	 */
	private Object update(Object entity) {
		Session session = getSession();
		Transaction t = null;

		try {
			t = session.beginTransaction();
			session.update(entity);
			t.commit();
		} catch (RuntimeException e) {
			if (t != null)
				t.rollback();

			throw e;
		} finally {
			closeSession(session);
		}

		return entity;
	}

	/**
	 * Opens a new session on every call, not one bound to the thread, so each caller must pass it
	 * to closeSession.
	 */
	private Session getSession() {
		return HibernateUtil.getSessionFactory().openSession();
	}

	private void closeSession(Session session) {
		session.close();
	}

}
