/*
 * getDetailLoader creates a new ElasticsearchWorkorderDetailLoader on each call; concrete loaders
 * list a title's work order ids and fetch one work order's details.
 */
package com.sysavio.workflow.core.loader;

import com.sysavio.workflow.core.CMSServer;
import com.sysavio.workflow.core.WorkOrder;

import java.util.List;

public abstract class WorkorderDetailLoader {

    public static final WorkorderDetailLoader getDetailLoader(CMSServer server) {
        return new ElasticsearchWorkorderDetailLoader(server);
    }

    public abstract List<String> getWorkorderIds(String titleId);
    public abstract WorkOrder getWorkorderDetails(String workorderId);
}
