/*
 * Captures a fixed snapshot of a CustomToken: its id, toString text, resource group id, status,
 * requested status, process instance and current node. The constructor reads each value from the
 * source token once, so later changes to that token are not reflected here. The process instance
 * and current node are wrapped in their own proxy types instead of being kept as the live objects.
 * The getters for these values answer from the captured fields. Nearly every other operation is
 * overridden to throw a RuntimeException, so navigating, signalling or changing the token through
 * this object fails at once.
 */
package com.sysavio.workflow.core.proxy;

import com.sysavio.workflow.auth.domain.ProtectionKey;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.Comment;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.logging.log.CompositeLog;
import org.jbpm.logging.log.ProcessLog;

/**
 * {@link CustomToken} serialization proxy
 */
public class CustomTokenProxy extends CustomToken {

    /**
     * Pinned so that Java serialization keeps accepting previously written streams of this class
     * as long as the field layout stays compatible.
     */
    private static final long serialVersionUID = 2778152887916673971L;
    private final long tokenId;
    private final String tokenString;
    private final WorkflowProcess processInstance;
    /**
     * Not final, unlike the other captured fields, because setNode replaces it after construction.
     */
    private Node currentNode;
    private final Long resourceGroupId;
    private final ProcessStatus status;
    private final ProcessStatus requestedStatus;

    /**
     * Precondition: the token and its process instance must be non-null, and that process must
     * return a context instance, because the nested WorkflowProcessProxy constructor dereferences
     * each of them; otherwise construction ends in a NullPointerException.
     */
    public CustomTokenProxy(final CustomToken token) {
        super();
        tokenId = token.getId();
        // toString is evaluated only once, so the proxy keeps printing the token's text as it was
        // at copy time, even after the source token moves on.
        tokenString = token.toString();
        // References are copied as they are, so a null resource group id or status comes back
        // unchanged from the matching getter.
        resourceGroupId = token.getResourceGroupID();
        status = token.getStatus();
        requestedStatus = token.getRequestedStatus();
        // getProcessInstance therefore returns the process snapshot, whose own uncaptured
        // operations throw in the same way.
        processInstance = new WorkflowProcessProxy(token.getProcessInstance());
        currentNode = new NodeProxy(token.getCurrentNode());
    }
    
    /* (non-Javadoc)
     * @see org.jbpm.graph.exe.Token#getId()
     */
    @Override
	public long getId() {
    	// Answered from the captured id, and each overridden getter below follows the same pattern
    	// with its own field.
    	return tokenId;
    }
	
    @Override
	public WorkflowProcess getProcessInstance() {
        return processInstance;
    }
    
    @Override
	public Node getCurrentNode() {
    	return currentNode;
    }
    
    @Override
	public Long getResourceGroupID() {
        return resourceGroupId;
    }
    
    @Override
	public String toString() {
        return tokenString;
    }
    
    @Override
	public ProcessStatus getRequestedStatus() {
        return requestedStatus;
    }
    
    public ProcessStatus getStatus() {
		return status; 
    }
    
	/**
	 * From here on, each method except setNode throws a RuntimeException with the same message,
	 * covering navigation, signalling, logging, locking and lifecycle calls; code holding a proxy
	 * may rely only on the captured getters above.
	 */
	public org.jbpm.graph.def.ActionHandler getActionHandler() {throw new RuntimeException("Operation not permitted");
	}

	
	public void setActionHandler(org.jbpm.graph.def.ActionHandler actionHandler) {throw new RuntimeException("Operation not permitted");
	}

	
	public boolean isResumeAfterFail() {throw new RuntimeException("Operation not permitted");
	}

	
	public void setResumeAfterFail(boolean resumeAfterFail) {throw new RuntimeException("Operation not permitted");
	}

	
	public java.util.Date getSuperStateEnter() {throw new RuntimeException("Operation not permitted");
	}

	
	public void setSuperStateEnter(java.util.Date superStateEnter) {throw new RuntimeException("Operation not permitted");
	}

	
	/**
	 * Parent and child lookups throw as well, so the token tree cannot be walked from a proxy.
	 */
	public CustomToken getParent() {throw new RuntimeException("Operation not permitted");
	}

	public WorkflowProcess getSubProcessInstance() {throw new RuntimeException("Operation not permitted");
		}

	
	public boolean isResuming() {throw new RuntimeException("Operation not permitted");
	}

	
	public void setResuming(boolean isResuming) {throw new RuntimeException("Operation not permitted");
	}

	
	public int getRetryCount() {throw new RuntimeException("Operation not permitted");
	}

	
	public void resetRetryCount() {throw new RuntimeException("Operation not permitted");
	}

	
	public void incrementRetryCount() {throw new RuntimeException("Operation not permitted");
	}

	
	public String getCompletion() {throw new RuntimeException("Operation not permitted");
	}

	
	public void setCompletion(String completion) {throw new RuntimeException("Operation not permitted");
	}

	
	public void addProtectionKey(ProtectionKey key) {throw new RuntimeException("Operation not permitted");
	}


	
	public Collection<CustomToken> getChildTokens() {throw new RuntimeException("Operation not permitted");
	}

	
	public Collection<CustomToken> getActiveChildTokens() {throw new RuntimeException("Operation not permitted");
	}

	
	public void addLog(ProcessLog processLog) {throw new RuntimeException("Operation not permitted");
	}

	
	public void endCompositeLog() {throw new RuntimeException("Operation not permitted");
	}

	
	public void startCompositeLog(CompositeLog compositeLog) {throw new RuntimeException("Operation not permitted");
	}

	
	/**
	 * Signalling, starting, suspending, forking, joining, failing and ending all throw, so no
	 * execution step can be driven through a proxy.
	 */
	public void signal() {throw new RuntimeException("Operation not permitted");
	}

	
	public WorkflowProcess createSubProcessInstance(ProcessDefinition template) {throw new RuntimeException("Operation not permitted");
	}

	
	public void start() {throw new RuntimeException("Operation not permitted");
	}

	
	public void suspend() {throw new RuntimeException("Operation not permitted");
	}

	
	public void resume() {throw new RuntimeException("Operation not permitted");
	}

	
	public void queue() {throw new RuntimeException("Operation not permitted");
	}

	
	public void dequeue() {throw new RuntimeException("Operation not permitted");
	}

	
	public void fork() {throw new RuntimeException("Operation not permitted");
	}

	
	public void join(CustomToken token) {throw new RuntimeException("Operation not permitted");
	}

	
	public void fail() {throw new RuntimeException("Operation not permitted");
	}

	
	public void abort() {throw new RuntimeException("Operation not permitted");
	}

	
	public void recover(boolean resume) {throw new RuntimeException("Operation not permitted");
	}

	
	public void acquire() {throw new RuntimeException("Operation not permitted");
	}

	
	public void release() {throw new RuntimeException("Operation not permitted");
	}

	
	public void cancel() {throw new RuntimeException("Operation not permitted");
	}

	
	public void end() {throw new RuntimeException("Operation not permitted");
	}






	public void signal(String transitionName) {throw new RuntimeException("Operation not permitted");
	}

	
	public void signal(Transition transition) {throw new RuntimeException("Operation not permitted");
	}

	
	public void end(boolean verifyParentTermination) {throw new RuntimeException("Operation not permitted");
	}

	
	public void addComment(String message) {throw new RuntimeException("Operation not permitted");
	}

	
	public void addComment(Comment comment) {throw new RuntimeException("Operation not permitted");
	}

	
	public List<Comment> getComments() {throw new RuntimeException("Operation not permitted");
	}

	
	public boolean hasActiveChildren() {throw new RuntimeException("Operation not permitted");
	}

	
	public boolean hasEnded() {throw new RuntimeException("Operation not permitted");
	}

	
	public boolean isRoot() {throw new RuntimeException("Operation not permitted");
	}

	
	public boolean hasParent() {throw new RuntimeException("Operation not permitted");
	}

	
	public boolean hasChild(String name) {throw new RuntimeException("Operation not permitted");
	}

	
	public Token getChild(String name) {throw new RuntimeException("Operation not permitted");
	}

	
	public String getFullName() {throw new RuntimeException("Operation not permitted");
	}

	
	public List<?> getChildrenAtNode(Node aNode) {throw new RuntimeException("Operation not permitted");
	}

	
	public void collectChildrenRecursively(List tokens) {throw new RuntimeException("Operation not permitted");
	}

	
	public Token findToken(String relativeTokenPath) {throw new RuntimeException("Operation not permitted");
	}

	
	public Map<?, ?> getActiveChildren() {throw new RuntimeException("Operation not permitted");
	}

	
	public void checkImplicitTermination() {throw new RuntimeException("Operation not permitted");
	}

	
	public boolean isTerminatedImplicitly() {throw new RuntimeException("Operation not permitted");
	}

	
	public int nextLogIndex() {throw new RuntimeException("Operation not permitted");
	}

	
	/**
	 * Locking throws too, so a proxy cannot take part in token locking.
	 */
	public void lock() {throw new RuntimeException("Operation not permitted");
	}

	
	public void unlock() {throw new RuntimeException("Operation not permitted");
	}

	
	public java.util.Date getStart() {throw new RuntimeException("Operation not permitted");
	}

	@Override
	public java.util.Date getEnd() {throw new RuntimeException("Operation not permitted");
	}

	@Override
	public String getName() {throw new RuntimeException("Operation not permitted");
	}

	@Override
	public Map<?, ?> getChildren() {throw new RuntimeException("Operation not permitted");
	}

	/**
	 * getNode throws even though getCurrentNode returns the stored node, so callers must read the
	 * position through getCurrentNode.
	 */
	@Override
	public Node getNode() {throw new RuntimeException("Operation not permitted");
	}

	/**
	 * The only working mutator: it overwrites the captured node with whatever is passed, including
	 * null or a live Node that is not wrapped, and getCurrentNode returns that value afterwards.
	 */
	public void setNode(Node node) {
		currentNode = node;	
	}

	public void setParent(Token parent) {throw new RuntimeException("Operation not permitted");
	}

	@Override
	public void setProcessInstance(ProcessInstance processInstance) {throw new RuntimeException("Operation not permitted");
	}

	@Override
	public java.util.Date getNodeEnter() {throw new RuntimeException("Operation not permitted");
	}

	@Override
	public void setNodeEnter(java.util.Date nodeEnter) {throw new RuntimeException("Operation not permitted");
	}

	@Override
	public boolean isAbleToReactivateParent() {throw new RuntimeException("Operation not permitted");
	}

	@Override
	public void setAbleToReactivateParent(boolean isAbleToReactivateParent) {throw new RuntimeException("Operation not permitted");
	}

	public boolean isTerminationImplicit() {throw new RuntimeException("Operation not permitted");
	}

	public void setTerminationImplicit(boolean isTerminationImplicit) {throw new RuntimeException("Operation not permitted");
	}

	public boolean isSuspended() {throw new RuntimeException("Operation not permitted");
	}

	@Override
	public void setSubProcessInstance(ProcessInstance subProcessInstance) {throw new RuntimeException("Operation not permitted");
	}

}
