/*
 * Lifecycle states of a template; WorkflowTemplateDTO.isActive returns true only for ACTIVE.
 */
package com.sysavio.workflow.core.entity;

public enum WorkflowTemplateTypeId {
    PENDINGDELETE, INACTIVE, ACTIVE;
}
