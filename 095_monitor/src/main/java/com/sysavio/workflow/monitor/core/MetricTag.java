/*
 * Lists the keys of a metric's tag map, which Metrics fills from a name, a type and a domain.
 */
package com.sysavio.workflow.monitor.core;

public enum MetricTag
{
    NAME,
    TYPE,
    DOMAIN
}
