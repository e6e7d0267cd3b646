/*
 * JAXB registry for the LDAP configuration package. It creates the root object and declares
 * ldap-configuration, in its namespace, as the element that wraps an LdapConfiguration. A
 * JAXBContext built on this package uses that declaration to unmarshal the root.
 */
package com.sysavio.neptune.realm.ldap.conf;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * The JAXB registry of the LDAP configuration; its root element is ldap-configuration.
 */
@XmlRegistry
public class ObjectFactory {

    private static final QName LDAP_CONFIGURATION_QNAME =
        new QName("http://neptune.sysavio.com/ldap-configuration", "ldap-configuration");

    public ObjectFactory() {
    }

    public LdapConfiguration createLdapConfiguration() {
        return new LdapConfiguration();
    }

    @XmlElementDecl(namespace = "http://neptune.sysavio.com/ldap-configuration", name = "ldap-configuration")
    public JAXBElement<LdapConfiguration> createLdapConfiguration(LdapConfiguration value) {
        // The null scope makes this a global element declaration rather than one local to another
        // type.
        return new JAXBElement<LdapConfiguration>(LDAP_CONFIGURATION_QNAME, LdapConfiguration.class, null, value);
    }
}
