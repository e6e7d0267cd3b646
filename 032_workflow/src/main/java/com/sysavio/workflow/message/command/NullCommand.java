package com.sysavio.workflow.message.command;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.WorkflowMessage;

import org.apache.log4j.Logger;

/**
 * Null command. It does not operate on workflow in any way; it only returns a
 * success response carrying the payload of the original message.
 * 
 */
public class NullCommand extends AbstractCommand
{
    /**
     * Process priority falls back to P10 when it is blank. Queue priority falls back to 0 on any
     * failure.
     */
    private static final long serialVersionUID = -8477221065165374063L;
    
    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(NullCommand.class));

    public NullCommand(WorkflowMessage message)
    {
        super(message);
    }

    /*
     * Build a success response with the original payload and log incoming
     * messages.
     */
    @Override
    public WorkflowMessage execute()
    {

        WorkflowMessage ret = super.createSuccessResponse();

        IMessageUID uid = message.getMessageUID();
        ret.setPayload(message.getPayload());

        if (!uid.isMessageOutgoing())
        {
            LOGGER.info("Executed command for [" + uid + "]");
        }

        return ret;
    }
}
