/*
 * Lists the ways a resource or its heartbeat can be reached, each with a fixed numeric id and a
 * display label, and maps a stored id back to its constant.
 */
package com.sysavio.workflow.resourcemanager.entities;

public enum ResourceConnectionType {

    URL(1, "URL"), IP_PORT(2, "IP Address[:Port]"), EMAIL(3, "Email Address");

    private final int id;
    /**
     * Not final: setDisplayName changes the label of that constant for the whole JVM, because each
     * enum constant exists only once.
     */
    private String displayName;

    private ResourceConnectionType(int connectionTypeId, String displayName) {
        this.id = connectionTypeId;
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getId() {
        return this.id;
    }

    public static ResourceConnectionType getById(Integer connectionTypeId) {
        // Scans the three constants in turn; null or an unknown id such as 4 returns null rather
        // than throwing.
        if (connectionTypeId != null) {
            for (ResourceConnectionType connectionType : ResourceConnectionType.values()) {
                if (connectionType.getId() == connectionTypeId.intValue()) {
                    return connectionType;
                }
            }
        }
        return null;
    }

}
