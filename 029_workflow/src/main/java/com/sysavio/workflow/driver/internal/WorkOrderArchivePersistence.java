package com.sysavio.workflow.driver.internal;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.util.SessionUtils;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * This class is used to set workOrders admin status and operational status as ARCHIVED
 * after the Request has been archived
 */
public class WorkOrderArchivePersistence {
    private static final String VALUE_ADMINSTATUS = "AdminStatus";
    private static final String VALUE_OPERATIONSTATUS = "OperationalStatus";
    private static final String PARAM_OPERATIONSTATUS = "Opstatus";
    private static final String PARAM_PROCESSIDS = "ProcessIds";
    /**
     * The named parameters must match the ones bound in setUpdateQueryParameters.
     */
    private static final String SQL_UPDATE =
            "UPDATE ttv_token SET "
                    + "operationalstatus=:" + VALUE_OPERATIONSTATUS + ", "
                    + "adminstatus=:" + VALUE_ADMINSTATUS + " "
                    + "WHERE "
                    + "processId in(:" + PARAM_PROCESSIDS + ") "
                    + "and operationalstatus=:" + PARAM_OPERATIONSTATUS + " ";

    /**
     * Upper bound on ids bound into one IN clause; larger batches are rejected, not split.
     */
    private static final int SQL_MAX_IN_SIZE = 500 ;
	private static final Logger LOGGER = Logger.getLogger(
			WorkOrderArchivePersistence.class);

    private SessionFactory sessionFactory;


    /**
     * Constructor
     *
     * @param sessionFactory session factory to get hibernate session.
     */
    public WorkOrderArchivePersistence(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * @param processIDs workOrder ids
     * @throws Exception any exception happen during update
     */
    public void bulkUpdateStatusArchived(List<Long> processIDs) throws Exception {
        // An empty list makes no database call at all.
        if(processIDs.isEmpty()){
            return;
        }

        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("Process Bulk("+processIDs.size()+" )update DB:" +processIDs.toString());
        }

        // Callers must split lists of more than 500 ids themselves.
        if(processIDs.size()>SQL_MAX_IN_SIZE){
        	LOGGER.error("Too many Work Order to Archive:["+processIDs.size()
        			+ "], Maximum support Work Orders size is"
        					+SQL_MAX_IN_SIZE);
        	throw new IllegalArgumentException("Too many Work Order to Archive");
        }

        Session session = SessionUtils.getSession(this.sessionFactory);
        try {
            session.beginTransaction();
            SQLQuery query = session.createSQLQuery(SQL_UPDATE);
            this.setUpdateQueryParameters(query, processIDs);
            query.executeUpdate();
            session.getTransaction().commit();
        } catch (Exception e) {
        	// Rolls back, then rethrows the same exception so the caller sees the failure.
        	session.getTransaction().rollback();
        	LOGGER.error("update sql Exception:"+e);
        	throw e;
        } finally {
            SessionUtils.closeSession(session);
        }
    }

    /**
     * Set parameter for update sql query
     * OperationalStatus will be processStatus.Archived
     * AdminStatus will be processStatus.Archived
     * only workOrders match the processIDs and have processStatus.Error status will be updated
     * @param query update sql query
     * @param processIDs workOrderIDs
     */
    private void setUpdateQueryParameters(SQLQuery query, List<Long> processIDs) {
        // Statuses are stored as enum ordinals, so reordering the ProcessStatus constants changes
        // what the stored numbers mean.
        query.setInteger(VALUE_OPERATIONSTATUS, ProcessStatus.ARCHIVED.ordinal());
        query.setInteger(VALUE_ADMINSTATUS, ProcessStatus.ARCHIVED.ordinal());
        query.setParameterList(PARAM_PROCESSIDS, processIDs.toArray(
                new Long[processIDs.size()]));
        // Only rows currently in ERROR are changed; rows in any other state are left as they are.
        query.setInteger(PARAM_OPERATIONSTATUS, ProcessStatus.ERROR.ordinal());
    }
}
