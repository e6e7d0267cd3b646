package com.sysavio.workflow.exe.token;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.InvalidProcessStateException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.node.Join;

/**
 * At a join, undoes every child token that has ended at that join.
 * A child token at the join that has not ended is an invalid state.
 */
public class Undo extends AbstractTokenHandler {
	private static final long serialVersionUID = -3567508677619918147L;
	private static final Logger LOGGER = Logger.getLogger(Undo.class);

	@Override
	public void execute(ExecutionContext context) throws Exception {
		CustomToken token = CustomToken.class.cast(context.getToken());
		Node node = context.getNode();
		// Only joins are handled. At any other node this handler does nothing.
		if (!(node instanceof Join)) return;
		Collection<Future<CustomToken>> futures = new ArrayList<Future<CustomToken>>();
		for (CustomToken child: token.getChildTokens()) {
			if (node.equals(child.getNode())) {
				// A child at the join that has not ended cannot be undone. The throw comes before
				// any wait, though undos for earlier children may already be scheduled.
				if (!child.hasEnded()) {
					throw new InvalidProcessStateException(child.toString());
				}
				futures.add(undo(child));
			}
		}
		// A failed undo is logged and does not stop the waits on the others. An interruption is
		// logged and ends the handler with the interrupt flag restored.
		for (Future<CustomToken> future: futures) {
			try {
				future.get();
			} catch (InterruptedException e) {
				LOGGER.warn(token + " interrupted while waiting", e);
				Thread.currentThread().interrupt();
				throw e;
			} catch (ExecutionException e) {
				LOGGER.warn(token + ", execution failed", e);
			}
		}
	}
	
	private Future<CustomToken> undo(final CustomToken token) {
		// Uses the process manager's scheduler, the same one getScheduler() returns.
		return getService().getScheduler().schedule(new Callable<CustomToken>() {
			public CustomToken call() throws Exception {
				token.undo();
				return token;
			}
		});
	}
}
