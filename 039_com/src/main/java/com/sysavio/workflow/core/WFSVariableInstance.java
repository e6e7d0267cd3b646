/*
 * A jBPM VariableInstance that neither stores nor returns an object through the VariableInstance
 * hooks and rejects every value in isStorable. It exposes a class type name and string, date,
 * double and long values through getters only; nothing in this class sets them.
 */
package com.sysavio.workflow.core;

import java.util.Date;

import org.jbpm.context.exe.VariableInstance;

public class WFSVariableInstance extends VariableInstance {

    private static final long serialVersionUID = -2694761215146430102L;
    private String classType;
    private String stringVal;
    private Date dateVal;
    private Double doubleVal;
    private Long longVal;

    @Override
    protected Object getObject() {
        return null;
    }

    @Override
    protected void setObject(Object value) {

    }

    @Override
    public boolean isStorable(Object value) {
        return false;
    }

    public Date getDateVal() {
        return dateVal;
    }
    public Double getDoubleVal() {
        return doubleVal;
    }
    public String getStringVal() {
        return stringVal;
    }
    public Long getLongVal() {
        return longVal;
    }
    public String getClassType() {
        return classType;
    }
}
