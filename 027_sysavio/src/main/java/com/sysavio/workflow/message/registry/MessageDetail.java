package com.sysavio.workflow.message.registry;

import com.sysavio.workflow.message.IMessageUID;

/**
 * A registered message UID with the system id of the device that declared it.
 */
public class MessageDetail {

    private final IMessageUID messageUID;
    private final String deviceSystemId;

    public MessageDetail(IMessageUID messageUID, String deviceSystemId) {
        this.messageUID = messageUID;
        this.deviceSystemId = deviceSystemId;
    }

    public IMessageUID getMessageUID() {
        return messageUID;
    }

    public String getDeviceSystemId() {
        return deviceSystemId;
    }
}
