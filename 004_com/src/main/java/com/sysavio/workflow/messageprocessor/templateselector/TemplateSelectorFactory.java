package com.sysavio.workflow.messageprocessor.templateselector;

import com.sysavio.workflow.util.ApplicationProperties;
import com.sysavio.workflow.util.ClientExtensionClassLoader;

/**
 * A Factory class to create objects that implement ITemplateSelector interface. 
 * <p>
 * ClientExtensionClassLoader will be used to load any class which is not part of the default distribution
 * (i.e. user defined template selector code).
 */
public class TemplateSelectorFactory {



    /**
     * Instances come only from createInstance, which returns a new factory on every call rather
     * than a shared one.
     */
    private TemplateSelectorFactory() {}
    
    /**
     * Factory method to get a new instance of the TemplateSelectorFactory.
     * @return new TemplateSelectorFactory instance
     */
    public static TemplateSelectorFactory createInstance() {
        return new TemplateSelectorFactory();
    }
    
    /**
     * Creates a new instance of ITemplateSelector of the given class name.
     * 
     * @param className name of the class from which new object is to be initialized
     * @return new ITemplateSelector instance
     * @throws TemplateSelectorClassLoadException if class cannot be found, instantiated etc.
     */
    public ITemplateSelector getTemplateSelector(String className) throws TemplateSelectorClassLoadException {
        // A null or empty name skips loading and gives the built-in default.
        if (className == null || className.length() == 0) {
            return new DefaultTemplateSelector();
        }
        ITemplateSelector selector = null;
        try {
            String dir = ApplicationProperties.getInstance().getProperty("clientClassesDirectory");
            // A new loader is built on every call from the configured client classes directory and
            // this class's own loader.
            ClassLoader loader = new ClientExtensionClassLoader(dir, this.getClass().getClassLoader());
            Class clazz = loader.loadClass(className);
            // The class needs a public no-argument constructor. A class that does not implement
            // ITemplateSelector fails at the cast below.
            Object obj = clazz.newInstance();
            selector = (ITemplateSelector)obj;
            return selector;
        } catch(Exception e) {
            // Every failure, including a failed cast, is wrapped with the requested class name.
            throw new TemplateSelectorClassLoadException("Failed to load the selector class: "
                + className, e);     
        }
    }    
}
