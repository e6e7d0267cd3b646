/*
 * Declares a class with no fields or methods.
 */
package com.sysavio.workflow.core.util;

public class WorkflowProcessConvertor {
}
