/*
 * Checks whether a user may be assigned a task, or may assign one, by running every validator that
 * plugins contribute to the "taskAssignmentValidator" extension point of the
 * "com.sysavio.workflow.ui" plugin. Each check first activates that plugin, then loads and
 * instantiates one validator per available extension, and calls them one after another with the
 * same user name and tokens. A validator rejects the user by throwing
 * TaskAssignmentValidationException, which ends the loop and reaches the caller. An extension that
 * cannot be loaded is logged and skipped, and start and stop do nothing.
 */
package com.sysavio.workflow.driver.task.internal;

import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.driver.task.ITaskAssignmentValidationService;
import com.sysavio.workflow.driver.task.ITaskAssignmentValidator;
import com.sysavio.workflow.driver.task.TaskAssignmentValidationException;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.java.plugin.PluginLifecycleException;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.registry.PluginRegistry;

public class TaskAssignmentValidationService implements ITaskAssignmentValidationService {

    private static final Logger  logger          = Logger.getLogger(TaskAssignmentValidationService.class);

    private static final String  UI_PLUGIN       = "com.sysavio.workflow.ui"; //$NON-NLS-1$

    private static final String  EXTENSION_POINT = "taskAssignmentValidator";    //$NON-NLS-1$

    @Override
    public String getServiceName() {
        return "task-assignment-validation-service"; //$NON-NLS-1$
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void validateTaskAssignee(
            final String userName, 
            final Collection<CustomToken> tokens) throws TaskAssignmentValidationException {
        // Null, empty and whitespace-only names are rejected before any plugin work is done.
        if ((userName == null) || (userName.trim().isEmpty() == true)) {
            throw new IllegalArgumentException("The user name cannot be blank."); //$NON-NLS-1$
        }

        // Validators are looked up again on every call; nothing is cached between calls.
        final Collection<ITaskAssignmentValidator> validators = getValidators();
        for (final ITaskAssignmentValidator validator : validators) {
            // The first validator to throw stops the loop, so later validators do not run for this
            // call.
            validator.validateTaskAssignee(userName, tokens);
        }
    }

    @Override
    public void validateTaskAssigner(
            final String userName, 
            final Collection<CustomToken> tokens) throws TaskAssignmentValidationException {
        if ((userName == null) || (userName.trim().isEmpty() == true)) {
            throw new IllegalArgumentException("The user name cannot be blank."); //$NON-NLS-1$
        }

        final Collection<ITaskAssignmentValidator> validators = getValidators();
        for (final ITaskAssignmentValidator validator : validators) {
            validator.validateTaskAssigner(userName, tokens);
        }
    }

    private Collection<ITaskAssignmentValidator> getValidators() {
        final Collection<ITaskAssignmentValidator> validators = new ArrayList<ITaskAssignmentValidator>();

        final PluginManager pluginManager = Platform.getPlatform().getPluginManager();
        final PluginRegistry registry = pluginManager.getRegistry();
        try {
            // This call activates the UI plugin and its result is not used; if activation throws
            // PluginLifecycleException, the empty list is returned and no validator runs.
            pluginManager.getPlugin(UI_PLUGIN);
            final ExtensionPoint extensionPoint = registry.getExtensionPoint(UI_PLUGIN, EXTENSION_POINT);
            for (final Extension extension : extensionPoint.getAvailableExtensions()) {
                try {
                    // Each extension is loaded on its own, so one that fails does not stop the
                    // others from loading.
                    validators.add(getValidator(pluginManager, extension));
                }
                catch (final Exception e) {
                    logger.warn("Cannot load " + ITaskAssignmentValidator.class.getName() + " implemenation from plugin " + extension.getDeclaringPluginDescriptor().getId(), e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            }
        }
        catch (final PluginLifecycleException e) {
            logger.warn(e);
        }

        return validators;
    }

    private ITaskAssignmentValidator getValidator(final PluginManager manager, final Extension extension)
            throws Exception {
        final PluginDescriptor plugin = extension.getDeclaringPluginDescriptor();
        // The class is loaded through the declaring plugin's class loader, so the name resolves
        // against that plugin's classes.
        final ClassLoader loader = manager.getPluginClassLoader(plugin);
        @SuppressWarnings("boxing")
        final Class<?> clazz = loader.loadClass(extension.getParameter("class").valueAsString()); //$NON-NLS-1$
        // The class needs an accessible no-argument constructor; a class that is not a validator
        // fails this cast with ClassCastException, which the caller logs and skips.
        return (ITaskAssignmentValidator) clazz.newInstance();
    }
}
