package com.sysavio.workflow.rest.services.internal;

/**
 * Type of a template node, named after the node's class: ProcessState is PROCESS_STATE,
 * AutomaticTaskNode is AUTOMATIC_TASK_NODE.
 */
public enum NodeTypeEnum {
    NODE, START_STATE, END_STATE, STATE, TASK_NODE, DECISION, FORK, JOIN, MAIL_NODE,
    PROCESS_STATE, SUPER_STATE, LOOP, NODE_GROUP, WHILE, EXEC,
    AUTOMATIC_TASK_NODE, MANUAL_TASK_NODE, ASSIGN_NODE,
    EXTENDED_DECISION, EXTENDED_FORK, EXTENDED_JOIN;

    /**
     * The type of a node class, given its simple name; a class of no listed type is a NODE.
     */
    public static NodeTypeEnum fromClassName(String simpleClassName) {
        String name = simpleClassName.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase();
        for (NodeTypeEnum type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return NODE;
    }
}
