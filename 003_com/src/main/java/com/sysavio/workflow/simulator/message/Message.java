package com.sysavio.workflow.simulator.message;

import java.io.Serializable;
import java.util.Date;

/**
 * This class encapsulates the data used by the WFS simulator.
 * 
 * This class is an asset of the work flow simulator and should not be accessed
 * by external clients.
 */
public class Message implements Serializable {

    /**
     * Unique version ID for this Serializable class.
     */
    private static final long serialVersionUID = -71210991513967481L;

    /**
     * Counter used to generate unique Message IDs. Used by the
     * generateMessageId() method.
     */
    private static int messageCounter = 0;

    /**
     * The unique ID of this message. This ID is generated from the value of the
     * messageCounter that is incremented each time a new Message object is
     * created (counter reset after it reaches MAX_INT).
     */
    private int id;

    /**
     * The text content of this Message.
     */
    private String content;

    /**
     * If this message has an attachment, it will be contained in this file.
     */
    private String attachmentFile = null;

    /**
     * The timestamp that this message was either sent (outgoing) or responded
     * to (response message).
     */
    private Date timeStamp;

    /**
     * The type of MessageData (Outgoing, Incoming, or Response).
     */
    private MessageType type;

    /**
     * If this Message is used to automatically trigger another Message, this
     * field will be set to the ID of the automatically sent Message.
     */
    private int autoResponseId = -1;

    /**
     * Instantiates a new message. This message will be used to hold the data
     * received when sending a Message Request to a server.
     */
    public Message() {
    }

    /**
     * Instantiates a new message with the specified data
     * 
     * @param content
     *            this message content.
     * @param date
     *            the time stamp that this message was sent.
     * @param type
     *            the type of this message (Incoming, Outgoing, or Response).
     */
    public Message(String content, Date date, MessageType type) {
        // IDs come from one static counter shared by all instances, so each message built here
        // gets the next ID in this JVM.
        this.id = generateMessageId();
        this.content = content;
        this.timeStamp = date;
        this.type = type;
    }

    /**
     * Instantiates a new received message with the specified data. This
     * constructor is used to create a Response Message.
     * 
     * @param content
     *            the content of this message.
     * @param date
     *            the time stamp that this message was received.
     * @param sentMessageId
     *            the message id of this message (id of outgoing if this is a
     *            reponse message).
     */
    public Message(String content, Date date, int sentMessageId) {
        // A response takes the ID of the message it answers instead of drawing from the counter.
        // Request and response therefore share an ID, and the counter does not advance.
        this.id = sentMessageId;
        this.content = content;
        this.timeStamp = date;
        this.type = MessageType.Response;
    }

    /**
     * @return the id of this message.
     */
    public int getId() {
        // Returns 0 for a message made with the no-argument constructor until setId is called.
        return id;
    }

    /**
     * @param id
     *            the id of this message.
     */
    public void setId(int id) {
        // Bypasses the counter, so IDs set here can duplicate generated ones.
        this.id = id;
    }

    /**
     * @return the content
     */
    public String getContent() {
        return content;
    }

    /**
     * @param content
     *            the content to set
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * @return the name of the attachment file if this message has an
     *         attachment; <code>null</code> otherwise.
     */
    public String getAttachmentFile() {
        return attachmentFile;
    }

    /**
     * @param messageAttachment
     *            the name of the file attachment to be read and sent when this
     *            message is sent.
     */
    public void setAttachmentFile(String messageAttachment) {
        this.attachmentFile = messageAttachment;
    }

    /**
     * @return whether or not this message currently has a file attachment.
     */
    public boolean hasAttachment() {
        // Only null means no attachment; an empty string counts as an attachment.
        return attachmentFile != null;
    }

    /**
     * @return the timeStamp of this message.
     */
    public Date getTimeStamp() {
        return timeStamp;
    }

    /**
     * @param date
     *            the timeStamp to set
     */
    public void setTimeStamp(Date date) {
        this.timeStamp = date;
    }

    /**
     * @return If this Message is used to automatically trigger another Message,
     *         this field will be set to the ID of the automatically sent
     *         Message.
     */
    public int getAutoResponseId() {
        // Stays -1 until set, meaning no message was sent automatically.
        return autoResponseId;
    }

    /**
     * @param autoResponseId
     *            the autoResponseId to set
     */
    public void setAutoResponseId(int autoResponseId) {
        this.autoResponseId = autoResponseId;
    }

    /**
     * @return the type of this message (Outgoing, Incoming, Response).
     */
    public MessageType getType() {
        return type;
    }

    /**
     * @param messageType
     *            the messageType to set
     */
    public void setType(MessageType messageType) {
        this.type = messageType;
    }

    /**
     * Handles updating the unique message ID counter to generate message IDs.
     * 
     * @return the ID to use for this newly created message.
     */
    private static synchronized int generateMessageId() {
        // The counter runs 1..Integer.MAX_VALUE and then wraps to 1. It never yields 0 or a
        // negative value, and IDs repeat after a wrap. Class-level synchronization keeps
        // concurrent constructors from receiving the same value.
        messageCounter = messageCounter == Integer.MAX_VALUE ? 1
                : messageCounter + 1;
        return messageCounter;
    }

}
