package com.sysavio.workflow.util;

/**
 * Loads classes from the jars in the CLIENT_CLASSES_DIRECTORY property.
 */
public class ExtensionClassLoaderUtil {

    /**
     * Load the class given by the parameter classToLoad
     * 
     * @param className
     *            - The absolute name of the class
     * @return
     * @throws Exception
     */
    public static Class<?> loadClass(String className) throws Exception {
        ClassLoader parent = ExtensionClassLoaderUtil.class.getClassLoader();
        return loadClass(parent, className);
    }
    
    /**
     * Load the class given by the parameter, with the parent classloader as defined by the parameter.
     * 
     * @param parent - The parent class loader to use.
     * @param className
     *            - The absolute name of the class
     * @return
     * @throws Exception
     */
    public static Class<?> loadClass(ClassLoader parent, String className) throws Exception {
        // The first call to getInstance may throw IOException while the properties load.
        String dir = ApplicationProperties.getInstance().getProperty(ApplicationPropertyKeys.CLIENT_CLASSES_DIRECTORY);
        // A new loader per call, so loading the same jar class twice gives two distinct Class
        // objects. Classes the parent can see come from the parent.
        ClassLoader loader = new ClientExtensionClassLoader(dir, parent);
        Class<?> clazz = loader.loadClass(className);
        return clazz;
    }

}
