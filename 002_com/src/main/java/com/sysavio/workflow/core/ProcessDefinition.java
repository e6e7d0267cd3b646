/*
 * Describes a workflow definition and its nodes, mapped to XML through JAXB field access. The root
 * element is definition and the id is an attribute, which matches the
 * //definitions/definition[@id=...] query WorkflowPersistService uses when it saves a workorder's
 * definition. Nodes live in a map keyed by node id that is created on the first addNode; nodeIds,
 * getNodeName and toString read that map and treat its absence as empty.
 */
package com.sysavio.workflow.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represent definition of the workorder including all nodes
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "definition")
public class ProcessDefinition {
    @XmlAttribute(name = "id")
    private Long definitionId_;
    private String definitionName_;
    private Boolean isActive;
    private Integer version;    
    /**
     * Marshalled inside a nodeList wrapper element, and null until addNode or setNodeList supplies
     * a map.
     */
    @XmlElementWrapper(name = "nodeList")
    private Map<Long, NodeDefinition> nodeList;    

    public ProcessDefinition() {        
    }
    
    /**
     * Keys the node by its own getNodeId, so adding a second node with the same id replaces the
     * first.
     */
    public void addNode(NodeDefinition node) {
        if(this.getNodeList() == null) {
            nodeList = new HashMap<Long, NodeDefinition>();
        }

        nodeList.put(node.getNodeId(), node);
    }

    public Long getDefinitionId_() {
        return definitionId_;
    }

    public void setDefinitionId_(Long definitionId_) {
        this.definitionId_ = definitionId_;
    }

    public String getDefinitionName_() {
        return definitionName_;
    }

    public void setDefinitionName_(String definitionName_) {
        this.definitionName_ = definitionName_;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Map<Long, NodeDefinition> getNodeList() {
        return nodeList;
    }

    /**
     * Keeps the given map itself, so later changes to it show up here and addNode writes into it.
     */
    public void setNodeList(Map<Long, NodeDefinition> nodeList) {
        this.nodeList = nodeList;
    }
    
    /**
     * Get all node ids of the definition
     * @return
     */    
    public Set<Long> nodeIds() {
        // A TreeSet returns the ids in ascending order, so nodes 30, 10 and 20 come back as 10,
        // 20, 30, in a new set that callers can change without touching the map.
        final TreeSet<Long> nodeIds = new TreeSet<Long>();
        if(this.getNodeList() != null) {
            nodeIds.addAll(this.getNodeList().keySet());
        }

        return nodeIds;
    }
    
    /**
     * Answers "" when there is no map, the map is empty or the id is absent; a stored node whose
     * name is null gives null.
     */
    public String getNodeName(Long nodeId) {
        if(this.getNodeList() == null || this.getNodeList().isEmpty()) {
            return "";
        }
        
        if(this.getNodeList().containsKey(nodeId)) {
            return this.getNodeList().get(nodeId).getNodeName();
        }
        
        return "";
    }

    @Override
    public String toString() {
        final StringBuilder str = new StringBuilder();
        str
                .append("definitionId: ").append(this.getDefinitionId_()).append(", ")
                .append("workflowName: ").append(this.getDefinitionName_()).append(", ")
                .append("version: ").append(this.getVersion()).append(", ")
                .append("isActive: ").append(this.getIsActive()).append("\n")
                .append("nodeList: ").append(this.getNodeList() == null ? 0 : this.getNodeList().size()).append("\n");
        
        // Node lines follow the HashMap's iteration order, which has no fixed order by id.
        if(this.getNodeList() != null) {
            final Collection<NodeDefinition> allNodes = this.getNodeList().values();
            for(NodeDefinition node: allNodes) {
               str.append(node.toString()).append("\n"); 
            }
        }        

        return str.toString();
    }
    
}
