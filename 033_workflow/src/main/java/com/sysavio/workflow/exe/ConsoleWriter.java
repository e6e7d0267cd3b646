/*
 * Logs that the current token was reached, then logs each process variable as a key and value
 * pair, as a simple diagnostic action.
 */
package com.sysavio.workflow.exe;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.ExecutionContext;

public class ConsoleWriter extends AbstractAction {
	
	private static final long serialVersionUID = 3476595410549045822L;
	private static final Logger logger = Logger.getLogger(ConsoleWriter.class);
	
	protected void start(ExecutionContext context) {
		
		logger.info(context.getToken() + " says hello");
		Map<String, Object> map = context.getContextInstance().getVariables();
		
		for (String key: map.keySet()) {
			logger.info(key + ", " + map.get(key));
		}
	}
}
