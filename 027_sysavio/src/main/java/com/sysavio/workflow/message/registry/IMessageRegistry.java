package com.sysavio.workflow.message.registry;

import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.message.IMessageUID;

import java.util.Set;

/**
 * An interface to describe the addition and removal of messages
 * from a remote device.
 */
public interface IMessageRegistry extends Service {
    /**
     * Register a set of IMessageUIDs with a deviceID.
     *
     * @param deviceSystemId the device system ID
     * @param messageUIDs    a set of message UIDs
     */
    void registerMessages(String deviceSystemId, Set<IMessageUID> messageUIDs);

    /**
     * Remove a message registration from a specific device.
     *
     * @param deviceSystemId the device system ID
     */
    void unregisterMessages(String deviceSystemId);

    /**
     * Get the IMessageUID for the messageUID String.
     * If the IMessageUID does not exist then return null.
     *
     * @param messageUID the message UID
     * @return The IMessageUID, or null if no match
     */
    IMessageUID getMessageUID(String messageUID);

    /**
     * Get the deviceID for the messageUID String.
     * If the messageUID does not exist then return null.
     *
     * @param messageUID the message UID
     * @return The deviceId, or null if no match
     */
    String getMessageDeviceID(String messageUID);
}
