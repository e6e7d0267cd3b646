package com.sysavio.neptune.authentication.service;

import com.sysavio.neptune.authentication.entity.IAuthenticationResponse;

import javax.ejb.Local;

/**
 * The interface for the authentication service.
 */
@Local
public interface IAuthenticationService {
    
    /**
     * Authenticate the user based on the given credentials.
     * 
     * @param username The user's username.
     * @param password The user's password.
     * 
     * @return A response with the authentication details.
     */
    public IAuthenticationResponse authenticateUser(String username, String password);

}
