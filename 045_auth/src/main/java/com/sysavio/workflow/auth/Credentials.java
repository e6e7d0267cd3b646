/*
 * Holds a principal together with the menu, action and section names granted to it, as built by
 * CredentialsManager.getCredentials.
 */
package com.sysavio.workflow.auth;

import java.security.Principal;
import java.util.HashSet;
import java.util.Set;

public class Credentials {

    private Principal principal;
    private Set<String> menus = new HashSet<>();
    private Set<String> actions = new HashSet<>();
    private Set<String> sections = new HashSet<>();

    private Credentials() {
    }

    /**
     * The given sets are stored as references, so later changes by the caller show through the
     * getters; a null argument leaves that field null.
     */
    public Credentials(Principal principal, Set<String> actions, Set<String> sections, Set<String> menus) {
        this();
        this.principal = principal;
        this.actions = actions;
        this.sections = sections;
        this.menus = menus;
    }

    public Principal getPrincipal() {
        return principal;
    }

    /**
     * Throws NullPointerException when built with a null principal.
     */
    public String getName() {
        return principal.getName();
    }
    public Set<String> getMenus() {
        return menus;
    }

    public Set<String> getActions() {
        return actions;
    }

    public Set<String> getSections() {
        return sections;
    }
}
