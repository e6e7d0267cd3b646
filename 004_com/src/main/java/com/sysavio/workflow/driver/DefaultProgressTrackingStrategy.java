package com.sysavio.workflow.driver;

import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.graph.Graph;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jbpm.graph.exe.Token;

/**
 * The default progress tracking strategy that 1) calculates the time for the process or the token, to calculate
 * the other values as well 2) tracks percent complete per token
 */
public final class DefaultProgressTrackingStrategy implements IProgressTrackingStrategy {

	// percent complete per token
	private Map<Token, String> completion = Collections.synchronizedMap(new WeakHashMap<Token, String>());
	
	private static IProgressTrackingStrategy instance;
	private static final Lock lock = new ReentrantLock();

	private DefaultProgressTrackingStrategy() { }
	
	/**
	 * The lock makes sure concurrent first calls create only one instance.
	 */
	public static IProgressTrackingStrategy getInstance() {
		lock.lock();
		
		try {
			if (instance == null)
				instance = new DefaultProgressTrackingStrategy();
		} finally {
			lock.unlock();
		}
		
		return instance;
	}
	
	/**
	 * An ended process yields elapsed time as a Date whose millis are end minus start. For
	 * example, start 1000 and end 61000 give Date(60000). A running graph sums its nodes' declared
	 * durations. Any other running process gets a zero duration.
	 */
	public Date calculateTime(WorkflowProcess process) {
		Date end = process.getEnd();
		if (end != null) {
			return new Date(end.getTime() - process.getStart().getTime());
		} else {
			if (process.getProcessDefinition() instanceof Graph) {
				Graph graph = (Graph)process.getProcessDefinition();
				DurationAggregator visitor = new DurationAggregator(process.getRootToken());
				
				graph.depthFirstTraversal(visitor);
				return visitor.getDuration();
			} else {
				return new Date(0);
			}
		}
	}
	
	public Date calculateTime(Token token) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Minimum and maximum both equal calculateTime, so no range is computed. The token overloads
	 * throw UnsupportedOperationException through calculateTime(Token).
	 */
	public Date calculateMinimumTime(WorkflowProcess instance) {
		return calculateTime(instance);
	}
	
	public Date calculateMinimumTime(Token token) {
		return calculateTime(token);
	}
	
	public Date calculateMaximumTime(WorkflowProcess instance) {
		return calculateTime(instance);
	}
	
	public Date calculateMaximumTime(Token token) {
		return calculateTime(token);
	}
	
	public Date calculateRemainingTime(WorkflowProcess instance) {
		throw new UnsupportedOperationException("Not implemented");
	}
	
	public Date calculateRemainingTime(Token token) {
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 * Returns the stored percent complete for the token, or "100" if its process has ended.
	 */
	public String calculatePercentComplete(Token token) {    
		// The token's process instance must be a WorkflowProcess, or this throws
		// ClassCastException. A running token with no stored value yields null.
		WorkflowProcess process = (WorkflowProcess)token.getProcessInstance();
		if (process.hasEnded())
			return "100";

		String actPercent = completion.get(token);
		
		return actPercent;
	}

	public void setPercentComplete(Token token, String percent) {
		// completion is a WeakHashMap, so an entry drops once its token is no longer strongly
		// referenced elsewhere.
		completion.put(token, percent);
	}
	
	/**
	 * After removal, calculatePercentComplete returns null until the process has ended and reports
	 * "100".
	 */
	public void setComplete(Token token) {
		completion.remove(token);
	}
	
}
