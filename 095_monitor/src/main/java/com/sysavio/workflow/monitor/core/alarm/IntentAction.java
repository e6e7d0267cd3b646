/*
 * Lists the kinds of action an Intent can carry: a command or a hyperlink.
 */
package com.sysavio.workflow.monitor.core.alarm;

public enum IntentAction
{
    Command,
    Hyperlink
}
