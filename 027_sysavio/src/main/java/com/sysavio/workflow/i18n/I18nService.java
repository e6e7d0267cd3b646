package com.sysavio.workflow.i18n;

import com.sysavio.neptune.i18n.common.MessageBundle;
import com.sysavio.neptune.i18n.service.I18nResourceService;
import com.sysavio.workflow.core.service.Service;

import java.util.Map;
import java.util.ResourceBundle;

/**
 * I18n service of the workflow: the languages and message bundles of the product, and the
 * resource bundles on the classpath.
 */
public interface I18nService extends Service, I18nResourceService {

	Map<String, String> getAvailableLanguageMap();

	MessageBundle getMessageBundleInstance();

	/**
	 * @return the message of the key in the classpath bundle, or "" when there is none
	 */
	String getClasspathMessage(String key, String baseName);

	/**
	 * @return the classpath bundle of the base name, or null when there is none
	 */
	ResourceBundle getClasspathBundle(String baseName);
}
