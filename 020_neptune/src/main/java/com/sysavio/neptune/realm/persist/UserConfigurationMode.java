package com.sysavio.neptune.realm.persist;

/**
 * Where the users are configured: in the Neptune database or in the external directory.
 */
public enum UserConfigurationMode {
    INTERNAL,
    EXTERNAL
}
