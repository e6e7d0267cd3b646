package com.sysavio.neptune.usermgmt.external;

import java.util.Map;

import javax.security.auth.login.LoginException;

/**
 * A service that checks a user's credentials, configured by its properties.
 */
public interface IUserAuthenticationService {

    /**
     * @return The properties of the service.
     */
    Map<String, String> getProperties();

    /**
     * @param properties The properties of the service, replacing the current ones.
     */
    void setProperties(Map<String, String> properties);

    /**
     * Authenticates the user.
     *
     * @param userName The user name.
     * @param password The password.
     * @param externalKey The user's key in an external directory, if any.
     * @throws LoginException if the credentials are not accepted.
     */
    void authenticateUser(String userName, String password, String externalKey) throws LoginException;
}
