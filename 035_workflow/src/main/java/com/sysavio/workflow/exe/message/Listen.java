/*
 * Registers interest in an incoming message for a token at an automatic task node. It sends a
 * MessageListenEvent asynchronously, so the process does not wait here. Tokens at other nodes, and
 * nodes without a message id, are left alone.
 */
package com.sysavio.workflow.exe.message;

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
    private static final Logger LOGGER = Logger.getLogger(Listen.class);
    
    public void execute(ExecutionContext context) throws Exception {
        CustomToken token = (CustomToken)context.getToken();
        if (!(token.getNode() instanceof AutomaticTaskNode)) {
            return;
        }
        AutomaticTaskNode node = (AutomaticTaskNode)AutomaticTaskNode.class.cast(token.getNode());
        String uid = node.getMessage();
        if (uid != null) {
            Map<String, String> keys = node.getCorrelationKeys();
            Map<String, Object> parameters = new HashMap<String, Object>();
            // Each correlation key maps a process variable name to a parameter name, so a key
            // orderId mapped to id puts the value of orderId under id.
            for (String key : keys.keySet()) {
                Object value = context.getVariable(key);
                parameters.put(keys.get(key), value);
            }
            LOGGER.info(token + ", (" + node.getName() + ") waiting for message " + uid);
            DefaultMediator.getInstance().sendAsync(new MessageListenEvent(this, token, uid, parameters));
        }

    }

}
