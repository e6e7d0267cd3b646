/*
 * Marker type for message keys; it declares no methods.
 */
package com.sysavio.workflow.message;

public interface IMessageKey {
}
