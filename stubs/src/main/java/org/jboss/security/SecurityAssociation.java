// Stand-in for org.jboss.security.SecurityAssociation (JBoss AS security, jbosssx; not in picketbox on Maven
// Central): the principal of the current caller, kept per thread. Whatever authenticates a call (the container or a
// servlet filter) sets it with setPrincipal and clears it when the call ends; the beans read it with
// getCallerPrincipal. A thread started during a call inherits the caller.
package org.jboss.security;

import java.security.Principal;

public final class SecurityAssociation {

    private static final InheritableThreadLocal<Principal> PRINCIPAL = new InheritableThreadLocal<>();

    private SecurityAssociation() {
    }

    /** The principal of the current call; null when no caller was authenticated on this thread. */
    public static Principal getCallerPrincipal() {
        return PRINCIPAL.get();
    }

    /** The same as getCallerPrincipal (the JBoss name for the set principal). */
    public static Principal getPrincipal() {
        return PRINCIPAL.get();
    }

    public static void setPrincipal(Principal principal) {
        if (principal == null) {
            PRINCIPAL.remove();
        } else {
            PRINCIPAL.set(principal);
        }
    }

    public static void clear() {
        PRINCIPAL.remove();
    }
}
