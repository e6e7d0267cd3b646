package com.sysavio.neptune.realm.ldap.ejb;

import com.sysavio.neptune.realm.ldap.conf.LdapConfiguration;
import com.sysavio.neptune.realm.ldap.service.IEntityService;
import com.sysavio.neptune.realm.ldap.service.IUserLdapContext;

import java.io.InputStream;
import java.util.Map;

import javax.annotation.security.PermitAll;
import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.jboss.ejb3.annotation.Service;

/**
 * A service that provides LDAP directory connection(either internal
 * or external directory).
 */
@Service
@PermitAll
public class UserLdapContext implements IUserLdapContext {

    /**
     * The leading slash resolves from the classpath root, not relative to this class's package.
     */
    private static final String LDAP_CONFIG_RESOURCE_PATH = "/META-INF/ldap.cfg.xml";

    /** The connection configuration of the LDAP context. */
    protected LdapConfiguration configuration;

    /** The LDAP connection factory. */
    protected LdapContextFactory contextFactory;

    /** The local entity service. */
    protected IEntityService entityService;

    /**
     * Loads the LDAP configuration and initializes the connection factory
     * and the entity service.
     *
     * @throws Exception if initialization error occurs.
     */
    public void create() throws Exception {
        try {
            // derive the conf package name from this class's package for the JAXB context
            String packageName = getClass().getPackage().getName();
            // Replaces the last package segment: "com.sysavio.neptune.realm.ldap.ejb" becomes
            // "com.sysavio.neptune.realm.ldap.conf". The package name must contain a dot.
            packageName = packageName.substring(0, packageName.lastIndexOf(".")) + ".conf";
            JAXBContext jaxbContext = JAXBContext.newInstance(packageName);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            InputStream stream = getClass().getResourceAsStream(LDAP_CONFIG_RESOURCE_PATH);
            if (stream == null) {
                throw new RuntimeException("Failed to load LDAP configuration resource from path: "
                    + LDAP_CONFIG_RESOURCE_PATH);
            }
            // The root is expected to unmarshal as a JAXBElement wrapping LdapConfiguration; any
            // other root fails with a ClassCastException that is not wrapped below.
            JAXBElement<LdapConfiguration> object;
            try {
                object = (JAXBElement<LdapConfiguration>) unmarshaller.unmarshal(stream);
            } finally {
                stream.close();
            }
            configuration = object.getValue();
            // Configuration must be assigned first because both the factory and the entity service
            // are built from it.
            contextFactory = LdapContextFactory.newInstance(configuration.getConnection());
            entityService = new EntityService(configuration.getEntities());
        } catch (JAXBException jaxbe) {
            throw new RuntimeException("Failed to unmarshall the LDAP configuration from path: "
                + LDAP_CONFIG_RESOURCE_PATH, jaxbe);
        }
    }

    /**
     * Opens a new connection to the LDAP service.
     * @return a new connection to the LDAP service.
     * @throws NamingException if naming error occurs.
     */
    public LdapContext openContext() throws NamingException {
        // Requires create to have run; until then contextFactory is null.
        LdapContext context = contextFactory.newLdapContext();
        return context;
    }

    /**
     * Opens a new connection to the LDAP service.
     * @param environmentOverride the environment properties to override.
     * @return a new connection to the LDAP service.
     * @throws NamingException if naming error occurs.
     */
    public LdapContext openContext(Map<String, String> environmentOverride)
        throws NamingException {
        LdapContext context = contextFactory.newLdapContext(environmentOverride);
        return context;
    }

    /**
     * Returns the local entity service.
     * @return the local entity service.
     */
    public IEntityService getEntityService() {
        return entityService;
    }

    /**
     * Returns true if the external user model is enabled.
     * @return true if the external user model is enabled,
     * false otherwise.
     */
    public boolean isExternalUserModelEnabled() {
        // Reports false when create has not run or failed before the configuration was set.
        return configuration != null ? configuration.isEnabled() : false;
    }

}
