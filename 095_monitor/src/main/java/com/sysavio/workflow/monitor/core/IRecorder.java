/*
 * Declares a Service that registers and unregisters IObserver instances, exposes them as a set,
 * and offers a no-argument record operation.
 */
package com.sysavio.workflow.monitor.core;

import com.sysavio.workflow.core.service.Service;

import java.util.Set;

public interface IRecorder extends Service
{
    void record();
    void addObserver(IObserver observer);
    void removeObserver(IObserver observer);
    Set<IObserver> getObservers();
}
