/*
 * Reads workflow templates and processes through Hibernate and manages a scratch copy of
 * JBPM_PROCESSDEFINITION named JBPM_PROCESSDEFINITION_TMP. Every method opens its own session from
 * the shared factory and closes it in a finally block. As a result, returned entities are detached
 * and no state is kept between calls. The id queries, activateAllTemplates and dropTmpTable work
 * on the scratch table that copyWorkflowTemplateIntoTmpTable creates. The failed-process methods
 * support paging: read the count first, then fetch slices by offset.
 */
package com.sysavio.workflow.migration.util;

import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.entity.WorkflowTemplateDTO;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;

import java.io.Serializable;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.type.LongType;

public class OriginalTableReader {
    static final String GET_ALL_TEMPLATES = "select workflowTemplate from WorkflowTemplate as workflowTemplate";
    static final String GET_TEMPLATE_COUNT_BY_ID = "select count(*) from WorkflowTemplateDTO templateDTO where templateDTO.id=:id";
    /**
     * This is native SQL against the scratch table rather than HQL. The :type value selects rows
     * by processdefinitiontypeid: loadInactiveTemplateIds binds 1 and loadTemplateIds binds 2.
     */
    static final String GET_TEMPLATE_IDS_BY_TYPE = "select id_ from JBPM_PROCESSDEFINITION_TMP where processdefinitiontypeid=:type";
    /**
     * Sets every row of the scratch copy to type 2, so a later loadInactiveTemplateIds call
     * returns an empty list.
     */
    static final String ACTIVATE_ALL_TEMPLATES = "update JBPM_PROCESSDEFINITION_TMP set processdefinitiontypeid=2";
    private static final String GET_PROCESS_DTO_COUNT_BY_ID = "select count(*) from WorkflowProcessDTO processDTO where processDTO.id=:id";
    /**
     * Counts and lists only active processes with status 2 whose definition is a WorkflowTemplate.
     * The join on template.id drops any process whose definition is not one. The count query must
     * keep the same WHERE clause for the paging offsets to line up.
     */
    static final String GET_FAILED_WORKORDERS = "SELECT process FROM WorkflowProcess process, com.sysavio.workflow.core.WorkflowTemplate template WHERE process.status IN (2) AND process.processDefinition.id = template.id AND process.active = true";
    static final String GET_FAILED_WORKORDERS_COUNT = "SELECT count(*) FROM WorkflowProcess process, com.sysavio.workflow.core.WorkflowTemplate template WHERE process.status IN (2) AND process.processDefinition.id = template.id AND process.active = true";
    /**
     * Holds two statements in one string. The drop lets the copy start fresh on every run even if
     * an earlier run left the table behind, and the create then copies the current rows of
     * JBPM_PROCESSDEFINITION.
     */
    static final String CREATE_TEMPLATE_TABLE_COPY = "drop table IF EXISTS JBPM_PROCESSDEFINITION_TMP;" +
    		"CREATE table JBPM_PROCESSDEFINITION_TMP AS table JBPM_PROCESSDEFINITION";
    static final String DROP_TEMP_TABLE = "drop table IF EXISTS JBPM_PROCESSDEFINITION_TMP;";

    @SuppressWarnings("unchecked")
    List<WorkflowTemplate> loadTemplates() {
        Session session = HibernateUtil.getSessionFactory().openSession();
        List<WorkflowTemplate> templateList = null;
        try {
            Query query = session.createQuery(GET_ALL_TEMPLATES);
            templateList = query.list();
        } finally {
            session.close();
        }
        return templateList;
    }
    
    /**
     * Counts WorkflowTemplateDTO rows with this id, so 0 means no such DTO exists.
     */
    long getTemplateDTOCountById(long templateId) {
        Session session = HibernateUtil.getSessionFactory().openSession();
        try {
            return ((Long) session.createQuery(GET_TEMPLATE_COUNT_BY_ID).setParameter("id", templateId)
                .uniqueResult()).longValue();
        } finally {
            session.close();
        }
    }
    
    /**
     * Returns null when no template has this id, as Session.get does, and the entity is detached
     * once the finally block closes the session.
     */
    public WorkflowTemplate loadTemplate(Serializable id) {
        Session session = null;
        try {
            session = HibernateUtil.getSessionFactory().openSession();
            return (WorkflowTemplate) session.get(WorkflowTemplate.class, id);
        } finally {
            session.close();
        }
    }

    public WorkflowTemplateDTO loadTemplateDTO(Serializable id) {
        Session session = null;
        try {
            session = HibernateUtil.getSessionFactory().openSession();
            return (WorkflowTemplateDTO) session.get(WorkflowTemplateDTO.class, id);
        } finally {
            session.close();
        }
    }
    
    /**
     * The count query always yields one row, so the Long cast is unboxed into the long result.
     */
    public long getProcessDTOCountById(long id) {
        Session session = null;
        try {
            session = HibernateUtil.getSessionFactory().openSession();
            return(Long) session.createQuery(GET_PROCESS_DTO_COUNT_BY_ID).setParameter("id", id)
                .uniqueResult();
        } finally {
            session.close();
        }
    }
    
    /**
     * Returns ids of scratch-table rows with type 1. addScalar makes each element a Long whatever
     * numeric type the driver reports for id_.
     */
    @SuppressWarnings("unchecked")
    List<Long> loadInactiveTemplateIds()
    {
        Session session = HibernateUtil.getSessionFactory().openSession();
        List<Long> ids = null;
        try 
        {
          Query query = session.createSQLQuery(GET_TEMPLATE_IDS_BY_TYPE)
              .addScalar("id_", LongType.INSTANCE);
          query.setParameter("type", 1);
          ids = query.list();
        }
        finally
        {
            session.close();
        }
        return ids;
    }

    void activateAllTemplates()
    {
        Session session = HibernateUtil.getSessionFactory().openSession();
        try
        {
            Query updateQuery = session.createSQLQuery(ACTIVATE_ALL_TEMPLATES);
            updateQuery.executeUpdate();
        }
        finally
        {
            session.close();
        }
    }

    /**
     * Returns ids of scratch-table rows with type 2, which after activateAllTemplates is every
     * row.
     */
    @SuppressWarnings("unchecked")
        List<Long> loadTemplateIds()
        {
            Session session = HibernateUtil.getSessionFactory().openSession();
            List<Long> idList = null;
            try 
            {
              Query query = session.createSQLQuery(GET_TEMPLATE_IDS_BY_TYPE)
                  .addScalar("id_", LongType.INSTANCE);
              
                query.setParameter("type", 2);
                
                idList = query.list();
            }
            finally
            {
                session.close();
            }
            return idList;
        }
    
    /**
     * Recreates JBPM_PROCESSDEFINITION_TMP as a copy of JBPM_PROCESSDEFINITION.
     */
    void copyWorkflowTemplateIntoTmpTable()
    {

        Session session = HibernateUtil.getSessionFactory().openSession();
        org.hibernate.Transaction transaction = session.beginTransaction();
        try
        {
            Query query = session.createSQLQuery(CREATE_TEMPLATE_TABLE_COPY);
            query.executeUpdate();
            // Commits before the session closes, so the new table is in place for the separate
            // sessions that later methods open.
            transaction.commit();
        }
        catch (HibernateException exception)
        {
            // The failure is rolled back and rethrown, so callers learn that the copy may not exist.
            transaction.rollback();
            throw exception;
        }
        finally
        {
            session.close();
        }
    }

    void dropTmpTable(){
        Session session = HibernateUtil.getSessionFactory().openSession();
        try
        {
            Query query = session.createSQLQuery(DROP_TEMP_TABLE);
            query.executeUpdate();
        }
        finally
        {
            session.close();
        }
    }
    
    /**
     * Uses the same filter as getFailedWorkflowProcess, so the count bounds the offsets worth
     * requesting.
     */
    long getFailedWorkflowProcessCount() {
        Session session = HibernateUtil.getSessionFactory().openSession();
        try {
            return ((Long)session.createQuery(GET_FAILED_WORKORDERS_COUNT).uniqueResult()).longValue();
        } finally {
            session.close();
        }
    }
    
    
    @SuppressWarnings("unchecked")
    List<WorkflowProcess> getFailedWorkflowProcess(int beginIndex, int maxResult) {
        Session session = HibernateUtil.getSessionFactory().openSession();
        try {
            // Ordering by id keeps slices stable between calls, so consecutive offsets neither
            // skip nor repeat processes while the data is unchanged.
            Query query = session.createQuery(GET_FAILED_WORKORDERS + " ORDER BY process.id");
            query.setFirstResult(beginIndex);
            // A maxResult of 0 or less returns everything from beginIndex on. For example,
            // beginIndex 100 and maxResult 50 yield the 101st to 150th processes by id.
            if (maxResult > 0) {
                query.setMaxResults(maxResult);
            }
            return query.list();
        } finally {
            session.close();
        }
    }
    
    
}
