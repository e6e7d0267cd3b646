/*
 * Persists each user's preferences as a java.util.Properties XML file named after the user, inside
 * a preferences folder under the directory given by a system property, and serves reads from an
 * in-memory cache. Every public accessor goes through loadUserPreferences, which reuses a cached
 * Properties while the file's last-modified time still matches the recorded one and otherwise
 * reads the file. Writers load, modify and hand the same Properties to storeUserPreferences, which
 * rewrites or deletes the file and refreshes the cache. Both load and store retry once before
 * failing with a RuntimeException, and start creates the folder that later writes need.
 */
package com.sysavio.workflow.core.service.preferences.internal;

import com.google.common.collect.Maps;
import com.sysavio.workflow.core.service.preferences.IUserPreferenceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;

/**
 * Internal preferences manager which stores preferences in XML files
 * 
 * 
 */
public class DefaultUserPreferenceManager implements IUserPreferenceManager {

    private static final int CACHE_UPDATE_TIME = 30000;
    private static final String PRODUCT_DIR_PROPERTY = "com.sysavio.cms.product.dir";
    private static final String PREFERENCES_FOLDER = "workflow" + File.separator + "preferences";

    /**
     * Both maps are keyed by a file's absolute path: one holds the parsed preferences, the other
     * the lastModified value seen when they were cached, and concurrent maps let several threads
     * share them.
     */
    private Map<String, Properties> fileCache = Maps.newConcurrentMap();
    private Map<String, Long> fileTimeStamp = Maps.newConcurrentMap();

    @Override
    public void start() {

        // -- Check the pre-requisite directories
        String productFolder = System.getProperty(PRODUCT_DIR_PROPERTY);
        // If the product directory property is unset, the parent is null and the folder resolves
        // against the process working directory.
        File preferencesFolder = new File(productFolder, PREFERENCES_FOLDER);
        if (!preferencesFolder.exists()) {
            preferencesFolder.mkdirs();
        }
        // Checked again after mkdirs because creation can fail without an exception, or the path
        // can already exist as a plain file.
        if (!preferencesFolder.exists() || !preferencesFolder.isDirectory()) {
            String path = preferencesFolder.getAbsolutePath();
            String message = "Path: " + path + " is not a valid folder, cannot manage user preferences.";
            throw new RuntimeException(message);
        }
    }

    @Override
    public void stop() {
        // -- nothing to do
    }

    @Override
    public String getServiceName() {
        return getClass().getName();
    }

    @Override
    public String getUserPreference(String userName, String preferenceKey) {
        // Returns null when the key is absent or the user has no file.
        return loadUserPreferences(userName).getProperty(preferenceKey);
    }

    @Override
    public void setUserPreference(String userName, String preferenceKey, String value) {
        // The Properties may be the cached instance itself; the store afterwards records the new
        // file timestamp so later loads keep reusing it.
        Properties preferences = loadUserPreferences(userName);
        preferences.setProperty(preferenceKey, value);
        storeUserPreferences(userName, preferences);
    }

    @Override
    public void deleteUserPreference(String userName, String preferenceKey) {
        Properties preferences = loadUserPreferences(userName);
        // The file is rewritten only when the key exists; removing the last key leaves an empty
        // Properties, which makes the store delete the file.
        if (preferences.containsKey(preferenceKey)) {
            preferences.remove(preferenceKey);
            storeUserPreferences(userName, preferences);
        }
    }

    @Override
    public Map<String, String> getUserPreferences(String userName) {
        // A fresh HashMap copy, so callers can change the result without touching the cached
        // Properties.
        Map<String, String> preferences = new HashMap<String, String>();
        Properties allPreferences = loadUserPreferences(userName);
        Set<String> preferenceKeys = allPreferences.stringPropertyNames();
        for (String key : preferenceKeys) {
            preferences.put(key, allPreferences.getProperty(key));
        }
        return preferences;
    }

    @Override
    public void setUserPreferences(String userName, Map<String, String> preferences) {
        // Merges into the existing preferences: keys not in the map are kept, and a null value
        // makes setProperty throw NullPointerException because Properties is a Hashtable.
        Properties allPreferences = loadUserPreferences(userName);
        for (String key : preferences.keySet()) {
            String value = preferences.get(key);
            allPreferences.setProperty(key, value);
        }
        storeUserPreferences(userName, allPreferences);
    }

    @Override
    public void deleteUserPreferences(String userName) {
        // An empty Properties takes the delete branch of the store, removing the file and its
        // cache entries.
        storeUserPreferences(userName, new Properties());
    }

    /**
     * Helper to load preferences from preferences file
     * 
     * @param userName
     *            the user name with preferences to load
     * 
     * @return Properties instance containing user preferences
     */
    private Properties loadUserPreferences(String userName) {

        // -- Check whether or not we can return cached file
        File preferencesFile = getUserPreferenceFile(userName);
        // A hit needs both a recorded timestamp and an unchanged lastModified, so an edit made to
        // the file outside this class forces a reload.
        if (cached(preferencesFile)) {
            return fileCache.get(preferencesFile.getAbsolutePath());
        }

        Properties preferences = new Properties();

        // A missing file yields a new empty Properties that is not cached; a later store creates
        // the file and caches it then.
        if (!preferencesFile.exists()) {
            return preferences;
        }

        boolean tryAgain = false;

        try {
            loadUserPreferences(preferencesFile, preferences);
        } catch (Exception e) {
            tryAgain = true;
        }

        // The single retry happens only if the file still exists; if it has disappeared meanwhile,
        // no retry is made and the Properties is cached as it stands.
        if (tryAgain && preferencesFile.exists()) {
            try {
                loadUserPreferences(preferencesFile, preferences);
            } catch (Exception e) {
                throw new RuntimeException("Failed to load user preferences for " + userName, e);
            }
        }

        updateCache(preferencesFile, preferences);

        return preferences;
    }

    /**
     * Check whether there is a cached file and it hasn't been updated
     * 
     * @param preferencesFile
     * @return true if the cached preferences can be used
     */
    private boolean cached(File preferencesFile) {
        String key = preferencesFile.getAbsolutePath();
        // A deleted file reports lastModified 0, so its stale entry stops matching and the caller
        // falls through to the missing-file path.
        return fileTimeStamp.containsKey(key) && fileTimeStamp.get(key).longValue() == preferencesFile.lastModified();
    }

    /**
     * Update the cached preferences and their timestamp
     * 
     * @param preferencesFile
     * @param preferences
     */
    private void updateCache(File preferencesFile, Properties preferences) {
        String key = preferencesFile.getAbsolutePath();
        // Recorded after the read or write, so the timestamp reflects the file state the cached
        // Properties came from.
        this.fileCache.put(key, preferences);
        this.fileTimeStamp.put(key, preferencesFile.lastModified());
    }

    /**
     * Load the preferences file and append to preferences
     * 
     * @param preferencesFile
     *            contains the user'preferences
     * @param preferences
     *            contains the current user's preferences
     * 
     * @throws IOException
     */
    private void loadUserPreferences(File preferencesFile, Properties preferences) throws IOException {
        InputStream stream = null;
        try {

            stream = new BufferedInputStream(new FileInputStream(preferencesFile));
            // loadFromXML adds entries into the given Properties rather than replacing it, so the
            // retry reads into the same object.
            preferences.loadFromXML(stream);

        } finally {
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * Helper method to persist preferences
     * 
     * @param userName
     * 
     * @param preferences
     *            to be persisted
     */
    private void storeUserPreferences(String userName, Properties preferences) {

        // Any exception from the first attempt, including the RuntimeException raised when a
        // delete fails, triggers exactly one more attempt; a second failure is wrapped with the
        // user name.
        File preferencesFile = getUserPreferenceFile(userName);
        boolean tryAgain = false;

        try {
            storeUserPreferences(preferencesFile, preferences);
        } catch (Exception e) {
            tryAgain = true;
        }

        if (tryAgain) {

            try {
                storeUserPreferences(preferencesFile, preferences);
            } catch (Exception e) {
                throw new RuntimeException("Failed to store user preferences for " + userName + ", error: " + e.getLocalizedMessage(), e);
            }

        }
    }

    /**
     * Helper method to persist preferences
     * 
     * @param preferencesFile
     *            file to contain preferences
     * @param userPreferences
     *            to be persisted
     * 
     * @throws IOException
     */

    private void storeUserPreferences(File preferencesFile, Properties userPreferences) throws IOException {

        int count = userPreferences.size();

        // Empty preferences are never written as an empty XML file; the file is deleted and both
        // cache entries are removed instead.
        if (count > 0) {
            OutputStream stream = null;

            try {

                stream = new BufferedOutputStream(new FileOutputStream(preferencesFile));
                // storeToXML writes the whole set, replacing the file's previous content; null
                // means no comment in the output.
                userPreferences.storeToXML(stream, null);

            } finally {
                IOUtils.closeQuietly(stream);
            }
        } else {
            if (preferencesFile.exists()) {
                preferencesFile.delete();
            }
            fileCache.remove(preferencesFile.getAbsolutePath());
            fileTimeStamp.remove(preferencesFile.getAbsolutePath());

            // Checked after eviction, so even when the delete fails the cache no longer serves the
            // old preferences.
            if (preferencesFile.exists()) {
                throw new RuntimeException("Failed to delete preference file: " + preferencesFile.getAbsolutePath());
            }
        }

        // After a write the cache gets the new timestamp, so the next load returns this same
        // instance without rereading.
        if (preferencesFile.exists()) {
            updateCache(preferencesFile, userPreferences);
        }
    }

    private File getUserPreferenceFile(String userName) {

        if (userName == null) {
            throw new IllegalArgumentException("The user name cannot be null.");
        }

        String productFolder = System.getProperty(PRODUCT_DIR_PROPERTY);
        File preferencesFolder = new File(productFolder, PREFERENCES_FOLDER);
        // For example, user "alice" maps to alice.xml in the preferences folder.
        String preferencesFileName = userName + ".xml";
        File preferencesFile = new File(preferencesFolder, preferencesFileName);

        try {
            String folderPath = preferencesFolder.getCanonicalPath();
            String filePath = preferencesFile.getCanonicalPath();
            // Canonical paths resolve ".." and links, so a name such as "../x" lands outside the
            // folder and is rejected; the separator suffix also rejects "../preferences2/x", whose
            // path merely begins with the folder's text.
            if (!filePath.startsWith(folderPath + File.separator)) {
                throw new IllegalArgumentException("Invalid user name: " + userName);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid user name: " + userName, e);
        }

        return preferencesFile;
    }

}
