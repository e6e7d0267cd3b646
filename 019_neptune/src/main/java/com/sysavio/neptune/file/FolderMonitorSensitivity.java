package com.sysavio.neptune.file;

/**
 * How often a FolderMonitor checks its watched folders.
 */
public enum FolderMonitorSensitivity {
    HIGH(2),
    MEDIUM(10),
    LOW(30);

    private final long seconds;

    FolderMonitorSensitivity(long seconds) {
        this.seconds = seconds;
    }

    public long sensitivityValueInSeconds() {
        return seconds;
    }
}
