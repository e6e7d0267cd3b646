/*
 * Declares a Service whose only added operation is a no-argument process call that returns
 * nothing.
 */
package com.sysavio.workflow.monitor.core;

import com.sysavio.workflow.core.service.Service;

public interface IMetricProcessor extends Service
{
    public void process();
}
