package com.sysavio.workflow.driver.process.archived;

import com.sysavio.workflow.core.service.Service;

import java.util.List;

/**
 * Archives work orders by id and returns the ids that failed to archive.
 */
public interface IWorkOrderArchiveService extends Service {

    /**
     * archive work orders from <tt>List</tt>
     * 
     * @param woIds
     * @return fail woIds
     */
    public List<Long> archiveWorkOrders(List<Long> woIds);

}
