/*
 * Lists the keys a handler configuration reads by constant name.
 */
package com.sysavio.workflow.adaptor.conf;

public enum HandlerParameter
{
    CLASS_NAME
}
