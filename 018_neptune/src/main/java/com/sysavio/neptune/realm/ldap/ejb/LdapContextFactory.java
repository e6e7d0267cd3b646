package com.sysavio.neptune.realm.ldap.ejb;

import com.sysavio.neptune.realm.ldap.conf.ConnectionConfiguration;
import com.sysavio.neptune.realm.ldap.conf.Property;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * LDAP context factory implementation. Produces the instances of
 * {@link javax.naming.ldap.LdapContext} to provide access to the
 * directory.
 */
public class LdapContextFactory {

    /** The LDAP connection properties. */
    protected ConnectionConfiguration configuration;

    /**
     * Instances are created through newInstance.
     */
    protected LdapContextFactory(ConnectionConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Returns a new LdapContextFactory object.
     * @param configuration the connection configuration.
     * @return a new LdapContextFactory object.
     */
    public static LdapContextFactory newInstance(ConnectionConfiguration configuration) {
        LdapContextFactory factory = new LdapContextFactory(configuration);
        return factory;
    }

    /**
     * Opens and returns a new connection to the directory using the configured
     * LDAP properties, if exist.
     * @return a connection to the directory.
     * @throws NamingException if a naming error occurs.
     */
    public LdapContext newLdapContext() throws NamingException {
        // Same environment as buildEnvironment(); a repeated property name keeps the last value,
        // and a null name or value makes Hashtable throw NullPointerException.
        List<Property> connectionProperties = configuration.getProperty();
        Hashtable<String, String> environment = new Hashtable<String, String>();
        if (connectionProperties != null) {
            for (Property connectionProperty : connectionProperties) {
                String name = connectionProperty.getName();
                String value = connectionProperty.getValue();
                environment.put(name, value);
            }
        }
        // No request controls are passed; each call opens a new connection, which the caller must
        // close.
        InitialLdapContext ldapContext = new InitialLdapContext(environment, null);
        return ldapContext;
    }

    /**
     * Opens and returns a new connection to the directory using the configured
     * LDAP properties, if exist.
     *
     * <p>The connection properties from the applied configuration can be overridden by
     * the specified <code>environmentOverride</code> Map.</p>
     *
     * @param environmentOverride the map containing the LDAP properties to
     * override the applied configuration properties.
     * @return a connection to the directory.
     * @throws NamingException if a naming error occurs.
     */
    public LdapContext newLdapContext(Map<String, String> environmentOverride) throws NamingException {
        // Configured properties are applied first, then the override.
        Hashtable<?, ?> environment = buildEnvironment(environmentOverride);
        InitialLdapContext ldapContext = new InitialLdapContext(environment, null);
        return ldapContext;
    }

    /**
     * Creates and returns an initial JNDI environment from the properties
     * of the connection configuration.
     *
     * @return the environment to be used to create the initial context.
     */
    @SuppressWarnings("unchecked")
    private Hashtable<?, ?> buildEnvironment() {
        List<Property> connectionProperties = configuration.getProperty();
        Hashtable environment = new Hashtable();
        if (connectionProperties != null) {
            for (Property connectionProperty : connectionProperties) {
                String name = connectionProperty.getName();
                String value = connectionProperty.getValue();
                environment.put(name, value);
            }
        }
        return environment;
    }

    /**
     * Creates and returns an initial JNDI environment by combining the environment
     * of the connection configuration and the specified <code>override</code> map.
     * Entries of the <code>override</code> map replace the configured properties
     * with the same names.
     *
     * @param override the properties to override the properties provided by the applied
     * application configuration.
     *
     * @return the environment to be used to create the initial context.
     */
    @SuppressWarnings("unchecked")
    private Hashtable<?, ?> buildEnvironment(Map<?, ?> override) {
        // Override entries are applied last and replace configured ones with the same key; a null
        // override yields the configuration alone, and null keys or values throw
        // NullPointerException.
        Hashtable environment = buildEnvironment();
        if (override != null) {
            environment.putAll(override);
        }
        return environment;
    }

}
