package com.sysavio.workflow.message;

import org.apache.log4j.Logger;

/**
 * Factory to create WorkflowMessages
 * 
 * 
 */
public class WorkflowMessageFactory {

    private static final Logger logger = Logger.getLogger(WorkflowMessageFactory.class);

    /**
     * Gets a configured message for the uid passed in. If configuration is not
     * available, an exception is thrown.
     * 
     * @param uid
     * @return
     * @throws Exception
     */
    public static WorkflowMessage createControlMessage(String uid)
            throws Exception {
        // The no-argument constructor already sets type control and a payload; both are set again
        // here explicitly.
        WorkflowMessage controlMessage = new WorkflowMessage();
        controlMessage.setType(WorkflowMessage.MessageType.control);

        IMessageUID messageUid = MessageUIDFactory.getInstance().getMessageUID(
                uid);

        controlMessage.setMessageUID(messageUid);
        // A null UID from the factory makes this line throw NullPointerException.
        logger.debug("UID Set: " + messageUid.getUID());
        controlMessage.setPayload(new WorkflowPayload());

        return controlMessage;
    }

}
