package com.sysavio.workflow.messageprocessor.templateselector.internal;

import com.sysavio.workflow.messageprocessor.templateselector.DefaultTemplateSelector;
import com.sysavio.workflow.messageprocessor.templateselector.ITemplateSelector;
import com.sysavio.workflow.messageprocessor.templateselector.TemplateSelectorClassLoadException;
import com.sysavio.workflow.util.ApplicationProperties;
import com.sysavio.workflow.util.ClientExtensionClassLoader;

/**
 * Factory to get the ITemplateSelector.
 * <p/>
 * If no custom class is supplied then the default TemplateSeletor is used.
 */
public class TemplateSelectorFactory {
    /**
     * Private constructor.
     */
    private TemplateSelectorFactory() {
    }

    /**
     * Create an instance of the factory.
     *
     * @return Instance of this factory
     */
    public static TemplateSelectorFactory createInstance() {
        return new TemplateSelectorFactory();
    }

    /**
     * Return an instance of the class required to override the ITemplateSelector.
     *
     * @param className The name of the class to create an instance of (null or empty string for the default).
     * @return TemplateSelector instance
     * @throws TemplateSelectorClassLoadException if class cannot be loaded
     */
    public ITemplateSelector getTemplateSelector(String className) throws TemplateSelectorClassLoadException {
        ITemplateSelector templateSelector = null;
        // Only null or a zero-length name selects the default. A blank name such as " " is still
        // passed to the class loader.
        if (className == null || className.length() == 0) {
            templateSelector = new DefaultTemplateSelector();
        } else {
            try {
                final String clientClasspath = ApplicationProperties.getInstance().getProperty("clientClassesDirectory");
                // A new loader is built on every call. It reads from the configured client classes
                // directory, with this class's loader as its parent.
                ClassLoader classLoader = new ClientExtensionClassLoader(clientClasspath, getClass().getClassLoader());
                Class<?> methodNameClass = classLoader.loadClass(className);
                // The class needs an accessible no-argument constructor.
                Object instance = methodNameClass.newInstance();
                templateSelector = (ITemplateSelector) instance;
            } catch (Exception e) {
                throw new TemplateSelectorClassLoadException("Failed to load the selector class: " + className, e);
            }
        }
        return templateSelector;
    }
}
