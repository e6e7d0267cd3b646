/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.sysavio.workflow.monitor;

class AlertSystemHealthManager$1 {}
