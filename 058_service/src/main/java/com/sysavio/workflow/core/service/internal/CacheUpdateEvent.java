/*
 * Serializable record of one cache update: the id it concerns, an int type code and the socket
 * address of the node that raised it. Callers read the type only through isRemovedEvent and
 * isReloadEvent, which compare the stored code to DELETED and RELOADED.
 */
package com.sysavio.workflow.core.service.internal;

import java.io.Serializable;
import java.net.InetSocketAddress;

public class CacheUpdateEvent implements Serializable {

    /**
     * Track Id Removed
     */
    public static final int DELETED = 0;
    /**
     * Reload reason
     */
    public static final int RELOADED = 1;

    private static final long serialVersionUID = 1L;

    private long id;

    private int type;

    private InetSocketAddress eventSourceAddress;

    /**
     * Constructor
     * 
     * @param eventSourceAddress Event source address
     * @param id Update event id
     * @param type Update event type
     */
    public CacheUpdateEvent(InetSocketAddress eventSourceAddress, long id, int type) {
        this.eventSourceAddress = eventSourceAddress;
        this.id = id;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * The constructor does not check the code, so any type other than 0 or 1 makes both this and
     * isReloadEvent false.
     */
    public boolean isRemovedEvent() {
        return type == DELETED;
    }

    public boolean isReloadEvent() {
        return type == RELOADED;
    }

    public InetSocketAddress getEventSourceAddress() {
        return eventSourceAddress;
    }

    @Override
    public String toString() {
        return "[ID:" + id + ", Type:" + type + ", address=" + eventSourceAddress + "]";
    }
}
