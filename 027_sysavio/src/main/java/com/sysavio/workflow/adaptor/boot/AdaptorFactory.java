/*
 * Registers the messages of a resource type descriptor and then sets up its adaptor, if it has
 * one. The message and adaptor registries come from the default ServiceRegistry. A descriptor
 * flagged as default creates no new adaptor. Instead it adds an optional message identifier and
 * one processor configuration per message to the registry's existing DefaultAdaptor. Any other
 * adaptor class is loaded through the resource type's class loader, instantiated, initialized with
 * the descriptor properties and registered under its class name. Reflective failures are wrapped
 * in AdaptorException and only logged, so one failing plugin does not stop the caller.
 */
package com.sysavio.workflow.adaptor.boot;

import com.sysavio.workflow.adaptor.AdaptorException;
import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.conf.AdaptorConfigurationImpl;
import com.sysavio.workflow.adaptor.conf.IMessageProcessorConfiguration;
import com.sysavio.workflow.adaptor.conf.PluginConfigurationLoader;
import com.sysavio.workflow.adaptor.internal.DefaultAdaptor;
import com.sysavio.workflow.adaptor.messageidentifier.IMessageIdentifier;
import com.sysavio.workflow.adaptor.registry.IAdaptorRegistry;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.registry.IMessageRegistry;
import com.sysavio.workflow.pluginmanager.entities.AdaptorDescriptor;
import com.sysavio.workflow.pluginmanager.entities.MessageDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Registers the messages and adaptors described by resource type descriptors.
 */
class AdaptorFactory
{
    /**
     * Message registry that receives each descriptor's UID and name; set once in the constructor.
     */
    private IMessageRegistry messages;

    private IAdaptorRegistry registry;

    private static final Logger logger = Logger.getLogger(AdaptorFactory.class);

    public AdaptorFactory()
    {
        // Both services are looked up only here, so they must already be in the default registry
        // when a factory is created.
        ServiceRegistry services = ServiceRegistry.getDefault();
        registry = (IAdaptorRegistry)services.lookup(IAdaptorRegistry.class);
        messages = (IMessageRegistry)services.lookup(IMessageRegistry.class);
    }

    /**
     * Registers the messages of the resource type and loads its adaptor, if any.
     *
     * @param rt
     */
    public void registerAdaptorFor(final ResourceTypeDescriptor rt)
    {
        logger.debug("Descriptor : " + rt.getName());

        // Messages are registered for every descriptor, including ones without an adaptor, and
        // before any adaptor is loaded.
        for (String key : rt.getMessages().keySet())
        {
            MessageDescriptor messageDesciptor = rt.getMessages().get(key);
            messages.addMessage(messageDesciptor.getUID(), messageDesciptor.getName());
        }

        // Register the adaptor
        AdaptorDescriptor descriptor = rt.getAdaptor();
        // Without an adaptor descriptor only the message registration above takes effect.
        if (descriptor != null)
        {
            loadAdaptor(descriptor, rt, registry);
        }
    }

    private void loadAdaptor(final AdaptorDescriptor descriptor, final ResourceTypeDescriptor rt,
                                    final IAdaptorRegistry registry)
    {
        String className = descriptor.getAdaptorClass();

        // Default adaptor is special and is only updated.
        if (descriptor.isDefault())
        {
            // The cast requires the registry's default adaptor to be a DefaultAdaptor; otherwise a
            // ClassCastException escapes, because only AdaptorException is caught here.
            updateDefaultAdaptor(descriptor, rt, (DefaultAdaptor)registry.getDefaultAdaptor());
        }
        else
        {
            try
            {
                // Load the adaptor and register it.
                IAdaptor adaptor = getAdaptor(className, rt.getClassLoader(), descriptor.getProperties());
                // Only an adaptor that loaded and initialized is registered, keyed by its class
                // name.
                registry.registerAdaptor(className, adaptor);
            }
            catch (AdaptorException e)
            {
                // Errors are logged and swallowed, so registerAdaptorFor returns normally even
                // when the adaptor is missing.
                logger.error("Error registering adaptor class " + className, e);
            }
        }
    }

    private void updateDefaultAdaptor(final AdaptorDescriptor descriptor, final ResourceTypeDescriptor rt,
                                             final DefaultAdaptor adaptor)
    {
        ClassLoader cl = rt.getClassLoader();

        // Add MessageIdentifier if the class is specified.
        String className;
        className = descriptor.getMessageIdentifierClass();
        // A null or empty identifier class skips this step, but the per-message configurations
        // below are still added.
        if (className != null && className.length() > 0)
        {
            try
            {
                logger.debug("Adding message identifier class " + className);
                IMessageIdentifier id = getMessageIdentifier(className, cl);
                adaptor.addMessageIDClass(id);
            }
            catch (AdaptorException e)
            {
                // A failing identifier is only logged; the configurations are still added.
                logger.error("Error adding message identifier class " + className, e);
            }
        }

        // Add a configuration for each message processor
        Map<String, MessageDescriptor> messages = rt.getMessages();
        // Each message of the resource type gets one configuration, loaded with the plugin's class
        // loader and keyed by a UID built from the descriptor's UID.
        for (String key : messages.keySet())
        {
            MessageDescriptor messageDesciptor = messages.get(key);
            IMessageUID uid = new MessageUIDImpl(messageDesciptor.getUID());
            IMessageProcessorConfiguration conf = new PluginConfigurationLoader().getConfiguration(cl, uid);

            logger.debug("Adding configuration for UID " + uid);
            adaptor.addConfiguration(uid, conf);
        }
    }

    private IAdaptor getAdaptor(final String className, final ClassLoader classLoader,
                                       final Map<String, String> properties) throws AdaptorException
    {
        try
        {
            logger.debug("Registering adaptor:" + className);

            Class idClass = classLoader.loadClass(className);
            // Class.newInstance needs an accessible no-argument constructor. A class that does not
            // implement IAdaptor fails the cast with an uncaught ClassCastException.
            IAdaptor adaptor = (IAdaptor)idClass.newInstance();

            // Initialize the adaptor
            adaptor.init(new AdaptorConfigurationImpl(properties));

            // The adaptor is returned only after init, so callers never see an uninitialized
            // instance.
            return adaptor;
        }
        catch (ClassNotFoundException e)
        {
            // All three reflective failures become AdaptorException with the original cause, which
            // loadAdaptor logs.
            throw new AdaptorException("Adaptor class " + className + " not found.", e);
        }
        catch (InstantiationException e)
        {
            throw new AdaptorException("Error instantiating an object of adaptor class " + className, e);
        }
        catch (IllegalAccessException e)
        {
            throw new AdaptorException("Error instantiating an object of adaptor " + className, e);
        }
    }

    private IMessageIdentifier getMessageIdentifier(final String className,
                                                           final ClassLoader classLoader)
            throws AdaptorException
    {
        try
        {
            // Same reflective pattern as getAdaptor, but the identifier gets no init call or
            // properties.
            Class idClass = classLoader.loadClass(className);

            IMessageIdentifier id = (IMessageIdentifier)idClass.newInstance();
            return id;
        }
        catch (ClassNotFoundException e)
        {
            throw new AdaptorException("Message identifier class " + className + " not found.", e);
        }
        catch (InstantiationException e)
        {
            throw new AdaptorException("Error instantiating an object of message identifier class " + className, e);
        }
        catch (IllegalAccessException e)
        {
            throw new AdaptorException("Error instantiating an object of message identifier class " + className, e);
        }
    }

}
