package com.sysavio.workflow.pluginmanager.internal;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;
import org.java.plugin.PluginClassLoader;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.standard.StandardPluginClassLoader;

/**
 * Extends the StandardPluginClassLoader of Java Plugin Framework so that the
 * jar files opened by the underlying URLClassLoader are released on close.
 *
 */
public class WatchPointPluginClassLoader extends StandardPluginClassLoader {

    private static final Logger LOGGER = Logger.getLogger(WatchPointPluginClassLoader.class);

    /**
     * Constructor.
     *
     * @param loader
     *            the loader
     */
    public WatchPointPluginClassLoader(final PluginClassLoader loader) {
        super(loader.getPluginManager(), loader.getPluginDescriptor(), loader.getParent());
    }

    /**
     * Constructor.
     *
     * @param loader
     *            the loader
     * @param descriptor
     *            the descriptor
     */
    public WatchPointPluginClassLoader(final PluginClassLoader loader, final PluginDescriptor descriptor) {
        super(loader.getPluginManager(), descriptor, loader.getParent());
    }

    /**
     * Closes the superclass first, then reads private URLClassLoader fields by reflection to close
     * each open JarFile so the jar files are released. Any failure, including a JVM without these
     * fields, is logged as a warning and never propagated.
     */
    @Override
    public void close() throws IOException {
        super.close();
        /* Try to release any file locks if they are open jar file readers */
        try {
            /* We are working with the SUN JVM, get the classPath reader and the jar loaders */
            final Field urlClassPathField = fetchWriteableField(URLClassLoader.class, "ucp");
            // A null field means this JVM has no such field, so there is nothing more to release.
            if (urlClassPathField == null)
                return;
            final Object sunURLClassPath = urlClassPathField.get(this);
            final Field loaders = fetchWriteableField(sunURLClassPath.getClass(), "loaders");
            if (loaders == null)
                return;
            final Object jarLoaders = loaders.get(sunURLClassPath);
            // The loaders value is assumed to be a Collection; any other type makes the cast
            // throw, which the outer catch logs.
            for (final Object jarLoader : Collection.class.cast(jarLoaders)) {
                final Field loader = fetchWriteableField(jarLoader.getClass(), "jar");
                if (loader == null)
                    continue;
                Object jarFile = null;
                try {
                    // If the field cannot be read, the error is logged at debug level and this
                    // loader is skipped.
                    jarFile = loader.get(jarLoader);
                } catch (final Exception e) {
                    LOGGER.debug("Failed to get the jar file " + jarFile + ", it might have been closed.", e);
                }
                if (jarFile == null)
                    continue;
                if (jarFile instanceof JarFile) {
                    LOGGER.debug("Found jarFile loader for file " + jarFile + ", try to release it");
                    JarFile.class.cast(jarFile).close();
                }
            }
        } catch (final Throwable t) {
            LOGGER.warn("Fail to hack the URLClassLoader close method, it might not a SUN JVM", t);
        }

    }

    /**
     * Returns the field declared directly on clazz, made accessible, or null if it is absent or
     * access is denied. Inherited fields are not found. Other exceptions from setAccessible reach
     * the caller.
     */
    private Field fetchWriteableField(final Class clazz, final String fieldName) {
        try {
            final Field urlClassPathField = clazz.getDeclaredField(fieldName);
            urlClassPathField.setAccessible(true);

            return urlClassPathField;
        } catch (NoSuchFieldException | SecurityException e) {
            return null;
        }
    }
}
