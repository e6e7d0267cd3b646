/*
 * Serializable carrier for a stored workflow template: name, version, lifecycle type, content
 * type, process definition text and selector keys. Variables and node timeouts are held as
 * strings, and only the node timeouts can be parsed into a map, which happens through
 * JsonObjectMapper on each call. A non-positive id marks the template as new, and toString leaves
 * the id out in that case. Selector keys can only be added, and reading them returns a copy.
 */
package com.sysavio.workflow.core.entity;

import com.google.common.collect.Sets;
import com.sysavio.workflow.core.util.JsonObjectMapper;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class WorkflowTemplateDTO implements Serializable {

    private static final long serialVersionUID = 9085905803260778553L;
    private long id;
    private String name;
    private int version;
    private WorkflowTemplateTypeId typeId;
    private String processDefinition;
    private String variables;
    /**
     * Stored as raw text; getNodeTimeoutsMap parses it again on every call, so the returned map
     * does not reflect later edits unless it is fetched again.
     */
    private String nodeTimeouts;
    private TemplateContentTypeEnum contentType;

    /**
     * A hash set, so a selector key that is equal to one already present is stored once.
     */
    private Set<SelectorKey> selectorKeys = Sets.newHashSet();

    private Date createDate;
    private Date updateDate;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public WorkflowTemplateTypeId getTypeId() {
        return typeId;
    }

    public String getProcessDefinition() {
        return processDefinition;
    }

    public String getVariables() {
        return variables;
    }

    public String getNodeTimeouts() {
        return nodeTimeouts;
    }

    public Map<String, Object> getNodeTimeoutsMap() {
        // A null, empty or whitespace-only value returns an immutable empty map instead of being
        // parsed; any other text goes to JsonObjectMapper.toMap.
        if (StringUtils.isNotBlank(nodeTimeouts)) {
            return JsonObjectMapper.toMap(nodeTimeouts);
        }
        return Collections.emptyMap();
    }
    
    public Date getCreateDate() {
        return createDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setTypeId(WorkflowTemplateTypeId typeId) {
        this.typeId = typeId;
    }

    public void setProcessDefinition(String processDefinition) {
        this.processDefinition = processDefinition;
    }

    public void setVariables(String variables) {
        this.variables = variables;
    }

    public void setNodeTimeouts(String nodeTimeouts) {
        this.nodeTimeouts = nodeTimeouts;
    }
    
    public TemplateContentTypeEnum getContentType() {
        return contentType;
    }

    public void setContentType(TemplateContentTypeEnum contentType) {
        this.contentType = contentType;
    }

    public Set<SelectorKey> getSelectorKeys() {
        // Returns a new set, so changes to it never reach the template; keys are added only
        // through the add methods.
        return Sets.newHashSet(selectorKeys);
    }

    public void addSelectorKey(SelectorKey selectorKey) {
        this.selectorKeys.add(selectorKey);
    }

    public void addSelectorKeys(List<SelectorKey> selectorKeys) {
        this.selectorKeys.addAll(selectorKeys);
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public String getFullName() {
        // Example: name "Approval" and version 3 give "Approval - v3"; a null name gives "null -
        // v3".
        return name + " - v" + version;
    }

    @Override
    public String toString() {
        // Example: id 0 prints "Approval - v3", while id 15 prints "[15] Approval - v3".
        return isNew() ? getFullName() : "[" + getId() + "] " + getFullName();
    }

    public boolean isNew() {
        // An id of 0, the default, or a negative id counts as new.
        return (getId() <= 0);
    }

    public boolean isActive() {
        // Only ACTIVE qualifies; a null typeId, INACTIVE or PENDINGDELETE all give false.
        return (getTypeId() == WorkflowTemplateTypeId.ACTIVE);
    }
}
