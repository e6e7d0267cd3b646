/*
 * Carries one workflow message: an identifier, optional key and origin keys, a type, a payload of
 * named parameters, an optional command, an attachment, a source, a reply destination and a
 * publish timestamp. Values live in two separate stores. The payload holds ordinary parameters and
 * the error text. The command holds metadata such as the create id, priority, rate-limiter bypass
 * flag and source component. Command-backed setters do nothing and getters return an empty string
 * when no command is set, so a command must be attached before those values are written.
 */
package com.sysavio.workflow.message;

import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.ISource;
import com.sysavio.workflow.message.producer.ComponentType;
import com.sysavio.workflow.message.util.StringUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkflowMessage implements Serializable {
    private static final long serialVersionUID = -5033284231280350895L;

    /**
     * Payload parameter name for the error text; because it lives in the payload, it also appears
     * in getParameters and can be checked by match.
     */
    public static final String ERROR_PARAMETER_KEY = "error-message";

    protected IMessageUID uid;
    protected IMessageKey key;
    protected IMessageKey origin;
    protected WorkflowPayload payload;
    protected IMessageAttachment attachment;
    protected ISource source;
    protected IDestination responseDestination;
    protected MessageType type;
    protected WPCLCommand command;
    /**
     * Milliseconds since the epoch when the message was published; 0 means never stamped, which
     * getDelayTime treats as no delay.
     */
    private long publishedTime;

    public WorkflowMessage(IMessageUID uid) {
        this(uid, null, MessageType.control);
    }

    public WorkflowMessage(IMessageUID uid, IMessageKey key) {
        this(uid, key, MessageType.control);
    }

    public WorkflowMessage(IMessageUID uid, MessageType type) {
        this(uid, null, type);
    }

    public WorkflowMessage(IMessageUID uid, IMessageKey key, MessageType type) {
        this.key = key;
        this.uid = uid;
        this.type = type;
        // Each constructor starts with an empty payload, so getParameterValue and putValue can be
        // called right away.
        payload = new WorkflowPayload();
    }

    /**
     * Only this constructor sets origin; there is no setter, so origin is fixed once the message
     * is built.
     */
    public WorkflowMessage(IMessageUID uid, IMessageKey key, IMessageKey origin, MessageType type) {
        this.uid = uid;
        this.key = key;
        this.origin = origin;
        this.type = type;
        payload = new WorkflowPayload();
    }

    public IMessageUID getMessageUID() {
        return uid;
    }

    public void setMessageUID(IMessageUID uid) {
        this.uid = uid;
    }

    public IMessageKey getKey() {
        return key;
    }

    public void setKey(IMessageKey key) {
        this.key = key;
    }

    public IMessageKey getOrigin() {
        return origin;
    }

    public WorkflowPayload getPayload() {
        return payload;
    }

    public void setPayload(WorkflowPayload payload) {
        // A null argument is swapped for an empty payload, so later parameter calls made through
        // this setter never see a null payload.
        if (payload == null) {
            payload = new WorkflowPayload();
        }
        this.payload = payload;
    }

    @Deprecated
    public String getValue(String name) {
        return payload.getValue(name);
    }

    public Object getParameterValue(String name) {
        return payload.getParameterValue(name);
    }

    /**
     * Return the complete parameter map, the returned map is just a new created
     * map which has the same parameter set of the current message payload.
     * Update any element from this map will not impact the payload.
     */
    public Map<String, Object> getParameters() {
        // Each value is read through getParameterValue, so the copy holds exactly what single
        // lookups would return.
        Map<String, Object> parameters = new HashMap<String, Object>();
        for (String name : payload.getParameterNames()) {
            parameters.put(name, getParameterValue(name));
        }
        return parameters;
    }

    public void putValue(String name, String value) {
        payload.putValue(name, value);
    }

    public void putValue(String name, Object object) {
        payload.putValue(name, object);
    }

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public WPCLCommand getCommand() {
        return command;
    }

    public void setCommand(WPCLCommand command) {
        this.command = command;
    }

    public IMessageAttachment getAttachment() {
        return attachment;
    }

    public void addAttachment(IMessageAttachment attachment) {
        // Only one attachment is kept; a second call replaces the first.
        this.attachment = attachment;
    }

    public ISource getSource() {
        return source;
    }

    public void setSource(ISource source) {
        this.source = source;
    }

    public IDestination getResponseDestination() {
        return responseDestination;
    }

    public void setResponseDestination(IDestination responseDestination) {
        this.responseDestination = responseDestination;
    }

    /**
     * This method try to match the parameter of this message and the given
     * parameters. If any of the given parameters does not match the value in
     * this message, then return false, otherwise return true. If the given
     * parameter map is null or empty, then return false.
     */
    public boolean match(Map<String, Object> parameters) {
        // A null or empty filter is treated as no match rather than as match-all.
        if (parameters == null || parameters.isEmpty())
            return false;
        for (String name : parameters.keySet()) {
            Object value = parameters.get(name);
            // Entries are compared with equals against the payload value, and the first mismatch
            // ends the loop; a filter {status=done} passes against a payload with status=done,
            // while a name missing from the payload compares against null and fails.
            if (!value.equals(getParameterValue(name))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(200);
        buf.append("Message [").append(uid).append("]");
        // The create id comes from the command, so it is shown only when a command carries a
        // non-blank CreateID.
        if (StringUtils.isNotBlank(getCreateId())) {
            buf.append(" createId=" + getCreateId());
        }
        // Printed even without a command, in which case the name shows as null.
        buf.append(", command=" + getCommandName());
        if (attachment != null) {
            buf.append(", attachment=" + attachment);
        }
        // getErrorMessage never returns null, so this blank check alone decides whether the error
        // is printed.
        if (StringUtils.isNotBlank(getErrorMessage())) {
            buf.append(", ErrorMessage=" + getErrorMessage());
        }
        if (payload != null) {
            buf.append(", payload=" + payload);
        }
        return buf.toString();
    }


    /**
     * Message Type Enum
     *
     */
    public enum MessageType {
        control, ack, nack, notification, error;
    }

    public String getCommandName() {
        return getCommand() != null ? getCommand().getName() : null;
    }

    // ---------------------------------------Error Message Control----------------------------------------------------
    /**
     * Put a  error message on this message.
     */
    public void setErrorMessage(String errorMessage) {
        putValue(ERROR_PARAMETER_KEY, errorMessage);
    }

    /**
     * Retrieve error message from this message.
     */
    public String getErrorMessage() {
        Object object = getParameterValue(ERROR_PARAMETER_KEY);
        if (null == object) {
            // A missing error yields an empty string rather than null, so callers can append or
            // test it directly.
            return "";
        }
        if (object instanceof List) {
            // A list value is joined with commas: ["disk full", "retry failed"] becomes "disk
            // full,retry failed".
            return String.join(",", (List<String>) object);
        }
        return object.toString();
    }

    public boolean isErrorMessage() {
        // Only the presence of a value counts, so a stored value that prints as empty still marks
        // the message as an error, while getErrorMessage returns an empty string.
        return getParameterValue(ERROR_PARAMETER_KEY) != null;
    }

    // ------------------------------------------------MQ Delay Related------------------------------------------------------------
    public void setPublishTime(long publishTime) {
        this.publishedTime = publishTime;
    }

    public long getPublishTime() {
        return publishedTime;
    }

    public long getDelayTime() {
        // Elapsed milliseconds since publishing: stamped at 1000 and read at 1250 gives 250; an
        // unstamped message reports 0.
        return (publishedTime == 0L) ? 0L : System.currentTimeMillis() - publishedTime;
    }

    // ------------------------------------------------the following methods
    // are used to control Create Id of this Workflow Message------------------------------------------------------------------------------------------------
    public String getCreateId() {
        // Read from the command's parameters, not the payload; without a command the result is an
        // empty string.
        return getCommandValue("CreateID");
    }

    public void setCreateId(String createId) {
        addCommandValue("CreateID", createId);
    }

    public String getPriority() {
        // Raw priority text from the command; MessageQueuePriorityMapper treats blank as P10 and
        // maps names such as HIGH or P5.
        return getCommandValue("priority");
    }

    // -------------------------------------by pass rateLimter--------------------------------------

    public boolean isByPassRateLimter() {
        // Boolean.valueOf gives true only for "true" in any case, so a missing command or value
        // reads as false.
        return Boolean.valueOf(getCommandValue("byPassRateLimiter"));
    }

    public void setPyPassRateLimiter(boolean b) {
        addCommandValue("byPassRateLimiter", Boolean.toString(b));
    }

    private void addCommandValue(String name, String value) {
        // Without a command the value is dropped silently, so setCreateId, setPyPassRateLimiter
        // and setSourceComponent have no effect until setCommand has been called.
        if (getCommand() != null) {
            getCommand().addParameter(name, value);
        }
    }

    // --------------------------------------the following methods are used to
    // control its source component--------------------------------------------------------------------
    public void setSourceComponent(ComponentType sourceComponet) {
        // The argument must be non-null; it is stored as the enum name, which toType reads back.
        addCommandValue("sourceComponent", sourceComponet.toString());
    }

    public ComponentType getSourceComponent() {
        String value = getCommandValue("sourceComponent");
        // toType returns null for a blank or unknown name and maps PREPACK to RESOURCE_01VF14, so
        // a stored PREPACK reads back as RESOURCE_01VF14.
        return ComponentType.toType(value);
    }

    private String getCommandValue(String name) {
        // The empty default covers only the no-command case; with a command, its own lookup result
        // is returned unchanged.
        String value = "";
        if (getCommand() != null)
            value = getCommand().getParameterValue(name);
        return value;
    }
}
