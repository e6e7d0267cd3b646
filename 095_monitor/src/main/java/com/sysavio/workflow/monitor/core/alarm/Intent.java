/*
 * Holds an immutable pairing of an IntentOperation, an IntentAction kind and a URI. Instances come
 * only from newInstance, because the constructor is private.
 */
package com.sysavio.workflow.monitor.core.alarm;

import java.io.Serializable;
import java.net.URI;

public final class Intent implements Serializable
{
    private static final long serialVersionUID = 4582685270802926646L;

    private final IntentOperation operation;
    private final IntentAction action;

    private final URI uri;

    /**
     * No argument is checked, so any of the three fields may be null.
     */
    private Intent(IntentOperation operation, IntentAction action, URI uri)
    {
        this.operation = operation;
        this.action = action;
        this.uri = uri;
    }

    public IntentOperation getOperation() {
        return operation;
    }

    public IntentAction getAction() {
        return action;
    }

    public URI getUri()
    {
        return uri;
    }

    public static Intent newInstance(IntentOperation op, IntentAction action, URI uri)
    {
        return new Intent(op, action, uri);
    }
}
