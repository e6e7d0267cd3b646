package com.sysavio.neptune.authentication.entity;

/**
 * Represents an authentication response object.  Authentication responses maintain simple
 * status about the authenticated user (if the authentication was successful) or the failure
 * details (if it was not).
 */
public interface IAuthenticationResponse {
    
    /**
     * Determines if the authentication was successful.
     * 
     * @return TRUE if the authentication succeeded.  Otherwise, FALSE.
     */
    public boolean isAuthenticationSuccessful();
    
    /**
     * Get the authenticated user.
     * 
     * @return The authenticated user if the authentication was successful.  Otherwise, NULL.
     */
    public IUser getAuthenticatedUser();
    
    /**
     * Get the failure message (only set if the authentication failed).
     * 
     * @return The failure message if the authentication failed.  Otherwise, NULL.
     */
    public String getFailureMessage();
    
    /**
     * Get the failure code (only set if the authentication failed).
     * 
     * @return The failure code if the authentication failed.  Otherwise, NULL.
     */
    public String getFailureCode();

}
