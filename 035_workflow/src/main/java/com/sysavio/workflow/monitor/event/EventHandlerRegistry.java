/*
 * Discovers colleague classes declared as extensions of the colleague extension point,
 * instantiates each through its declaring plugin's class loader, and registers it with the shared
 * DefaultMediator. start() must run before any registerEventHandler call, because it creates the
 * set that records registered colleagues. stop() unregisters each recorded colleague and then
 * empties that set.
 */
package com.sysavio.workflow.monitor.event;

import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.IMediator;
import com.sysavio.workflow.core.lifecycle.Platform;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginDescriptor;

public class EventHandlerRegistry implements IEventHandlerRegistry {
	private Set<IColleague> colleagues;
	private static final Logger LOGGER = Logger.getLogger(EventHandlerRegistry.class);
	
	@Override
	public void start() {
		// Recreated on every start, so a restart begins with an empty record.
		colleagues = new HashSet<IColleague>();
		registerEventHandlers();
	}
	
	@Override
	public void stop() {
		unregisterEventHandlers();
		// Cleared only after unregisterEventHandlers has used the set to reach the mediator.
		colleagues.clear();
	}

	@Override
	public String getServiceName() {
		return this.getClass().getSimpleName();
	}

	@Override
	public void registerEventHandler(IColleague colleague) {
		IMediator mediator = DefaultMediator.getInstance();
		mediator.register(colleague);
		// Recorded so that stop() can unregister it later; an equal colleague is stored only once
		// in the HashSet.
		colleagues.add(colleague);
	}

	@Override
	public void unregisterEventHandler(IColleague colleague) {
		DefaultMediator.getInstance().unregister(colleague);
	}

	private void registerEventHandlers() {
		PluginManager pm = Platform.getPlatform().getPluginManager();
        try {
            // If no such point is defined, this throws IllegalArgumentException, which the catch
            // below logs.
            ExtensionPoint ep = pm.getRegistry().getExtensionPoint("com.sysavio.workflow", "colleague");
            for (Extension e : ep.getAvailableExtensions()) {
                PluginDescriptor plugin = e.getDeclaringPluginDescriptor();
                // Loading through the declaring plugin's loader lets the class resolve whatever
                // that plugin can see.
                ClassLoader cl = pm.getPluginClassLoader(plugin);
                registerEventHandler(e,cl);
            }
            
        } catch (IllegalArgumentException e) {
        	LOGGER.warn("Extension point for IColleague implementations does not exist, old plugin definition?");
        }		
	}
		
	private void registerEventHandler(Extension e, ClassLoader loader){
		try {

			String className = e.getParameter("class").valueAsString();
			
			Class<?> clazz = loader.loadClass(className);
			// A failure here, such as a missing no-argument constructor or a class that is not an
			// IColleague, falls to the Throwable catch, so only this extension is skipped.
			IColleague c = (IColleague) clazz.newInstance();
			// Used only in the debug message below.
			String topics = e.getParameter("topics").valueAsString();
			
			LOGGER.debug("Created colleague " + c.getClass().getName() + " with " + topics);

			registerEventHandler(c);
			
		} catch (Throwable ex) {
            LOGGER.warn("Colleague could not be registered for extension " + e, ex);
		}
	}

	private void unregisterEventHandlers() {
		for(IColleague c : colleagues){
            unregisterEventHandler(c);
		}
	}
}
