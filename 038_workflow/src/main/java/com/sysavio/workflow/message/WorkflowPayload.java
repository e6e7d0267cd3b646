package com.sysavio.workflow.message;

/**
 * This object is the payload MessageBody of a workflow service protocol
 * message. This contains data that can be parsed by the workflow service.
 */
public class WorkflowPayload
    extends MultiLevelPayload
{
    /**
     * Returns a String representation of this object.
     * 
     * @return A String representation of this object.
     */
    @Override
    public String toString()
    {
        // The text is that of the collection returned by getAll, with no prefix.
        return getAll().toString();
    }
}
