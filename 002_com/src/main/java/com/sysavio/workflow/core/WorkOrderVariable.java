package com.sysavio.workflow.core;

/**
 * One process variable of a workorder: its name and its value as text.
 */
public class WorkOrderVariable {

    private String variableName;

    private String variableValue;

    public String getVariableName() {
        return variableName;
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

    public String getVariableValue() {
        return variableValue;
    }

    public void setVariableValue(String variableValue) {
        this.variableValue = variableValue;
    }

    @Override
    public String toString() {
        return variableName + "=" + variableValue;
    }
}
