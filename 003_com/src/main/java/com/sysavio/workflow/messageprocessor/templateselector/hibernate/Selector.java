package com.sysavio.workflow.messageprocessor.templateselector.hibernate;

/**
 * This class represents the mapping between a selection key - a key that results from
 * running a template selector on an input message - and a process definition in Process
 * Manager.
 *
 * That means that once a selector's process is run to find the selection key, the selection
 * key has to be mapped to a Process Definition 
 */
public class Selector 
{ 
    /**
     * This is the identifier passed to session.load, so each key maps to at most one process
     * definition.
     */
    private String selectionKey; 
    private long processDefinitionID; 

    /**
     * Hibernate needs the no-argument constructor to build loaded instances.
     */
    public Selector() {} 

    public Selector(String selectionKey, long processDefinitionID) 
    {
		this.selectionKey = selectionKey; 
		this.processDefinitionID = processDefinitionID; 
    }     

    public long getProcessDefinitionID() 
    { 
		return this.processDefinitionID; 
    } 
    
    public void setProcessDefinitionID(long processDefinitionID) 
    { 
		this.processDefinitionID = processDefinitionID; 
    } 
    
    public String getSelectionKey() 
    { 
		return this.selectionKey; 
    } 
    
    public void setSelectionKey(String selectionKey) 
    { 
		this.selectionKey = selectionKey; 
    }
}
