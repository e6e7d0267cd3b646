/*
 * Estimates process durations and records completion percentages on tokens. An ended process
 * reports its actual elapsed time. A running one whose definition is a Graph gets the sum of its
 * nodes' declared durations, gathered by a DurationAggregator during a depth-first walk of the
 * graph. Minimum and maximum estimates for a process reuse the same calculation. Completion is
 * stored as a string on the token, and null is what setComplete stores.
 */
package com.sysavio.workflow.driver.internal;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.graph.Graph;
import com.sysavio.workflow.driver.service.IProgressTrackingStrategy;

import java.util.Date;

import org.jbpm.graph.exe.Token;

public final class DefaultProgressTrackingStrategy implements IProgressTrackingStrategy {
	public DefaultProgressTrackingStrategy() {
	}




	@Override
	public String getServiceName() {
		return "Progress Tracker";
	}

	@Override
	public void start() {

	}

	@Override
	public void stop() {

	}

	public Date calculateTime(WorkflowProcess process) {
		Date end = process.getEnd();
		// Elapsed time is carried as a Date that many milliseconds after the epoch; for example,
		// start 1000 ms and end 61000 ms give Date(60000).
		if (end != null)
			return new Date(end.getTime() - process.getStart().getTime());

		if (process.getProcessDefinition() instanceof Graph) {
			Graph graph = (Graph) process.getProcessDefinition();
			DurationAggregator visitor = new DurationAggregator(process.getRootToken());
			graph.depthFirstTraversal(visitor);
			return visitor.getDuration();
		}

		// Otherwise there are no node durations to sum, so the estimate is zero.
		return new Date(0);
	}

	public Date calculateTime(Token token) {
		throw new UnsupportedOperationException();
	}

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

	public String calculatePercentComplete(CustomToken token) {
		// An ended process always reads "100", whatever completion string its token still holds.
		if (token.getProcessInstance().hasEnded())
			return "100";

		return token.getCompletion();
	}

	public void setPercentComplete(CustomToken token, String percent) {
		token.setCompletion(percent);
	}

	public void setComplete(CustomToken token) {
		// Completion is cleared to null rather than set to "100", so a token whose process has not
		// ended reads back null here.
		token.setCompletion(null);
	}
}
