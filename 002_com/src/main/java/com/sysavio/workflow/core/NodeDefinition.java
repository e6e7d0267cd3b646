/*
 * Holds one node of a workflow definition: its id, name, resource group and its link to an
 * enclosing super-state node. ProcessDefinition keeps these keyed by node id, so nodeId should be
 * set before the node is added there.
 */
package com.sysavio.workflow.core;

/**
 * Represent node definition 
 * 
 *
 */
public class NodeDefinition {
    private Long nodeId;
    private String nodeName;
    private Integer resourceGrp;
    private Long superStateId;
    private Boolean isSuperStateNode;
    
    /**
     * Starts the flag as false rather than null, so getIsSuperStateNode answers false on a fresh
     * instance.
     */
    public NodeDefinition() {
        this.setIsSuperStateNode(false);
    }

    /**
     * resourceGrp is not taken here and stays null.
     */
    public NodeDefinition(Long nodeId, String nodeName, Long superStateId, Boolean isSuperState) {        
        this.nodeId = nodeId;
        this.nodeName = nodeName;
        this.superStateId = superStateId;
        this.isSuperStateNode = isSuperState;
    }  

    public Long getNodeId() {
        return nodeId;
    }

    public void setNodeId(Long nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public Integer getResourceGrp() {
        return resourceGrp;
    }

    public void setResourceGrp(Integer resourceGrp) {
        this.resourceGrp = resourceGrp;
    }

    public Long getSuperStateId() {
        return superStateId;
    }

    public void setSuperStateId(Long superStateId) {
        this.superStateId = superStateId;
    }

    public Boolean getIsSuperStateNode() {
        return isSuperStateNode;
    }

    public void setIsSuperStateNode(Boolean isSuperStateNode) {
        this.isSuperStateNode = isSuperStateNode;
    }
    
    /**
     * A superStateId of null or 0 both mean the node sits in no super state; any other id, such as
     * 5, answers true.
     */
    public Boolean isSubNodeInSuperState() {
        return (superStateId != null && superStateId != 0L);
    }

    /**
     * Prints four fields in one comma-separated line and leaves out resourceGrp.
     */
    @Override
    public String toString() {
        final StringBuilder str = new StringBuilder();
        str
                .append("nodeId: ").append(this.getNodeId()).append(", ")
                .append("nodeName: ").append(this.getNodeName()).append(", ")
                .append("supperStateId: ").append(this.getSuperStateId()).append(", ")
                .append("isSuperStateNode: ").append(this.getIsSuperStateNode());

        return str.toString();
    }

}
