/*
 * Enumerates a resource's lifecycle and health states, each with a fixed numeric id used for
 * storage, a readable name for display, and a test for whether the state counts as an error.
 */
package com.sysavio.workflow.resourcemanager.entities;

import java.io.Serializable;


public enum ResourceState implements Serializable {

    /**
     * Ids run from 1 to 8; Resource maps stored ids back through getById, so renumbering a
     * constant changes what stored values mean.
     */
    INITIALIZING(1), ONLINE(2), OFFLINE(3), INITIALIZATION_ERROR(4), HEARTBEAT_ERROR(5), ERROR(6), INACTIVE(7), INVALID(8);

    private final int stateId;

    ResourceState(int id) {
        this.stateId = id;
    }

    @Override
    public String toString() {
        // Returns the display label, not the constant name; for example, HEARTBEAT_ERROR prints
        // "HeartBeat Error", which valueOf cannot parse back.
        return getStateName();
    }

    public int getId() {
        return this.stateId;
    }

    public String getStateName() {

        String displayName = null;
        // Every constant has a case, so the name returned is never null.
        switch (this) {
        case INITIALIZING:
            displayName = "Initializing";
            break;
        case ONLINE:
            displayName = "Online";
            break;
        case OFFLINE:
            displayName = "Offline";
            break;
        case INITIALIZATION_ERROR:
            displayName = "Initialization Error";
            break;
        case HEARTBEAT_ERROR:
            displayName = "HeartBeat Error";
            break;
        case ERROR:
            displayName = "Error";
            break;
        case INACTIVE:
            displayName = "Inactive";
            break;
        case INVALID:
            displayName = "Invalid";
            break;
        }
        return displayName;
    }

    public static ResourceState getById(Integer stateId) {
        // Null or an unknown id returns null, and Resource's id setters then store a null state.
        if (stateId != null) {
            for (ResourceState state : values()) {
                if (state.getId() == stateId.intValue()) {
                    return state;
                }
            }
        }
        return null;
    }

    public boolean isError() {
        boolean result = false;
        // Only the three error constants return true; INACTIVE and INVALID count as non-error
        // states.
        switch (this) {
        case INITIALIZATION_ERROR:
        case HEARTBEAT_ERROR:
        case ERROR:
            result = true;
            break;
        default:
            result = false;
            break;
        }
        return result;
    }

}
