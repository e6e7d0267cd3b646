/*
 * Provides the i18n service. Lifecycle calls and the bundle, locale and language queries are all
 * forwarded to one I18nResourceServiceDelegate. Separately, it loads resource bundles straight
 * from the classpath for the root locale. getClasspathMessage builds on getClasspathBundle and
 * turns both a missing bundle and a missing key into an empty string with a logged warning, so
 * callers never get an exception.
 */
package com.sysavio.workflow.i18n;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.neptune.i18n.common.MessageBundle;
import com.sysavio.neptune.i18n.service.I18nResourceServiceDelegate;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.log4j.Logger;

public class I18nServiceImpl implements I18nService {

    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(I18nServiceImpl.class));

    /**
     * Created along with the service object, so the instance that start and stop manage is the
     * same one every query method reads from.
     */
    private I18nResourceServiceDelegate i18nResourceServiceDelegate = new I18nResourceServiceDelegate();

    @Override
    public String getServiceName() {
        return I18nServiceImpl.class.getName();
    }

    @Override
    public void start() {
        i18nResourceServiceDelegate.start();
        LOGGER.debug(I18nServiceImpl.class.getName() + " is started.");
    }

    @Override
    public void stop() {
        i18nResourceServiceDelegate.stop();
        LOGGER.debug(I18nServiceImpl.class.getName() + " is stopped.");
    }

	public Map<String, String> getAvailableLanguageMap() {
		return i18nResourceServiceDelegate.getAvailableLanguageMap();
	}

	public MessageBundle getMessageBundleInstance() {
		return i18nResourceServiceDelegate.getMessageBundleInstance();
	}

	public List<ResourceBundle> getAvilableBundles() {
		return i18nResourceServiceDelegate.getAvilableBundles();
	}

	public List<ResourceBundle> getAvilableBundles(Locale pLocale) {
		return i18nResourceServiceDelegate.getAvilableBundles(pLocale);
	}

	public Set<Locale> getAvailableLocales() {
		return i18nResourceServiceDelegate.getAvailableLocales();
	}

	public Set<String> getNeptuneSettingMappingBundleNames() {
		return i18nResourceServiceDelegate.getNeptuneSettingMappingBundleNames();
	}

    /**
     * Returns "" both when the bundle cannot be loaded and when the key is missing, because
     * getString throws MissingResourceException for an absent key. Callers therefore cannot tell a
     * failure from a message that is really empty.
     */
    @Override
    public String getClasspathMessage(String key, String baseName) {
        ResourceBundle bundle = getClasspathBundle(baseName);
        if (bundle == null) {
            LOGGER.warn("Failed to get " + ResourceBundle.class.getName() + " by baseName " + baseName);
            return "";
        }
        try {
            return bundle.getString(key);
        } catch (Exception e) {
            LOGGER.warn("Failed to get message " + baseName + " by key " + key + " from classpath\n" + e.getMessage());
            return "";
        }
    }
    
    @Override
    public ResourceBundle getClasspathBundle(String baseName){
        try {
            // Locale.ROOT asks only for the base bundle, so baseName "messages" resolves to
            // messages.properties or a class named messages, never a language-specific variant.
            return ResourceBundle.getBundle(baseName, Locale.ROOT);
        } catch (Exception e) {
            // The exception is reduced to a logged message, and null tells getClasspathMessage
            // that no bundle was found.
            LOGGER.warn(e.getMessage());
            return null;
        }
    }
}
