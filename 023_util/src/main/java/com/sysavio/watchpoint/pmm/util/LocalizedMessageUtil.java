package com.sysavio.watchpoint.pmm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Looks up the localized texts of one resource bundle of the class path, or of a bundle file kept
 * outside it. A key without a text stands for itself.
 */
public class LocalizedMessageUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(LocalizedMessageUtil.class);

    private static final String PROPERTIES_EXTENSION = ".properties";

    private final String bundleName;

    public LocalizedMessageUtil(String bundleName) {
        this.bundleName = bundleName;
    }

    /**
     * @return the locale the texts are given in
     */
    public static Locale getLocale() {
        return Locale.getDefault();
    }

    /**
     * @return the text of the key in the class path bundle for the current locale
     */
    public String getMessageValue(String key) {
        try {
            return ResourceBundle.getBundle(bundleName, getLocale()).getString(key);
        } catch (MissingResourceException e) {
            logger.warn("No text for " + key + " in " + bundleName);
            return key;
        }
    }

    /**
     * Reads the bundle file &lt;baseName&gt;.properties of the folder.
     * 
     * @return the bundle, or null when the file is missing or unreadable
     */
    public ResourceBundle getExternalResourceBundle(String folder, String baseName) {
        File file = new File(folder, baseName + PROPERTIES_EXTENSION);
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return new PropertyResourceBundle(in);
        } catch (IOException e) {
            logger.warn("Cannot read " + file.getAbsolutePath(), e);
            return null;
        }
    }

    /**
     * @return the text of the key in the given bundle
     */
    public String getMessageValueFromExternalResource(ResourceBundle bundle, String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return getMessageValue(key);
        }
    }
}
