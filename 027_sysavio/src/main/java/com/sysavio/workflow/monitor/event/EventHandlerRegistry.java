package com.sysavio.workflow.monitor.event;

import com.sysavio.watchpoint.boot.Platform;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.IMediator;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginDescriptor;

/**
 * Workflow event handler registry. This registry registers the 
 * {@link IColleague} implementations declared as extensions of the "colleague"
 * extension point with the mediator, so that they receive event notifications.
 * <br><br>
 * Each extension provides a "class" parameter with the name of the
 * {@link IColleague} implementation and a "topics" parameter.
 * @see IColleague
 * 
 */
public class EventHandlerRegistry implements IEventHandlerRegistry {
	// Set of mediator colleague instances
	private Set<IColleague> colleagues;	
	
	private static final Logger logger = Logger.getLogger(EventHandlerRegistry.class);
	
	@Override
	public void start() {
		// A fresh set on each start keeps colleagues from an earlier start/stop cycle out. start()
		// must run before stop(), since the set is only created here.
		colleagues = new HashSet<IColleague>();
		registerEventHandlers();		
	}

	@Override
	public void stop() {
		unregisterEventHandlers();
		// Only colleagues registered by this instance are unregistered; clearing afterwards lets a
		// later start() begin empty.
		colleagues.clear();
	}	
	
	@Override
	public String getServiceName() {
		return this.getClass().getSimpleName();
	}

	/*
	 * Loop through plugins to find the colleague extension.
	 */
	private void registerEventHandlers() {
        PluginManager pm = Platform.getPlatform().getPluginManager();  
        
        try {
	        ExtensionPoint ep = pm.getRegistry().getExtensionPoint("com.sysavio.workflow", "colleague");
	        for (Extension e : ep.getAvailableExtensions()) {
	        	PluginDescriptor plugin = e.getDeclaringPluginDescriptor();
	    		// The implementation class lives in the declaring plugin, so it is loaded through
	    		// that plugin's class loader and not this class's own.
	    		ClassLoader cl = pm.getPluginClassLoader(plugin);
	    		registerEventHandler(e, cl);
	        }
        } catch (IllegalArgumentException e) {
        	// A missing extension point leaves the registry empty instead of failing start().
        	logger.warn("Extension point for IColleague implementations does not exist, old plugin definition?");
        }
	}

    /*
     * Create colleague.
     */
    private void registerEventHandler(Extension e, ClassLoader loader) {
    	IMediator mediator = DefaultMediator.getInstance();
    	
    	try {
	    	// Get configuration
			String className = e.getParameter("class").valueAsString();
			Class<?> clazz = loader.loadClass(className);
	    	IColleague c = (IColleague) clazz.newInstance();
			// Topics are read before registering, so a failure here means the colleague is never
			// registered or tracked.
			String topics = e.getParameter("topics").valueAsString();
			logger.debug("Created colleague " + c.getClass().getName() + " with " + topics);

	    	// Add to mediator
			mediator.register(c);
			
			// Keep reference to colleague
			colleagues.add(c);
    	} catch (Throwable t) {
    		// Catching Throwable keeps one bad extension, such as a missing class, the wrong type
    		// or no no-arg constructor, from stopping the rest of the loop.
    		logger.warn("Colleague could not be registered for extension " + e, t);
    	}    	
    }
    
    /*
     * Remove colleagues from mediator.
     */
    private void unregisterEventHandlers() {
    	IMediator mediator = DefaultMediator.getInstance();
    	
    	for (IColleague c: colleagues) {
    		mediator.unregister(c);
    	}
	}
}
