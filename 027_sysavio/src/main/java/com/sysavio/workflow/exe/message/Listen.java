/*
 * Action handler that, when its token sits on an automatic task node naming a message, gathers
 * correlation values from process variables and publishes an asynchronous listen event for that
 * message.
 */
package com.sysavio.workflow.exe.message;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.AutomaticTaskNode;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.driver.event.MessageListenEvent;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class Listen implements ActionHandler {

	private static final long serialVersionUID = 7341138400047801545L;

	private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(Listen.class));

    @Override
    public void execute(ExecutionContext context) throws Exception {

        final CustomToken token = (CustomToken)context.getToken();
        // Tokens on any other node type are left untouched.
        if (! (token.getNode() instanceof AutomaticTaskNode) ) {
        	return;
        }

        final AutomaticTaskNode node = AutomaticTaskNode.class.cast(token.getNode());
        final String uid = node.getMessage();
        // A node without a message uid sends no event.
        if (uid != null) {
            final Map<String, String> keys = node.getCorrelationKeys();
            Map<String, Object> parameters = new HashMap<String, Object>();
            // Each entry maps a process variable name to a parameter key; e.g. {orderId -> corrId}
            // stores the value of variable orderId under corrId.
            for(String key : keys.keySet()) {
            	Object value = context.getVariable(key);
            	parameters.put(keys.get(key), value);
            }

            LOGGER.info(token + ", (" + node.getName() + ") waiting for message " + uid);
            DefaultMediator.getInstance().sendAsync(new MessageListenEvent(this, token, uid, parameters));
        }
    }
}
