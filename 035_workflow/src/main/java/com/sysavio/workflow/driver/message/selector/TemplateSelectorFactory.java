package com.sysavio.workflow.driver.message.selector;

import com.sysavio.workflow.messageprocessor.templateselector.ITemplateSelector;
import com.sysavio.workflow.util.ApplicationProperties;
import com.sysavio.workflow.util.ClientExtensionClassLoader;

/**
 * A factory for creating TemplateSelector objects.
 */
public class TemplateSelectorFactory {

    /**
     * Instantiates a new template selector factory.
     */
    private TemplateSelectorFactory() {
    }

    /**
     * Creates a new TemplateSelectorFactory object.
     *
     * @return the template selector factory
     */
    public static TemplateSelectorFactory createInstance() {
        // The factory holds no state, so every call returns an independent instance.
        return new TemplateSelectorFactory();
    }

    /**
     * Gets the template selector.
     *
     * @param className the class name
     *
     * @return the template selector
     *
     * @throws TemplateSelectorClassLoadException the template selector class load exception
     */
    public ITemplateSelector getTemplateSelector(String className) throws TemplateSelectorClassLoadException {

        ITemplateSelector selector = null;

        // A null or empty class name falls back to the default selector, which selects by message
        // UID.
        if (className == null || className.length() == 0) {
            // returning the default template selector
            return new DefaultTemplateSelector();
        }

        try {

            // load the selector class from the client classes directory
            String clientExtensionsDirs = ApplicationProperties.getInstance().getProperty("clientClassesDirectory");
            // A new loader is built on every call, with this class's loader as parent, so the
            // client class is loaded and instantiated afresh each time.
            ClassLoader loader = new ClientExtensionClassLoader(clientExtensionsDirs, getClass().getClassLoader());
            Class<?> clazz = loader.loadClass(className);
            // The class needs an accessible no-argument constructor, and it must implement
            // ITemplateSelector or the cast below fails.
            Object obj = clazz.newInstance();
            selector = (ITemplateSelector) obj;

        } catch (Exception ex) {
            // Catching Exception folds missing classes, constructor failures and failed casts into
            // one checked exception that names the class.
            throw new TemplateSelectorClassLoadException("Failed to load the selector class: " + className, ex);
        }

        return selector;
    }
}
