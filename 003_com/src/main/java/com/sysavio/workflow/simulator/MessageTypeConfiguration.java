package com.sysavio.workflow.simulator;

/**
 * A message type of the simulator configuration (MessageTypeN.*): its name, the file its
 * content was read from, the content, the SOAP action to send it with and whether an
 * attachment may be added.
 */
public class MessageTypeConfiguration {

    private final String messageType;
    private final String messageFilePath;
    private final String messageContent;
    private final String soapAction;
    private boolean attachmentAllowed;

    public MessageTypeConfiguration(String messageType, String messageFilePath, String messageContent,
            String soapAction) {
        this.messageType = messageType;
        this.messageFilePath = messageFilePath;
        this.messageContent = messageContent;
        this.soapAction = soapAction;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getMessageFilePath() {
        return messageFilePath;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public String getSoapAction() {
        return soapAction;
    }

    public boolean isAttachmentAllowed() {
        return attachmentAllowed;
    }

    public void setAttachmentAllowed(boolean attachmentAllowed) {
        this.attachmentAllowed = attachmentAllowed;
    }
}
