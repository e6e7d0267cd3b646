/*
 * Contract for a component that supplies one UiVariable when asked.
 */
package com.sysavio.workflow.web.api;

public interface ICustomVariableProvider {

    public UiVariable getVariable();
}
