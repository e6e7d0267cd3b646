package com.sysavio.cms.workflow;

import com.ericsson.neptune.i18n.I18nLocaleUtil;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.neptune.i18n.common.I18nVariableJavascriptGenerator;
import com.sysavio.neptune.i18n.common.MessageBundle;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.i18n.I18nService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Proxy class for I18nService, to get i18n resource bundle for a given group
 */
public class I18nResourceBundleProxy {
    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(I18nResourceBundleProxy.class));

    /** Name of resource bundle group that belongs to this application. */
    public static final String WORKFLOW_PROPERTIES_GROUP = "workflow";

    /**
     * This is lazily created under the synchronized getInstance. The instance holds no state, so
     * it only serves as a shared handle.
     */
    private static I18nResourceBundleProxy i18nResourceBundle = null;

    private static final String NULL_I18NSERVICE_FROM_SERVICEREGISTRY = "Got null " + I18nService.class.getName()
            + " from " + ServiceRegistry.class.getName();
    
    private static final String EMPTY_STR = "";

    private I18nResourceBundleProxy() {
    }

    /**
     * Get singleton
     * @return instance of {@link I18nResourceBundleProxy}
     */
    public static synchronized I18nResourceBundleProxy getInstance() {
        if (i18nResourceBundle == null) {
            i18nResourceBundle = new I18nResourceBundleProxy();
        }
        return i18nResourceBundle;
    }

    /**
     * Get resource text by key string
     * @param key The key string of resource
     * @param basename The base name of resource property file
     * @param locale The {@link Locale} to get from
     * @return The i18n string, if key is not found returns the default value.
     */
    public String getLocalizedMessage(String key, String basename, Locale locale) {
        // the i18n service is looked up on every call
        I18nService i18nService = ServiceRegistry.getDefault().lookup(I18nService.class);
        // An absent service yields an empty string rather than null. Callers cannot tell this
        // apart from an empty message.
        if (i18nService == null) {
            LOGGER.warn(NULL_I18NSERVICE_FROM_SERVICEREGISTRY);
            return EMPTY_STR;
        }

        MessageBundle messageBundle = i18nService.getMessageBundleInstance();
        if (messageBundle == null) {
            // A missing message bundle is logged with the same text as a missing service, and it
            // also yields an empty string.
            LOGGER.warn(NULL_I18NSERVICE_FROM_SERVICEREGISTRY);
            return EMPTY_STR;
        }

        // The classpath message from basename is computed first. It is the fallback that the
        // bundle returns when the workflow group has no value for the key in this locale.
        String defaultValue = i18nService.getClasspathMessage(key, basename);
        LOGGER.debug("Got default value " + defaultValue + " from message file " + basename + " with key " + key);

        return messageBundle.getMessageValue(key, WORKFLOW_PROPERTIES_GROUP, defaultValue, locale);
    }

    /**
     * Get resource text by key string using the thread-scope locale
     * @param key The key string of resource
     * @param basename The base name of resource property file
     * @return The i18n string, if key is not found returns the default value.
     */
    public String getLocalizedMessage(String key, String basename) {
        // The locale comes from the calling thread's scope, so results depend on which thread
        // calls.
        return getLocalizedMessage(key, basename, I18nLocaleUtil.getThreadScopeLocale());
    }

    /**
     * Get the resource bundle values in Javascript
     * @return the workflow group's resource bundle, or an empty string if the service is unavailable
     */
    public String getLocalizedJavaScriptVars() {
        // the i18n service is looked up on every call
        I18nService i18nService = ServiceRegistry.getDefault().lookup(I18nService.class);
        if (i18nService == null) {
            LOGGER.warn(NULL_I18NSERVICE_FROM_SERVICEREGISTRY);
            return EMPTY_STR;
        }

        // A new generator is built per call. It covers only the workflow group.
        I18nVariableJavascriptGenerator i18nVariableJavascriptGenerator = new I18nVariableJavascriptGenerator(
                i18nService);
        return i18nVariableJavascriptGenerator.getResourceBundleJsonByGroup(WORKFLOW_PROPERTIES_GROUP);
    }

    /**
     * Get a list of {@link ResourceBundle}s
     * @param bundleNames The set of bundle names
     * @return The list of {@link ResourceBundle}s
     */
    public List<ResourceBundle> getClasspathBundles(Set<String> bundleNames) {
        // the i18n service is looked up on every call
        I18nService i18nService = ServiceRegistry.getDefault().lookup(I18nService.class);
        if (i18nService == null) {
            LOGGER.warn(NULL_I18NSERVICE_FROM_SERVICEREGISTRY);
            // This returns an immutable empty list, while the normal path returns a mutable
            // ArrayList. Callers must not add to the result.
            return Collections.emptyList();
        }

        List<ResourceBundle> bundles = new ArrayList<ResourceBundle>();
        for (String name : bundleNames) {
            ResourceBundle bundle = i18nService.getClasspathBundle(name);
            // Names without a bundle are skipped silently. The result can therefore be shorter
            // than the input, and its order follows the set's iteration.
            if (bundle != null) {
                bundles.add(bundle);
            }
        }
        return bundles;
    }
}
