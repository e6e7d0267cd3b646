package com.sysavio.workflow.driver.template;

import com.google.common.base.Throwables;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.internal.ReplicatedSimpleCache;
import com.sysavio.workflow.core.util.Configuration;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * wrap SimpleCache to provide template-related interfaces
 * 
 */
public class TemplateCache extends ReplicatedSimpleCache<WorkflowTemplate> implements ITemplateCache {
	private static final Logger LOGGER = Logger.getLogger(TemplateCache.class);

	public TemplateCache(Configuration config) {
		// Name and size come from the template.cache.name and template.cache.size keys.
		super(config.getString("template.cache.name"), config.getInteger("template.cache.size"));
	}

	public TemplateCache(String name, int maxSize) {
		super(name, maxSize);
	}

	private static String getServiceName(ResourceBundle bundle) {
		return bundle.getString("template.cache.name");
	}

	public static TemplateCache createTemplateCache() {
		// Loads the bundle named after this package plus ".service". A missing bundle or key
		// throws MissingResourceException.
		ResourceBundle bundle = ResourceBundle.getBundle(TemplateCache.class.getPackage().getName() + ".service");
		Configuration configuration = Configuration.build(bundle);
		return new TemplateCache(configuration);
	}

	public static String getDefaultServiceName() {
		// Reads the same key as the Configuration constructor, so this name matches the cache
		// createTemplateCache builds.
		ResourceBundle bundle = ResourceBundle.getBundle(TemplateCache.class.getPackage().getName() + ".service");
		return getServiceName(bundle);
	}

	/**
	 * Cache a template into local and distributed memory (as we need).
	 * <p/>
	 * 
	 * @param notifyOthers
	 *        True to broadcast notification of newly-added element to other nodes in the cluster so that they may get
	 *        it. False not to.
	 * @param template
	 */
	public void cache(WorkflowTemplate template, boolean notifyOthers) {
		// A null template fails at getId below, after this log line.
		LOGGER.debug("Adding to cache " + template);
		try {
			LOGGER.debug("Reloading template to local cache:  " + template.getId());
			// Entries are keyed by template id, the same key uncache and get use.
			super.add(template.getId(), template, notifyOthers);
		} catch (StackOverflowError error) {
			Throwable rootCause = Throwables.getRootCause(error);
			LOGGER.error("Fail to add the template into cache:", rootCause);
			throw new TemplateReaderException("Fail to add the template into cache:", rootCause);
		}
	}

	public void uncache(long templateId) {
		LOGGER.debug("Removing template from local cache: " + templateId);
		super.remove(templateId);
	}

	public WorkflowTemplate get(long key) {
		return super.get(key);
	}

}
