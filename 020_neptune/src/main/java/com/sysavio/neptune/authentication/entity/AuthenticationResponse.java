package com.sysavio.neptune.authentication.entity;

import java.io.Serializable;

/**
 * A simple authentication response: the authenticated user on success, otherwise the failure
 * details.
 */
public class AuthenticationResponse implements IAuthenticationResponse, Serializable {

    private static final long serialVersionUID = 7312469125840173319L;

    private final IUser authenticatedUser;

    private final String failureMessage;

    private final String failureCode;

    /**
     * A successful response.
     *
     * @param authenticatedUser The authenticated user.
     */
    public AuthenticationResponse(IUser authenticatedUser) {
        this(authenticatedUser, null, null);
    }

    /**
     * A response that failed unless a user is given.
     *
     * @param authenticatedUser The authenticated user, or null if the authentication failed.
     * @param failureMessage The failure message.
     */
    public AuthenticationResponse(IUser authenticatedUser, String failureMessage) {
        this(authenticatedUser, failureMessage, null);
    }

    /**
     * @param authenticatedUser The authenticated user, or null if the authentication failed.
     * @param failureMessage The failure message.
     * @param failureCode The failure code.
     */
    public AuthenticationResponse(IUser authenticatedUser, String failureMessage, String failureCode) {
        this.authenticatedUser = authenticatedUser;
        this.failureMessage = (authenticatedUser == null) ? failureMessage : null;
        this.failureCode = (authenticatedUser == null) ? failureCode : null;
    }

    public boolean isAuthenticationSuccessful() {
        return authenticatedUser != null;
    }

    public IUser getAuthenticatedUser() {
        return authenticatedUser;
    }

    public String getFailureMessage() {
        return failureMessage;
    }

    public String getFailureCode() {
        return failureCode;
    }
}
