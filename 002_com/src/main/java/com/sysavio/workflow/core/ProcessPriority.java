package com.sysavio.workflow.core;

/**
 * Define priority of workorder with 5 levels
 *
 * 
 */
public enum ProcessPriority {
    /**
     * Declared lowest to highest, so ordinal() and compareTo rank priority.
     */
    LOWEST(),
    LOW(),
    NORMAL(),
    HIGH(),
    HIGHEST();
}
