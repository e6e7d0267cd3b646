package com.sysavio.workflow.rest.services.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * A template node as the REST template representation shows it: id, name, type, the name of the
 * sub-template a process state starts, and the nodes inside a super-state.
 */
public class SimpleNodeInfo {

    private long nodeId;

    private String nodeName;

    private NodeTypeEnum nodeType;

    private String subTemplateName;

    private List<SimpleNodeInfo> nodesInSuperstate = new ArrayList<SimpleNodeInfo>();

    public long getNodeId() {
        return nodeId;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public NodeTypeEnum getNodeType() {
        return nodeType;
    }

    public void setNodeType(NodeTypeEnum nodeType) {
        this.nodeType = nodeType;
    }

    public String getSubTemplateName() {
        return subTemplateName;
    }

    public void setSubTemplateName(String subTemplateName) {
        this.subTemplateName = subTemplateName;
    }

    public List<SimpleNodeInfo> getNodesInSuperstate() {
        return nodesInSuperstate;
    }

    public void setNodesInSuperstate(List<SimpleNodeInfo> nodesInSuperstate) {
        this.nodesInSuperstate = nodesInSuperstate;
    }
}
