/*
 * Lets a component report its current OK, WARN or ERROR health.
 */
package com.sysavio.workflow.core.health;

public interface IHealthAware
{
	ComponentHealthStatus getHealthStatus();
}
