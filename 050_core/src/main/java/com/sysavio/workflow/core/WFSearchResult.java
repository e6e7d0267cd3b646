/*
 * Holds one process found by a search: its ids, root token, variables keyed by name and nested
 * child results. Token lookups search this result's token tree before recursing into child
 * results. The getCan* methods derive which admin actions apply from the token's actual and
 * requested status, refusing most of them for processes with a parent. Methods that read the
 * token's status need the token to be set.
 */
package com.sysavio.workflow.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WFSearchResult {
    private long processId;
    private String processDefinitionName;
    private String protectionKeys;
    private WFToken token;
    private long rootTokenId;
    private long superProcessTokenId;
    private boolean hasFailedBranch;
    private Map<String, WFVariable> variables = new HashMap<String, WFVariable>();
    /**
     * Child results form a tree that getChildTokenWithId walks recursively.
     */
    private List<WFSearchResult> children = new ArrayList<WFSearchResult>();
    private long searchResultCount;
    private int priority;
    private String note;
    private String isActive;
    private long parentProcessId;
    private String createId;

    /**
     * Depth-first: this token's descendants are searched first, then each child result in list
     * order, and the first match is returned; null when nothing matches.
     */
    public WFToken getChildTokenWithId(long id) {
        WFToken retVal = null;

        if (token != null) {
            retVal = token.getChildWithId(id);
        }

        if (retVal == null) {
            for (WFSearchResult child : children) {
                retVal = child.getChildTokenWithId(id);
                if (retVal != null) {
                    break;
                }
            }
        }
        return retVal;
    }

    public WFToken getToken() {
        return token;
    }

    public void setToken(WFToken token) {
        this.token = token;
    }

    /**
     * Covers only this result's token and its descendants, not tokens of child results; empty when
     * no token is set.
     */
    public List<WFToken> getAllTokens() {
        List<WFToken> returnVal = new ArrayList<WFToken>();
        if (token != null) {
            returnVal.add(token);
            if (token.getAllChildren() != null) {
                returnVal.addAll(token.getAllChildren());
            }
        }
        return returnVal;
    }

    public long getProcessId() {
        return processId;
    }

    public void setProcessId(long processId) {
        this.processId = processId;
    }

    public String getProcessDefinitionName() {
        return processDefinitionName;
    }

    public void setProcessDefinitionName(String processDefinitionName) {
        this.processDefinitionName = processDefinitionName;
    }

    public Map<String, WFVariable> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, WFVariable> variables) {
        this.variables = variables;
    }

    public void addVariable(WFVariable variable) {
        // Keyed by variable name, so adding a variable with an existing name replaces the earlier
        // one.
        variables.put(variable.getName(), variable);
    }

    public void removeVariable(String name) {
        variables.remove(name);
    }

    public String getProtectionKeys() {
        return protectionKeys;
    }

    public void setProtectionKeys(String protectionKeys) {
        this.protectionKeys = protectionKeys;
    }

    public List<WFSearchResult> getChildren() {
        return children;
    }

    public void addChild(WFSearchResult child) {
        this.children.add(child);
    }

    public long getRootTokenId() {
        return rootTokenId;
    }

    public void setRootTokenId(long rootTokenId) {
        this.rootTokenId = rootTokenId;
    }

    public long getSearchResultCount() {
        return searchResultCount;
    }

    public void setSearchResultCount(long searchResultCount) {
        this.searchResultCount = searchResultCount;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

	public String getPriorityStr() {
        // priority is used as an ordinal of ProcessPriority, so it must lie within that enum's
        // range; e.g. 0 names its first constant.
        return com.sysavio.workflow.core.ProcessPriority.values()[priority].name();
    }

    public String getIsActive() {
        return isActive;
    }

    public void setIsActive(String isActive) {
        this.isActive = isActive;
    }

    public long getSuperProcessTokenId() {
        return superProcessTokenId;
    }

    public void setSuperProcessTokenId(long superTokenId) {
        this.superProcessTokenId = superTokenId;
    }

    public boolean isHasFailedBranch() {
        return hasFailedBranch;
    }

    public void setHasFailedBranch(boolean hasFailedBranch) {
        this.hasFailedBranch = hasFailedBranch;
    }

    private boolean hasParent() {
        // Zero, the long default, means no super-process token, so a result counts as top-level
        // until that id is set.
        return superProcessTokenId != 0;
    }

    public boolean getCanBeResumed() {
        if (hasParent()) {
            return false;
        }
        return this.token.getStatus() == ProcessStatus.PAUSED;
    }

    public boolean getCanBePaused() {
        if (hasParent()) {
            return false;
        }

        ProcessStatus status = this.token.getStatus();
        ProcessStatus requestedStatus = this.token.getAdminStatus();
        // Both the actual and the requested status block pausing when PAUSED, CANCELLED or
        // ARCHIVED; ERROR and COMPLETED block only as actual status. E.g. RUNNING with a requested
        // PAUSED returns false.
        return (status != ProcessStatus.PAUSED) && (requestedStatus != ProcessStatus.PAUSED) &&
                (status != ProcessStatus.CANCELLED) && (requestedStatus != ProcessStatus.CANCELLED) &&
                (status != ProcessStatus.ARCHIVED) && (requestedStatus != ProcessStatus.ARCHIVED) &&
                (status != ProcessStatus.ERROR) &&  (status != ProcessStatus.COMPLETED);
    }

    public boolean getCanBeCancelled() {
        if (hasParent()) {
            return false;
        }
        ProcessStatus status = this.token.getStatus();
        ProcessStatus requestedStatus = this.token.getAdminStatus();
        // Requested status counts only for CANCELLED and ARCHIVED, so a PAUSED process or one with
        // a pending pause can still be cancelled.
        return (status != ProcessStatus.CANCELLED) && (requestedStatus != ProcessStatus.CANCELLED) &&
                (status != ProcessStatus.COMPLETED) &&
                (status != ProcessStatus.ARCHIVED) && (requestedStatus != ProcessStatus.ARCHIVED);
    }

    public boolean getCanBeRestarted() {
        if (hasParent()) {
            return false;
        }

        ProcessStatus status = this.token.getStatus();
        // Only finished top-level processes qualify: completed, cancelled or failed.
        return (status == ProcessStatus.COMPLETED) ||
                (status == ProcessStatus.CANCELLED) ||
                (status == ProcessStatus.ERROR);
    }

    public boolean getCanBeRetried() {
        ProcessStatus status = this.token.getStatus();
        // A child process is never retried on its own ERROR status, but either kind is retryable
        // when a failed branch is flagged.
        if (status == ProcessStatus.ERROR && !hasParent()){
            return true;
        }
        else return isHasFailedBranch();
    }

    public long getParentProcessId() {
        return parentProcessId;
    }

    public void setParentProcessId(long parentProcessId) {
        this.parentProcessId = parentProcessId;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getCreateId() {
        return createId;
    }

    public boolean isNotStopStatus() {
        // Uses the stop set, so ERROR and RUNNING count as not stopped while PAUSED counts as
        // stopped.
        return !ProcessStatus.getStopStatusSet().contains(getToken().getStatus());
    }

    public void setCreateId(String createId) {
        this.createId = createId;
    }

    @Override
    public String toString() {
        // Formats as "[processId:rootTokenId] STATUS", e.g. "[42:7] RUNNING".
        return "[" + getProcessId() + ":" + rootTokenId + "] " + token.getStatus();
    }

}
