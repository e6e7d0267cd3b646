package com.sysavio.workflow.core.graph;

import com.sysavio.workflow.core.graph.exe.Transitions;

import java.util.Iterator;

import org.jbpm.graph.def.Transition;
import org.jbpm.graph.node.Decision;

/**
 * Extension of jBPM decision with some additional helper methods to help with
 * storing of JPDL descriptor into database.
 *
 */
public class ExtendedDecision extends Decision {

	private static final long serialVersionUID = 1703129440822289397L;
	
	public ExtendedDecision() {
		super();
	}
	
	public ExtendedDecision(String nodeName) {
		super(nodeName);
	}
	
	/* (non-Javadoc)
	 * @see org.jbpm.graph.node.Node#getDefaultLeavingTransition()
	 */
	@Override
	public Transition getDefaultLeavingTransition() {
		Transition leaving = Transitions.createDefaultLeavingTransition(this);
		return leaving != null ? leaving : super.getDefaultLeavingTransition();
	}
	
	/**
	 * Returns transition that has the name identical to passed-in argument. If the
	 * transition does not exist, returns default leaving transition.
	 * @param transitionName
	 * @return
	 */
	public Transition getLeavingTransition(String transitionName) {
		// First name match wins; leaving transitions without a name never match.
		for (Iterator iterator = getLeavingTransitions().iterator(); iterator.hasNext();) {
			Transition transition = (Transition) iterator.next();

			if (transitionName != null && transitionName.equals(transition.getName())) {
				return transition;
			}
		}
		
		return getDefaultLeavingTransition();
	}

}
