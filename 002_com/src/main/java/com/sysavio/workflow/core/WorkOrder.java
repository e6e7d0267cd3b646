/*
 * Describes one workflow process instance as a JAXB-bound workorder element, carrying its id,
 * status, title and definition ids and its variables. The linked process definition and the
 * per-task details are marked transient, so they stay in memory for toString but are never written
 * to or read from XML. The main method builds a sample order with a definition and prints its XML
 * to standard out.
 */
package com.sysavio.workflow.core;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Field access means JAXB reads and writes the fields directly, not through the getters and
 * setters, so fields without annotations such as status and titleId still map to elements named
 * after the field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "workorder")
public class WorkOrder
{
    /**
     * The process instance id is written as an id attribute on the workorder element rather than
     * as a child element.
     */
    @XmlAttribute(name="id")
    private long processInstanceId_;
    
    private WorkOrderStatus status;
        
    private long titleId;
    
    private long definitionId_;
    
    /**
     * Written as an allvariables child element; when left null, JAXB omits it.
     */
    @XmlElement(name="allvariables")
    WorkOrderVariableList variables;
    
    @XmlTransient
    private ProcessDefinition definition;
    
    @XmlTransient
    private ArrayList<TaskDetail> tasks;

    /**
     * Needed so JAXB can create instances when unmarshalling; all fields keep their defaults.
     */
    public WorkOrder(){
    }
    
    public WorkOrder(long processID){
        processInstanceId_ = processID;
        tasks = null;
    }
    
    /**
     * Parses the id with Long.valueOf, so text that is not a decimal long throws
     * NumberFormatException.
     */
    public WorkOrder(String strProcID){
        processInstanceId_ = Long.valueOf(strProcID);
        tasks = null;
    }
    
    /**
     * @return the processInstanceId_
     */
    public long getProcessInstanceId() {
        return processInstanceId_;
    }

    /**
     * @param processInstanceId the processInstanceId_ to set
     */
    public void setProcessInstanceId(long processInstanceId) {
        this.processInstanceId_ = processInstanceId;
    }

    /**
     * @return the status
     */
    public WorkOrderStatus getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(WorkOrderStatus status) {
        this.status = status;
    }

    /**
     * @return the titleId
     */
    public long getTitleId() {
        return titleId;
    }

    /**
     * @param titleId_ the titleId_ to set
     */
    public void setTitleId(long titleId_) {
        this.titleId = titleId_;
    }

    /**
     * @return the definitionId_
     */
    public long getDefinitionId() {
        return definitionId_;
    }

    /**
     * @param definitionId_ the definitionId_ to set
     */
    public void setDefinitionId(long definitionId_) {
        this.definitionId_ = definitionId_;
    }

    /**
     * @return the definition_
     */
    public ProcessDefinition getDefinition() {
        return definition;
    }

    /**
     * @param definition_ the definition_ to set
     */
    public void setDefinition_(ProcessDefinition definition_) {
        this.definition = definition_;
    }

    /**
     * @return the variables
     */
    public WorkOrderVariableList getVariables() {
        return variables;
    }

    /**
     * @param variables the variables to set
     */
    public void setVariables(WorkOrderVariableList variables) {
        this.variables = variables;
    }

    /**
     * @return the tasks_
     */
    public ArrayList<TaskDetail> getTasks_() {
        return tasks;
    }

    /**
     * @param tasks_ the tasks_ to set
     */
    public void setTasks_(ArrayList<TaskDetail> tasks_) {
        this.tasks = tasks_;
    }
    
    /**
     * Builds a multi-line text dump. Status, definition and variables are dereferenced directly,
     * so it expects all three to be set, while a null task list is printed as the word null.
     */
    @Override
    public String toString(){
        StringBuilder str = new StringBuilder();
        str.append("processInstanceId: ").append(this.getProcessInstanceId()).append("\n")
        .append("status: ").append(this.getStatus().toString()).append("\n")
        .append("titleId: ").append(this.getTitleId()).append("\n")
        .append(this.getDefinition().toString()).append("\n")
        .append("variables: ").append("\n").append(this.getVariables().toString()).append("\n");
        
        if(this.getTasks_() != null){
        	str.append("task details: ").append(this.getTasks_().size()).append("\n");
        	for(TaskDetail tkd : getTasks_()){
        		str.append(tkd.toString()).append("\n");
        	}
        }else{
        	 str.append("task details: ").append("null").append("\n");
        }
        
        
        return str.toString();  
    }
    
    /**
     * Marshals a sample order with id 299 and a one-node definition to standard out as indented
     * XML.
     */
    public static void main( String[] args)
    {
        try {
            JAXBContext ctx = JAXBContext.newInstance(WorkOrder.class);
            Marshaller marshaller = ctx.createMarshaller();
            // This property key turns on indented, line-broken output.
            marshaller.setProperty( "jaxb.formatted.output", true );
            
            WorkOrder process = new WorkOrder();
            ProcessDefinition definition = new ProcessDefinition();
            definition.setDefinitionId_(2L);
            definition.setDefinitionName_("Setup Transcoding");
            definition.setIsActive(true);
            definition.setVersion(2);
            
            NodeDefinition node = new NodeDefinition();
            node.setNodeId(1000L);
            node.setNodeName("Do Transcode");
            node.setResourceGrp(2);
            node.setIsSuperStateNode(true);
            node.setSuperStateId(2000L);
            
            HashMap<Long, NodeDefinition> nodeList = new HashMap<Long, NodeDefinition>();
            nodeList.put(1000L, node);
            
            definition.setNodeList(nodeList);
            
            process.setProcessInstanceId(299L);
            // The definition is transient, so it does not appear in the printed XML. The output
            // holds the id attribute plus the unset primitive fields titleId and definitionId_ as
            // zero.
            process.setDefinition_(definition);
            
            marshaller.marshal(process, System.out);
        } catch (JAXBException e) {
            e.printStackTrace();
        }
    }
}
