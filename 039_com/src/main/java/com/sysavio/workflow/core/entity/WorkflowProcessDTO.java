/*
 * Serializable carrier for one workflow process: ids, template link, priority, notes, active flag
 * and audit fields, plus its root token, child tokens and sub-processes. Identity is the id alone,
 * compared only against the exact same class. The collections are insertion-ordered sets that drop
 * entries equal by id; they are filled by replacing their contents or by adding single items and
 * read back as fresh list copies. getParentTokenId needs setRootToken to have been called first,
 * otherwise it throws.
 */
package com.sysavio.workflow.core.entity;

import com.sysavio.workflow.core.InvalidProcessStateException;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.WorkflowProcessNote;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class WorkflowProcessDTO implements Serializable {

    private static final long serialVersionUID = -2932237261916958322L;

    /**
     * The sole field used by equals and hashCode.
     */
    long id;

    /**
     * A value above 0 marks this process as a sub-process, as isSubprocess shows.
     */
    long parentId;

    long rootTokenId;

    long templateId;

    ProcessPriority priority;

    String processNotes;

    boolean isActive;

    Date createDate;
    
    Date updateDate;

    String createId;

    /**
     * LinkedHashSet keeps insertion order and drops sub-processes whose id is already present.
     */
    private Set<WorkflowProcessDTO> subProcesses = new LinkedHashSet<WorkflowProcessDTO>();

    /**
     * Set independently of rootTokenId; setRootToken does not update that id, so the two can
     * differ.
     */
    private CustomTokenDTO rootToken;
    
    /**
     * Child tokens are de-duplicated by tokenId, and the first one added is kept.
     */
    private Set<CustomTokenDTO> childrenTokens = new LinkedHashSet<>();
    
    /**
     * @return the id
     */
    public long getId() {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public WorkflowProcessDTO setId(long id) {
        this.id = id;
        return this;
    }

    /**
     * @return the parentId
     */
    public long getParentId() {
        return parentId;
    }

    /**
     * @param parentId
     *            the parentId to set
     */
    public WorkflowProcessDTO setParentId(long parentId) {
        this.parentId = parentId;
        return this;
    }

    /**
     * @return the templateId
     */
    public long getTemplateId() {
        return templateId;
    }

    /**
     * @param templateId
     *            the templateId to set
     */
    public WorkflowProcessDTO setTemplateId(long templateId) {
        this.templateId = templateId;
        return this;
    }

    public CustomTokenDTO getRootToken() {
        return rootToken;
    }

    public WorkflowProcessDTO setRootToken(CustomTokenDTO rootToken) {
        this.rootToken = rootToken;
        return this;
    }
    
    /**
     * Contents are replaced in place; a null list throws NullPointerException after the set has
     * already been cleared.
     */
    public WorkflowProcessDTO setSubProcesses(List<WorkflowProcessDTO> subProcesses) {
        this.subProcesses.clear();
        this.subProcesses.addAll(subProcesses);
        return this;
    }
    
    public List<WorkflowProcessDTO> getSubProcesses(){
        // The copy isolates callers from the internal set, so edits to the list never affect the
        // process.
        List<WorkflowProcessDTO> list = new ArrayList<WorkflowProcessDTO>();
        list.addAll(subProcesses);
        return list;
    }

    /**
     * @return the rootTokenId
     */
    public long getRootTokenId() {
        return rootTokenId;
    }

    /**
     * @param rootTokenId
     *            the rootTokenId to set
     */
    public WorkflowProcessDTO setRootTokenId(long rootTokenId) {
        this.rootTokenId = rootTokenId;
        return this;
    }

    /**
     * @return the priority
     */
    public ProcessPriority getPriority() {
        return priority;
    }

    /**
     * @param priority
     *            the priority to set
     */
    public WorkflowProcessDTO setPriority(ProcessPriority priority) {
        this.priority = priority;
        return this;
    }

    /**
     * @return the processNotes
     */
    public String getProcessNotes() {
        return processNotes;
    }

    /**
     * @param processNotes
     *            the processNotes to set
     */
    public WorkflowProcessDTO setProcessNotes(String processNotes) {
        this.processNotes = processNotes;
        return this;
    }
    
    public WorkflowProcessDTO setProcessNotes(WorkflowProcessNote pnote) {
        // A missing note object or an empty note collection stores null rather than an empty JSON
        // text, so the notes field is either null or non-empty JSON.
        if ((pnote == null) || (pnote.getNotes().isEmpty())) {
            this.processNotes = null;
        } else {
            // Delegates to the String overload with the JSON rendering of the notes.
            setProcessNotes(pnote.getJsonFormattedNotes());
        }
        return this;
    }
    /**
     * @return the createId
     */
    public String getCreateId() {
        return createId;
    }

    /**
     * @param createId
     *            the createId to set
     */
    public WorkflowProcessDTO setCreateId(String createId) {
        this.createId = createId;
        return this;
    }

    /**
     * @return the active
     */
    public boolean isActive() {
        return isActive;
    }

    /**
     * @param active
     *            the active to set
     */
    public WorkflowProcessDTO setActive(boolean active) {
        this.isActive = active;
        return this;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public WorkflowProcessDTO setCreateDate(Date createDate) {
        this.createDate = createDate;
        return this;
    }

    /**
     * @return the updateDate
     */
    public Date getUpdateDate() {
        return updateDate;
    }

    /**
     * @param updateDate the updateDate to set
     */
    public WorkflowProcessDTO setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
        return this;
    }
    
    public List<CustomTokenDTO> getChildrenTokens(){
        List<CustomTokenDTO> list = new ArrayList<CustomTokenDTO>();
        list.addAll(this.childrenTokens);
        return list;
    }

    public WorkflowProcessDTO addChildrenToken(CustomTokenDTO child) {
        // Adding a token whose tokenId is already present leaves the set unchanged.
        childrenTokens.add(child);
        return this;
    }
    
    public WorkflowProcessDTO setChildrenTokens(List<CustomTokenDTO> children) {
        this.childrenTokens.clear();
        childrenTokens.addAll(children);
        return this;
    }
    
    public boolean isSubprocess() {
        // Example: parentId 0, the default, or any negative value means a top-level process;
        // parentId 12 means a sub-process.
        return (getParentId() > 0);
    }
    
    @Override
    public String toString() {
        // The flag is printed as "1" or "0" instead of true or false.
        String isActiveStr = isActive() ? "1" : "0";
        return "WorkflowProcessDTO [id=" + id + ", rootTokenId=" + rootTokenId +", parentId="
                + parentId + ", templateId=" + templateId + ", priority=" + getPriorityName()
                + ", processNotes=" + processNotes + ", isActive=" + isActiveStr + "]";
    }

    private String getPriorityName() {
        // Priority may be null, so toString prints "priority=null" instead of throwing.
        return (priority == null) ? null : this.priority.name();
    }
    
    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        } else {
            // An exact class match is required, so subclass instances never equal this class even
            // with the same id.
            return (getClass() == obj.getClass()) && (id == ((WorkflowProcessDTO) obj).id);
        }
    }

    public long getParentTokenId() {
        // Read from the root token object, not from a field of this process.
        if (getRootToken() != null) {
            return getRootToken().getParentTokenId();
        } else {
            // InvalidProcessStateException is thrown when no root token was set; the message
            // includes toString for context.
            throw new InvalidProcessStateException(
                    "Root Token is null for Process DTO object " + this.toString());
        }

    }
}
