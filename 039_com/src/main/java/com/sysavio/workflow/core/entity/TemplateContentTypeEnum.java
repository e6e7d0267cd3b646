/*
 * Content encodings a template's process definition may carry; WorkflowTemplateDTO stores one of
 * them as contentType.
 */
package com.sysavio.workflow.core.entity;

public enum TemplateContentTypeEnum {
    JPDL_XML, FS_BINARY, FS_BJSON;
}
