package com.sysavio.workflow.adaptor.conf;

/**
 * The Enum HandlerParameter.
 */
public enum HandlerParameter {

    /** The class name. */
    CLASS_NAME,
    /** The command. */
    COMMAND,
    /** The selector. */
    SELECTOR
}
