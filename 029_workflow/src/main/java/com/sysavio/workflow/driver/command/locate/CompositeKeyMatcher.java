package com.sysavio.workflow.driver.command.locate;

import com.sysavio.workflow.core.AutomaticTaskNode;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.cache.ICacheService;
import com.sysavio.workflow.driver.internal.ServiceLookup;
import com.sysavio.workflow.message.WorkflowMessage;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;

/**
 * We use context variables as correlation keys. Keys are set in process
 * workflow instance with this command. we compare the all tokens having the
 * context variables with the same context variable value and correlation key
 * value. If match, apply the messages to the tokens. For AutomaticTaskNode we
 * provide correlationKeys so Compsite Key will use it.
 */

public class CompositeKeyMatcher extends AbstractTokenLocator {

    private static final Logger LOGGER = Logger.getLogger(CompositeKeyMatcher.class);

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.sysavio.workflow.driver.command.locate.ITokenLocatorStrategy#locate
     * (com.sysavio.workflow.message.WorkflowMessage)
     */
    @Override
    public Token locate(WorkflowMessage message) throws TokenLocatorException {

        // Scans every cached process and returns the first token that correlates, or null when
        // none does.
        ICacheService<WorkflowProcess> cache = (ICacheService<WorkflowProcess>) ServiceLookup.findProcessCacheService();

        for (Serializable id : cache.getKeys()) {
            WorkflowProcess process = cache.get(id);
            // Keys whose process is no longer present read as null and are skipped.
            if (process == null) {
                continue;
            }
            for (CustomToken token : process.findAllTokens()) {

                LOGGER.debug(token + ", trying to match message " + message.getMessageUID());
                if (correlateToken(message, token)) {
                    return token;
                }
            }
        }
        return null;
    }

    /**
     * A token correlates only when its node accepts the message UID and defines at least one
     * correlation key. A node without keys never matches.
     */
    protected boolean correlateToken(WorkflowMessage message, CustomToken token) throws TokenLocatorException {

        Node node = getNode(token);
        if (!matchUID(node, message)) {
            return false;
        }
        Map<String, String> keys = getCorrelationKeys(node);
        if (keys.isEmpty()) {
            return false;
        }
        boolean found = true;
        // Each entry maps a context variable name to a message parameter name. An unset variable
        // never matches, so a token whose variables are not yet set does not correlate.
        for (String key : keys.keySet()) {
            String name = keys.get(key);

            Object value = token.getProcessInstance().getContextInstance().getVariable(key);

            if (value != null) {
                LOGGER.debug("Variable " + key + " value " + value + " message parameter "
                        + name + " value " + message.getParameterValue(name));

                // Values compare as text, so variable 42 matches parameter "42".
                found = found && value.toString().equals(message.getParameterValue(name));
            } else {
                found = false;
            }
        }
        return found;
    }

    private Map<String, String> getCorrelationKeys(Node node) throws TokenLocatorException {

        Map<String, String> keys = new HashMap<String, String>();

        if (node instanceof AutomaticTaskNode == false) {
            return keys;
        }
        try {
            keys = AutomaticTaskNode.class.cast(node).getCorrelationKeys();
        }
        catch (RuntimeException e) {
            throw new TokenLocatorException(e);
        }

        return keys;
    }
}
