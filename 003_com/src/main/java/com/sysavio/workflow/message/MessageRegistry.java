/*
 * Keeps a thread-guarded map from message UID strings to message names. `initialize` fills it from
 * the plugin manager's resource type descriptors. `getMessageUID` turns a stored entry back into
 * an `IMessageUID`, or returns null when the UID is not known. One static lock guards both
 * singleton creation and every map access.
 */
package com.sysavio.workflow.message;

import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.pluginmanager.WatchPointPluginManager;
import com.sysavio.workflow.pluginmanager.entities.MessageDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Message registry.
 */
public class MessageRegistry implements IMessageRegistry, IColleague {

    /** Message UID to Message Name registry */
    private Map<String, String> messages = new HashMap<String, String>();

    /** The singleton */
    private static MessageRegistry instance;

    /** Guards creation of the singleton and updates to the registry */
    private static final Lock lock = new ReentrantLock();

    /** Logger */
    private static final Logger logger = Logger.getLogger(MessageRegistry.class);

    /** Default Constructor */
    private MessageRegistry() {
    }

    /**
     * Get singleton instance of MessageRegistry
     * 
     * @return A MessageRegistry Instance
     */
    public static MessageRegistry getInstance() {
        // The lock is taken on every call, so concurrent first callers still create exactly one
        // instance.
        lock.lock();
        try {
            if (instance == null)
                instance = new MessageRegistry();
        } finally {
            lock.unlock();
        }
        return instance;
    }

    /** Initialize default message uid to name registry */
    public void initialize() {

        List<ResourceTypeDescriptor> descriptors = WatchPointPluginManager.getInstance()
                .getResourceTypeDescriptors();

        for (ResourceTypeDescriptor descriptor : descriptors) {

            // This local map is the descriptor's own and shadows the registry field of the same
            // name; entries reach the registry only through `addMessage`.
            Map<String, MessageDescriptor> messages = descriptor.getMessages();
            Iterator iterator = messages.keySet().iterator();
            while (iterator.hasNext()) {

                String key = iterator.next().toString();
                MessageDescriptor messageDesciptor = messages.get(key);
                // The registry is keyed by the descriptor's UID, not by the key of the descriptor
                // map, so a UID that appears in two descriptors keeps the name that is added last.
                addMessage(messageDesciptor.getUID(), messageDesciptor.getName());
            }
        }
        logger.info("Message Registry Initialized successfully.");
    }

    public void destroy() {
        logger.info("Message Registry destroyed.");
    }

    /**
     * {@inheritDoc}
     */
    public void addMessage(String uid, String name) {
        lock.lock();
        try {
            logger.debug("Adding message with uid " + uid + " and name " + name);
            // `HashMap.put` replaces any earlier name, so re-adding a UID overwrites it.
            messages.put(uid, name);
        } finally {
            lock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    public IMessageUID getMessageUID(String uid) {
        lock.lock();
        try {
            // An unregistered UID yields null, so callers must check the result before using it.
            String name = messages.get(uid);
            if (name == null) {
                return null;
            }
            // A new `MessageUIDImpl` is built on each call; the map itself holds only name
            // strings.
            return new MessageUIDImpl(uid, name);
        } finally {
            lock.unlock();
        }
    }

    /** {@inheritDoc} */
    public String getColleagueName() {
        // The colleague name is the class's fully qualified name.
        return this.getClass().getName();
    }

    /** {@inheritDoc} */
    public ColleaguePriority getColleaguePriority() {
        return ColleaguePriority.NORMAL;
    }

    /** {@inheritDoc} */
    public void receive(WorkflowEvent event) {
    }
}
