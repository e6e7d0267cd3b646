/*
 * Repeats a node's action until an expression evaluates true, pausing between rounds. execute
 * creates a fresh handler for each round, runs it, evaluates the expression, sleeps, then checks
 * the result. Any failure marks the token failed and stops the loop. The node is left only when
 * the token's status is not ERROR.
 */
package com.sysavio.workflow.core.graph;

import com.sysavio.workflow.core.AbstractTaskNode;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WFSInterpreter;
import com.sysavio.workflow.util.DurationUtility;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.jpdl.el.impl.JbpmExpressionEvaluator;
import org.jbpm.jpdl.xml.JpdlXmlReader;

public class While extends AbstractTaskNode {
	
	private String expression;
	
	private static final long serialVersionUID = 6323412180232943515L;
	private static final Logger logger = Logger.getLogger(While.class);
	
    public While() {
        super();
    }
    
    public While(String name) {
    	super(name);
    }

	public String getExpression() {
		return expression;
	}

	public void execute(ExecutionContext context) {
		
		boolean leave = false;
		CustomToken token = (CustomToken)context.getToken();
		long millis = getSleepDelay(context);
		
		while (!leave) {
			try {
				ActionHandler handler = 
					(ActionHandler)action.getActionDelegation().instantiate();
				
				handler.execute(context);
				Object result = JbpmExpressionEvaluator.evaluate(expression, context);
				logger.info(token + " expression result is " + result);
				Thread.sleep(millis);
				// The loop ends only when the result's text is "true" in any letter case; any
				// other text keeps it going. The sleep runs before this check, so the final round
				// still waits.
				leave = Boolean.valueOf(result.toString());
			}
			catch (Throwable t) {
				logger.error(token + ", execution has failed", t);
				token.fail();
				break;
			}
		} 
		
		if (token.getStatus() != ProcessStatus.ERROR) {
			leave(context);
		}
	}
	
	public void read(Element nodeElement, JpdlXmlReader jpdlXmlReader) {
		super.read(nodeElement, jpdlXmlReader);
		expression = nodeElement.attributeValue("expression");
	}
	
	/**
	 * The node's duration is resolved through the interpreter. If that fails, the delay falls back
	 * to 1000 ms.
	 */
	protected long getSleepDelay(ExecutionContext context) {
		
		long millis = 1000;
		
		try {
			millis = new DurationUtility().getDurationInMillis(getDuration(), 
					new WFSInterpreter(context));
		} catch (Exception e) {
			logger.error(context.getToken() + " failed to calculate sleep delay", e);
		}
		
		// The delay never drops below one second. For example, a duration of 250 ms becomes 1000
		// ms.
		if (millis < 1000){
			millis = 1000;
		}
		
		return millis;
	}
}
