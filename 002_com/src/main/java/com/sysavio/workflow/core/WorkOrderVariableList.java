/*
 * Wraps a name-keyed map of work order variables and gives null-tolerant lookups that return the
 * plain string value of a variable.
 */
package com.sysavio.workflow.core;

import java.util.Map;

public class WorkOrderVariableList{
    
    private Map<String, WorkOrderVariable> variables;

    /**
     * @return the variables
     */
    public Map<String, WorkOrderVariable> getVariables() {
        return variables;
    }

    /**
     * @param variables the variables to set
     */
    public void setVariables(Map<String, WorkOrderVariable> variables) {
        this.variables = variables;
    }
    
    
    /**
     * False when the map is null or empty, otherwise whether the key is present.
     */
    public boolean contains(String variableName){
        if(variables != null && !variables.isEmpty()){
            return variables.containsKey(variableName);
        }else{
            return false;
        }
    }
    
    /**
     * Returns the variable's string value, or null when the map is null, empty or lacks the name.
     */
    public String get(String variableName){
        if(variables != null && !variables.isEmpty() && variables.containsKey(variableName)){
            return variables.get(variableName).getVariableValue();
        }else{
            return null;
        }
    }
    
    @Override
    public String toString(){
        return this.getVariables().toString();
    }
}
