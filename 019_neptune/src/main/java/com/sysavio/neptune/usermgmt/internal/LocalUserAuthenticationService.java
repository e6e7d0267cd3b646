package com.sysavio.neptune.usermgmt.internal;

import com.ericsson.neptune.auth.util.PasswordUtil;
import com.sysavio.neptune.usermgmt.external.IUserAuthenticationService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AccountNotFoundException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

/**
 * This component is the implementation of the User Authentication interface.
 */
public class LocalUserAuthenticationService implements IUserAuthenticationService {
    /*
     * The map that stores the properties of this component.
     */
    private final Map<String, String> properties = new HashMap<String, String>();

    @Override
    public Map<String, String> getProperties() {
        // This is the live backing map, so a caller's changes to it affect later property lookups.
        return properties;
    }

    @Override
    public void setProperties(Map<String, String> properties) {
        // Clearing first means keys missing from the new map are dropped, and passing null leaves
        // no properties at all.
        this.properties.clear();
        if (properties != null) {
            this.properties.putAll(properties);
        }
    }

    @Override
    public void authenticateUser(String userName, String password, String externalKey)
            throws LoginException {

        boolean isExistingUser = false;
        String expectedPassword = null;
        boolean isActive = false;

        /* Hash the password for comparison with the stored value. */
        password = hashPassword(password);

        /* Initialize fields */
        String name = getPropertyValue("datasource.name", "java:/neptune/datasource");
        ConnectionManager connectionManager = new ConnectionManager(name);
        // Records whether a connection was already open before this call, so the finally block
        // closes only a connection this method opened.
        boolean isConnectionActive = connectionManager.isCurrentConnectionActive();

        /* Declare variables */
        Connection connection = null;
        PreparedStatement statement = null;

        /* Authenticate the user from the database. */
        try {
            connection = connectionManager.getCurrentConnection();

            /* Execute the query. */
            String query =
                    "SELECT PASSWORD, ACTIVE FROM CMS_USER WHERE USERNAME = ?";
            statement = connection.prepareStatement(query);
            statement.setString(1, userName);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    isExistingUser = true;
                    expectedPassword = resultSet.getString(1);
                    // Only the exact string "1" marks the user active; null or any other value
                    // counts as inactive.
                    isActive = ("1".equals(resultSet.getString(2)));
                }
            }

        } catch (SQLException e) {
            String msg = "Failed to execute local authentication query when authenticating user "
                    + userName + "error: " + e.getLocalizedMessage();
            // SQL failures surface as an unchecked exception, not as a LoginException.
            throw new RuntimeException(msg, e);

        } finally {
            /* Cleanup fields */
            connectionManager.closeSQLStatement(statement);
            if (!isConnectionActive) {
                connectionManager.closeCurrentConnection();
            }
        }

        // The password is checked before the active flag, so an inactive user with a wrong
        // password is told the password is incorrect.
        if (isExistingUser) {
            /* Verify the password. */
            if ((password == null || !password.equals(expectedPassword))) {
                throw new FailedLoginException("The password is incorrect.");
            }

            /* Check that this user is active */
            if (!isActive) {
                throw new FailedLoginException("The user is not active.");
            }
        } else {
            throw new AccountNotFoundException("The user name is invalid.");
        }
    }

    /**
     * Get the property value identified by the property name. If property value is null, the
     * default value will be returned.
     * 
     * @param name The name of the property to retrieve.
     * @param defaultValue The value returned when the property is not set.
     * @return String The value of the property.
     */
    private String getPropertyValue(String name, String defaultValue) {
        
        String value = properties.get(name);
        // A key mapped to null also falls back to the default.
        return (value != null) ? value : defaultValue;
    }
    

    /**
     * Hashes the password, throwing an unchecked exception if hashing fails.
     * 
     * @param password The string value to hash.
     * @return A hashed value of the password string.
     */
    private String hashPassword(String password) {
        try {
            return PasswordUtil.encryptPassword(password);
        } catch (Exception e) {
            // A hashing failure surfaces as an unchecked exception, not as a LoginException.
            throw new RuntimeException("Failed to hash password: " + e.getLocalizedMessage(), e);
        }
    }
}
