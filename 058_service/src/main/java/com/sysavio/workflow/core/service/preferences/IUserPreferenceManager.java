package com.sysavio.workflow.core.service.preferences;

import com.sysavio.workflow.core.service.Service;

import java.util.Map;

/**
 * Service which stores and returns preferences per user, as key-value strings.
 * 
 */
public interface IUserPreferenceManager extends Service {

    /**
     * @return the preference value, or null when the user has none for the key
     */
    public String getUserPreference(String userName, String preferenceKey);

    public void setUserPreference(String userName, String preferenceKey, String value);

    public void deleteUserPreference(String userName, String preferenceKey);

    /**
     * @return all preferences of the user, empty when none is stored
     */
    public Map<String, String> getUserPreferences(String userName);

    /**
     * Adds the given preferences to the user's stored preferences, replacing equal keys.
     */
    public void setUserPreferences(String userName, Map<String, String> preferences);

    public void deleteUserPreferences(String userName);
}
