/**
 * Sets the default XML namespace for this package's JAXB-bound types.
 */
@XmlSchema(namespace = "http://neptune.sysavio.com/ldap-configuration")
package com.sysavio.neptune.realm.ldap.conf;

import javax.xml.bind.annotation.XmlSchema;
