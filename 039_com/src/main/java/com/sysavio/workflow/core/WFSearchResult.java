/*
 * One process in a search result: its ids, definition name, priority, variables keyed by name, a
 * root WFToken with its token tree, and child results. Token lookups search this result's own tree
 * first, then each child result depth-first. The getCan methods work out from the root token's
 * operational and administrative status which actions apply. A result with a parent process never
 * allows pause, resume, cancel or restart, and can be retried only when it has a failed branch.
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
	private List<WFSearchResult> children = new ArrayList<WFSearchResult>();
	private long searchResultCount;
	private int priority;
	private String isActive;
	private long parentProcessId;

	
	/**
	 * Returns the first match, looking in this result's own token tree before its children, or
	 * null when no token anywhere has the id.
	 */
	public WFToken getChildTokenWithId(long id) {
		WFToken returnVal = null;
		if (this.token != null) {
			returnVal = token.getChildWithId(id);
		}
		if (returnVal == null) {
			for (WFSearchResult child : children) {
				returnVal = child.getChildTokenWithId(id);
				if (returnVal != null) {
					break;
				}
			}
		}
		return returnVal;
	}
	
	public WFToken getToken() {
		return token;
	}
	
	public void setToken(WFToken token) {
		this.token = token;
	}
	
	/**
	 * Requires token to be set; the root comes first, then its descendants in the order
	 * getAllChildren returns them.
	 */
	public List<WFToken> getAllTokens() {
		List<WFToken> returnVal = new ArrayList<WFToken>();
		returnVal.add(token);
		returnVal.addAll(token.getAllChildren());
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
		// A variable whose name is already present replaces the old entry.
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
		children.add(child);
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
		// priority indexes ProcessPriority by position, so 0 gives P1 and 9 gives P10; a value
		// outside 0 to 19 throws ArrayIndexOutOfBoundsException.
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
		// A superProcessTokenId of 0, the field's default, means no parent.
		if (superProcessTokenId != 0) {
			return true;
		}
		return false;
	}
	
	
	public boolean getCanBeResumed() {		
		if (this.hasParent() == true) {
			return false;
		}
		
		// Needs token to be set; for a parentless process, an operational status of PAUSED alone
		// decides, whatever the admin status is.
		if (token.getStatus() == ProcessStatus.PAUSED) {
			return true;
		}
		return false;
	}
	
	public boolean getCanBePaused() {
		if (this.hasParent() == true) {
			return false;
		}
		
		ProcessStatus status = token.getStatus();
		ProcessStatus requestedStatus = token.getAdminStatus();
		
		// Refused once a pause or cancel is in effect or requested, or the process is in ERROR or
		// COMPLETED; for example, RUNNING with admin status PAUSED gives false.
		if (status == ProcessStatus.PAUSED || requestedStatus == ProcessStatus.PAUSED || status == ProcessStatus.CANCELLED || requestedStatus == ProcessStatus.CANCELLED 
				|| status == ProcessStatus.ERROR || status == ProcessStatus.COMPLETED) {
			return false;
		}
		
		return true;
	}
	
	public boolean getCanBeCancelled() {
		if (this.hasParent() == true) {
			return false;
		}

		ProcessStatus status = token.getStatus();
        ProcessStatus requestedStatus = token.getAdminStatus();
		// Unlike pausing, a process in ERROR or PAUSED can still be cancelled.
		if (status == ProcessStatus.CANCELLED || requestedStatus == ProcessStatus.CANCELLED 
				|| status == ProcessStatus.COMPLETED) {
			return false;
        }

		return true;
	}
	
	public boolean getCanBeRestarted() {	
		if (this.hasParent() == true) {
			return false;
		}
		ProcessStatus status = token.getStatus();
		// Only a finished process restarts: COMPLETED, CANCELLED or ERROR.
		if (status == ProcessStatus.COMPLETED || status == ProcessStatus.CANCELLED || status == ProcessStatus.ERROR) {
			return true;
		}
		
		return false;
	}
	
	public boolean getCanBeRetried() {
		// The status is read before the parent check, so token must be set even for a result with
		// a parent.
		ProcessStatus status = token.getStatus();
		if (status == ProcessStatus.ERROR && this.hasParent() == false) {
			return true;
		}
		
		// Apart from a parentless process in ERROR, the failed-branch flag decides, whether or not
		// there is a parent.
		return this.isHasFailedBranch();
	}

	public long getParentProcessId() {
		return parentProcessId;
	}

	public void setParentProcessId(long parentProcessId) {
		this.parentProcessId = parentProcessId;
	}

}
