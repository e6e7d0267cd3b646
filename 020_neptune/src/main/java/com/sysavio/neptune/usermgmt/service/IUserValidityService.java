package com.sysavio.neptune.usermgmt.service;

import com.sysavio.neptune.realm.persist.User;

/**
 * An application check run on a user before it is stored.
 */
public interface IUserValidityService {

    /**
     * @param user The user to check.
     * @throws UserValidationException if the application does not accept the user.
     */
    public void validate(User user) throws UserValidationException;
}
