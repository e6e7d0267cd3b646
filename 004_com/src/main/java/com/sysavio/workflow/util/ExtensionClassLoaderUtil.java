package com.sysavio.workflow.util;

public class ExtensionClassLoaderUtil {
    
    /**
     * Class loader that allows the caller to inject client provided .class files into 
     * the application for us during processing.  The directory property in the 
     * application.properties file will be searched as topmost Directory to search
     * for the classes.
     *
     * @param className The full name of the class complete with the package name.
     * IE: com.sysavio.workflow.core.extensionsystem.WFSUtil
     * @return The class definition loaded by the ClassLoader
     * @throws Exception
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Class loadClass(String className) throws Exception {
        // This class's own loader is the parent, so application classes resolve from it before the
        // client jars.
        ClassLoader parent = ExtensionClassLoaderUtil.class.getClassLoader();
        
        return loadClass(parent, className);
    }
    
	/** Class loader that allows the caller to inject client provided .class files into 
	 * the application for us during processing.  The directory property in the 
	 * application.properties file will be searched as topmost Directory to search
	 * for the classes.
	 * @param parent The parent class loader, this value cannot be null.
	 * @param className The full name of the class complete with the package name.
	 * IE: com.sysavio.workflow.core.extensionsystem.WFSUtil
	 * @return The class definition loaded by the ClassLoader
	 * @throws Exception
	 */
	@SuppressWarnings("rawtypes")
    public static Class loadClass(ClassLoader parent, String className) throws Exception {
    	// The directory is read on every call, and each call builds a new loader. Loading the same
    	// jar-only class twice yields distinct Class objects.
    	final String dir = ApplicationProperties.getInstance()
    	                        .getProperty(ApplicationPropertyKeys.CLIENT_CLASSES_DIRECTORY);
		ClassLoader loader = new ClientExtensionClassLoader(dir, parent);
		Class clazz = loader.loadClass(className);
		
		return clazz;
	}
}
