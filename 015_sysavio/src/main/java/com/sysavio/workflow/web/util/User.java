package com.sysavio.workflow.web.util;

import java.util.HashSet;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A user as the Neptune user service lists it, with its role sets of the form module_permission.
 * The other fields of the answer are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {

    private Set<String> roleSets = new HashSet<String>();

    public Set<String> getRoleSets() {
        return roleSets;
    }

    public void setRoleSets(Set<String> roleSets) {
        this.roleSets = roleSets;
    }
}
