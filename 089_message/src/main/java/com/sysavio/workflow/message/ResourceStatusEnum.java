/*
 * Defines four resource states, each carrying a readable label that toString returns in place of
 * the constant name.
 */
package com.sysavio.workflow.message;

/**
 * static constant values enum for resource status
 */
public enum ResourceStatusEnum {
    ERROR("Error"),
    HEARTBEAT_ERROR("HeartBeat Error"),
    ONLINE("Online"),
    OFFLINE("Offline");

    private String status;

    ResourceStatusEnum(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return status;
    }
}
