package com.sysavio.neptune.realm.ldap.conf;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * The scope of a directory search.
 */
@XmlType(name = "SearchScope")
@XmlEnum
public enum SearchScope {
    OBJECT,
    ONE_LEVEL,
    SUBTREE
}
