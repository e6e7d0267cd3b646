package com.sysavio.workflow.core.service.preferences;

import com.sysavio.workflow.core.service.preferences.internal.DefaultUserPreferenceManager;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Standard factory implementation which can be overridden or extended as needed
 * to provide alternate or extended instantiation methods for the
 * UserPreferenceManagerFactory.
 * 
 */
public class UserPreferenceManagerFactory {

    /**
     * Create new instance of UserPreferenceManagerFactory
     * 
     * @return UserPreferenceManagerFactory instance
     */
    public static UserPreferenceManagerFactory newInstance() {
        return new UserPreferenceManagerFactory();
    }

    /**
     * Constructor
     */
    protected UserPreferenceManagerFactory() {
        // EMPTY do nothing
    }

    /**
     * Return new instance of the {@link IUserPreferenceManager}
     * 
     * @return IUserPreferenceManager instance
     */
    public IUserPreferenceManager newUserPreferenceManager() {

        IUserPreferenceManager manager = null;

        // The system property named after the interface's fully qualified name overrides any
        // ServiceLoader provider. When the property is set, a load failure is thrown and there is
        // no fallback.
        String name = IUserPreferenceManager.class.getName();
        String className = System.getProperty(name);

        if (className != null) {
            manager = loadUserPreferenceManager(className);
        } else {
            ServiceLoader<IUserPreferenceManager> loader = ServiceLoader.load(IUserPreferenceManager.class);
            Iterator<IUserPreferenceManager> iterator = loader.iterator();

            // Only the first provider found is used. With none registered, the file-based default
            // is returned, so this method never returns null.
            if (iterator.hasNext()) {
                manager = iterator.next();
            } else {
                manager = new DefaultUserPreferenceManager();
            }
        }

        return manager;
    }

    /**
     * Load the user preference manager
     * 
     * @param className
     *            the preferences manager class name to load
     * @return the loaded preference manager
     */
    private IUserPreferenceManager loadUserPreferenceManager(String className) {
        try {
            // Resolving through the context class loader lets the named class come from the
            // caller's loader. The class needs an accessible no-argument constructor.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> managerClass = Class.forName(className, true, loader);
            return IUserPreferenceManager.class.cast(managerClass.newInstance());
        } catch (Exception e) {
            throw new RuntimeException("Failed to instantiate " + IUserPreferenceManager.class.getName() + " implementation: " + className + ", error: " + e.getLocalizedMessage(), e);
        }
    }
}
