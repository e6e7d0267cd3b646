package com.sysavio.neptune.realm.ldap.service;

import java.util.Map;

import javax.ejb.Local;
import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import org.jboss.ejb3.annotation.Management;

/**
 * Every context handed out by openContext must be closed by its caller. LDAPRoleManager closes the
 * ones it opens in a finally block, and leaves alone any context a caller passes in.
 */
@Local
@Management
public interface IUserLdapContext
{

	/**
	 * Creates the LDAP context service.
	 * @throws Exception if the creation fails.
	 */
	public void create() throws Exception;

    /**
     * Opens an LDAP connection using the default environment.
     * @return - the LDAP context
     */
    public LdapContext openContext() throws NamingException;
    
    /**
     * Opens an LDAP connection using additional context properties in combination with the default
     * environment.
     * @param contextProperties - user specified context properties
     * @return - the LDAP context
     */
    public LdapContext openContext(Map<String, String> contextProperties) throws NamingException;
    
    /**
     * Gets a reference to the entity configuration service.
     * @return - the entity service.
     */
    public IEntityService getEntityService();
    
    /**
     * Returns whether or not the external user model is enabled.
     * @return - whether or not the external user model is enabled.
     */
    public boolean isExternalUserModelEnabled();
}
