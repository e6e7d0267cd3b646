package com.sysavio.workflow.message.registry;

import com.sysavio.workflow.message.IMessageUID;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * The registry of all IMessageUID recieved from the devices
 * associated with this system.
 * <p/>
 * This is used to track the message UID (along with the device it was
 * recieved from) and all the messageUIDs legal for that device.
 * <p/>
 * This class is thread safe
 */
public class MessageRegistry implements IMessageRegistry {
    /**
     * logger
     */
    private static final Logger logger = Logger.getLogger(MessageRegistry.class);

    /**
     * Maps each device system ID to the set of UIDs it last registered. Entries in messagesUIDMap
     * are built from these sets, so both maps are only changed together under the write lock.
     */
    private final Map<String, Set<IMessageUID>> messages;

    /**
     * Maps each UID string to its message and device. A UID has a single owner, so the most recent
     * registration that includes it wins.
     */
    private final Map<String, MessageDetail> messagesUIDMap;

    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    private static final String SERVICE_NAME = "Message Registry";

    /**
     * Create a new MessageRegistry.
     */
    public MessageRegistry() {
        this.messages = new HashMap<String, Set<IMessageUID>>();
        this.messagesUIDMap = new HashMap<String, MessageDetail>();
    }

    /**
     * Register a set of IMessageUIDs with a deviceID.
     *
     * @param deviceSystemId The Id of the device
     * @param messageUIDs    The set of message UIDs of that device
     */
    public void registerMessages(String deviceSystemId, Set<IMessageUID> messageUIDs) {
        lock.writeLock().lock();
        try {
            logger.debug("Adding messages with " + messages);
            // Old UIDs must be removed before the new ones are added. Otherwise a UID present in
            // both the old and new set would be added and then dropped.
            Set<IMessageUID> oldMessages = messages.put(deviceSystemId, messageUIDs);
            if (oldMessages != null) {
                for (IMessageUID oldMessage : oldMessages) {
                    removeIfOwned(deviceSystemId, oldMessage);
                }
            }

            // A null set is stored as the device's value. It still clears the device's previous
            // UIDs from the lookup map.
            if (messageUIDs != null) {
                for (IMessageUID message : messageUIDs) {
                    MessageDetail detail = new MessageDetail(message, deviceSystemId);
                    messagesUIDMap.put(message.getUID(), detail);
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Unregister and clear all messages for a specific device ID.
     *
     * @param deviceSystemId The ID of the device
     */
    public void unregisterMessages(String deviceSystemId) {
        lock.writeLock().lock();
        try {
            // A device that was never registered, or was registered with null, leaves nothing to
            // remove.
            Set<IMessageUID> oldMessages = messages.remove(deviceSystemId);
            if (oldMessages != null) {
                for (IMessageUID uid : oldMessages) {
                    removeIfOwned(deviceSystemId, uid);
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Get the IMessageUID for the messageUID String.
     * If the IMessageUID does not exist then return null.
     *
     * @param uid The UID of the message
     * @return The IMessageUID (null if no match)
     */
    public IMessageUID getMessageUID(String uid) {
        // Each lookup takes the lock separately, so two calls may see different registrations.
        MessageDetail detail = getMessageDetail(uid);
        return detail != null ? detail.getMessageUID() : null;
    }

    /**
     * Get the deviceID for the messageUID String.
     * If the messageUID does not exist then return null.
     *
     * @param uid The UID of the message
     * @return The Device system ID (null if no match)
     */
    public String getMessageDeviceID(String uid) {
        MessageDetail detail = getMessageDetail(uid);
        return detail != null ? detail.getDeviceSystemId() : null;
    }

    /**
     * We don't do any initialization when starting.
     */
    public void start() {
    }

    /**
     * When stopping clear out the cached messages and device IDs.
     */
    public void stop() {
        // Both maps are cleared under one write lock, so no reader sees one map emptied and the
        // other not.
        lock.writeLock().lock();
        try {
            messages.clear();
            messagesUIDMap.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Simply return the service name
     *
     * @return String
     */
    public String getServiceName() {
        return SERVICE_NAME;
    }

    /**
     * Remove the lookup entry for a UID only while it still belongs to the given device.
     * Must be called under the write lock.
     *
     * @param deviceSystemId The ID of the device
     * @param message        The message UID to remove
     */
    private void removeIfOwned(String deviceSystemId, IMessageUID message) {
        MessageDetail detail = messagesUIDMap.get(message.getUID());
        if (detail != null) {
            String owner = detail.getDeviceSystemId();
            if (deviceSystemId == null ? owner == null : deviceSystemId.equals(owner)) {
                messagesUIDMap.remove(message.getUID());
            }
        }
    }

    /**
     * Get the MessageDetail for the messageUID String.
     * If the IMessageUID does not exist then return null.
     *
     * @param uid The UID of the message
     * @return the {@link MessageDetail} (null if no match)
     */
    private MessageDetail getMessageDetail(String uid) {
        MessageDetail detail = null;
        // Lookups can share the read lock, but they wait for any writer. They never see a set that
        // is only half replaced.
        lock.readLock().lock();
        try {
            detail = messagesUIDMap.get(uid);
        } finally {
            lock.readLock().unlock();
        }
        return detail;
    }
}
