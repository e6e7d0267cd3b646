// Stand-in for com.ericsson.neptune.security.NeptunePrincipal (Ericsson Neptune platform security library, not on
// any registry): the user of a request authenticated by the Neptune SSO, with the roles it holds; the SSO filter
// puts it in a request attribute for the REST services to check.
package com.ericsson.neptune.security;

import java.io.Serializable;
import java.security.Principal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class NeptunePrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private Set<String> roles;

    public NeptunePrincipal() {
    }

    public NeptunePrincipal(String name, Set<String> roles) {
        this.name = name;
        setRoles(roles);
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The user name (the same as getName). */
    public String getUserName() {
        return name;
    }

    public void setUserName(String userName) {
        this.name = userName;
    }

    /** The roles; null when none were set. */
    public Set<String> getRoles() {
        return roles == null ? null : Collections.unmodifiableSet(roles);
    }

    public void setRoles(Set<String> roles) {
        this.roles = roles == null ? null : new HashSet<>(roles);
    }

    public boolean hasRole(String role) {
        return roles != null && roles.contains(role);
    }

    @Override
    public String toString() {
        return "NeptunePrincipal[" + name + ", roles=" + roles + "]";
    }
}
