/*
 * Adds a datatype and three flags to a jBPM variable access; each flag is true when its literal is
 * among the access modes in the variable's access string.
 */
package com.sysavio.workflow.core;

import org.jbpm.context.def.VariableAccess;

public class TaskVariable extends VariableAccess 
{    
    private static final long serialVersionUID = -3920818381338217077L;
    public static final String ACCESS_LITERAL_WOKEY = "woKey";
    public static final String ACCESS_LITERAL_SHOW_IN_UI = "showInUI";
    private static final String ACCESS_ATTACHMENT = "attachment";

    /**
     * Stays null when the no-argument constructor is used.
     */
    private Datatype datatype;
    
    public TaskVariable()
    {
        super();
    }
    
    public TaskVariable(String variableName, String access, String mappedName, Datatype datatype)
    {
        super(variableName, access, mappedName);
        this.datatype = datatype;
    }
    
    public Datatype getDatatype()
    {
        return datatype;
    }
    
    /**
     * Reads the inherited access set, which the four-argument constructor fills from its access
     * argument through the superclass.
     */
    public boolean isAttachment()
    {
        return access.hasAccess(ACCESS_ATTACHMENT);
    }
    
    public boolean isWOKey()
    {
        return access.hasAccess(ACCESS_LITERAL_WOKEY);
    }
    
    public boolean isShowInUI()
    {
        return access.hasAccess(ACCESS_LITERAL_SHOW_IN_UI);
    }
}
