/*
 * Payload type used by WorkflowMessage; it adds nothing to MultiLevelPayload.
 */
package com.sysavio.workflow.message;

public class WorkflowPayload extends MultiLevelPayload{

}
