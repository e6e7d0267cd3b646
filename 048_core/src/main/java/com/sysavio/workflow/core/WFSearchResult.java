/*
 * Holds one process found by a search: its ids, definition name, root token, variables keyed by
 * name and nested child results. getChildTokenWithId looks in this result's token tree first, then
 * in each child result in turn, depth first. The getCanBe methods decide which admin actions apply
 * from the root token's status and its requested admin status, and a result with a super-process
 * token allows only retry through a failed branch. The status checks, isNotStopStatus and toString
 * dereference the token, so it must be set before they are called.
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
  /**
   * Keyed by variable name, so addVariable replaces any variable with the same name.
   */
  private Map<String, WFVariable> variables = new HashMap<>();
  private List<WFSearchResult> children = new ArrayList<>();
  private long searchResultCount;
  private int priority;
  private String note;
  private String isActive;
  private long parentProcessId;
  private String createId;



  /**
   * Returns the first match in search order, or null when neither this tree nor any child result
   * holds the id.
   */
  public WFToken getChildTokenWithId(long id) {
      WFToken retVal = null;

      if (token != null) {
         retVal = token.getChildWithId(id);
      }

      // Child results are searched only when this result's own token tree has no match.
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
   * Returns the root token followed by all of its child tokens.
   * @return  List<WFToken> the result
   */
  public List<WFToken> getAllTokens() {
    // Yields an empty list when no token is set; a null child list adds nothing.
    List<WFToken> returnVal = new ArrayList<>();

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
    this.variables.put(variable.getName(), variable);
  }

  public void removeVariable(String name) {
    this.variables.remove(name);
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
    // The stored number is used as an index into ProcessPriority's constants, so 0 gives the first
    // constant's name and a value outside their range throws ArrayIndexOutOfBoundsException.
    return ProcessPriority.values()[priority].name();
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
    // Zero, the default for an unset long, means the result has no super-process token.
    return superProcessTokenId != 0;
  }

  public boolean getCanBeResumed() {
    if (hasParent()) {
      return false;
    }
    // Only a paused top-level process can be resumed.
    return token.getStatus() == ProcessStatus.PAUSED;
  }

  public boolean getCanBePaused() {
    if (hasParent()) {
      return false;
    }
    ProcessStatus status = token.getStatus();
    ProcessStatus requestedStatus = token.getAdminStatus();
    // Both the actual and requested status are checked, so a RUNNING token with a requested PAUSED
    // gives false because a pause is already pending.
    return (status != ProcessStatus.PAUSED && requestedStatus != ProcessStatus.PAUSED)
            && (status != ProcessStatus.CANCELLED && requestedStatus != ProcessStatus.CANCELLED)
            && (status != ProcessStatus.ERROR)
            && (status != ProcessStatus.COMPLETED);
  }

  public boolean getCanBeCancelled() {
    if (hasParent()) {
      return false;
    }
    ProcessStatus status = token.getStatus();
    ProcessStatus requestedStatus = token.getAdminStatus();
    // Cancelling is allowed from ERROR or PAUSED, but not once cancelled, cancellation is
    // requested, or the process is completed.
    return (status != ProcessStatus.CANCELLED && requestedStatus != ProcessStatus.CANCELLED)
            && (status != ProcessStatus.COMPLETED);
  }

  public boolean getCanBeRestarted() {
    if (hasParent()) {
      return false;
    }
    ProcessStatus status = token.getStatus();
    // Restart is offered only from the finished states COMPLETED, CANCELLED and ERROR.
    return status == ProcessStatus.COMPLETED || status == ProcessStatus.CANCELLED
            || status == ProcessStatus.ERROR;
  }

  public boolean getCanBeRetried() {
    ProcessStatus status = token.getStatus();
    // ERROR makes only a top-level process retryable; a sub-process in ERROR with no failed branch
    // gives false, while a failed branch allows retry either way.
    if (status == ProcessStatus.ERROR && !hasParent()) {
      return true;
    }
    return isHasFailedBranch();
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
    // The stop set is COMPLETED, CANCELLED and PAUSED, so ERROR and RUNNING both count as not
    // stopped.
    return !ProcessStatus.getStopStatusSet().contains(getToken().getStatus());
	}

	public void setCreateId(String createId) {
		this.createId = createId;
	}

	@Override
  public String toString() {
    // Prints as "[processId:rootTokenId] STATUS", taking the status from the token.
    return "[" + getProcessId() + ":" + rootTokenId + "] " + token.getStatus();
  }
}
