/*
 * Reads workflow templates through Hibernate and maintains a scratch copy of
 * JBPM_PROCESSDEFINITION named JBPM_PROCESSDEFINITION_TMP. Each method opens its own session from
 * the shared factory and passes it to SessionUtils.closeSession in a finally block. Returned
 * entities are therefore detached, and the logger is the only state kept between calls. Methods
 * that touch the scratch table need copyWorkflowTemplateIntoTmpTable to have run first, and
 * dropTmpTable removes the table.
 */
package com.sysavio.workflow.migration.util;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.entity.WorkflowTemplateDTO;
import com.sysavio.workflow.core.util.SessionUtils;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.type.LongType;

public class TemplateTableReader {

    /**
     * Used only to record a failed table copy before the exception is rethrown.
     */
    private Logger logger = Logger.getLogger(TemplateTableReader.class);

    static final String GET_ALL_TEMPLATES = "select workflowTemplate from WorkflowTemplate as workflowTemplate";
    static final String GET_TEMPLATE_COUNT_BY_ID = "select count(*) from WorkflowTemplateDTO templateDTO where templateDTO.id=:id";
    /**
     * Native SQL on the scratch table. The :type value is bound to 1 in loadInactiveTemplateIds
     * and to 2 in loadTemplateIds.
     */
    static final String GET_TEMPLATE_IDS_BY_TYPE = "select id_ from JBPM_PROCESSDEFINITION_TMP where processdefinitiontypeid=:type";
    /**
     * Marks every scratch row as type 2, after which loadInactiveTemplateIds returns an empty
     * list.
     */
    static final String ACTIVATE_ALL_TEMPLATES = "update JBPM_PROCESSDEFINITION_TMP set processdefinitiontypeid=2";
    /**
     * Dropping first lets the copy be rebuilt on every run even if an earlier run left the table
     * behind.
     */
    static final String CREATE_TEMPLATE_TABLE_COPY = "drop table IF EXISTS JBPM_PROCESSDEFINITION_TMP;" +
    		"CREATE table JBPM_PROCESSDEFINITION_TMP AS table JBPM_PROCESSDEFINITION";
    static final String DROP_TEMP_TABLE = "drop table IF EXISTS JBPM_PROCESSDEFINITION_TMP;";
    /**
     * Deletes a type 1 row when another row shares its name_ and version_ under a different id_.
     * For example, rows id 5 (order, v3, type 1) and id 9 (order, v3, type 2) leave only id 9. Two
     * type 1 rows with the same name and version are both deleted, since each matches the other.
     */
    static final String REMOVE_DUPLICATE_TEMPLATES=  "delete from JBPM_PROCESSDEFINITION_TMP a where exists (select * from JBPM_PROCESSDEFINITION_TMP b where a.name_=b.name_ and a.version_=b.version_ and a.id_ <> b.id_ and a.processdefinitiontypeid=1)";
    
    @SuppressWarnings("unchecked")
    List<WorkflowTemplate> loadTemplates() {
        Session session = HibernateUtil.getSessionFactory().openSession();
        List<WorkflowTemplate> templateList = null;
        try {
            Query query = session.createQuery(GET_ALL_TEMPLATES);
            templateList = query.list();
        } finally {
            SessionUtils.closeSession(session);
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
            SessionUtils.closeSession(session);
        }
    }
    
    /**
     * Returns null when no template has this id, and the entity is detached once the session is
     * closed.
     */
    public WorkflowTemplate loadTemplate(Serializable id) {
        Session session = HibernateUtil.getSessionFactory().openSession();
        try {
            return (WorkflowTemplate) session.get(WorkflowTemplate.class, id);
        } finally {
            SessionUtils.closeSession(session);
        }
    }
    
    public WorkflowTemplateDTO loadTemplateDTO(Serializable id) {
        Session session = HibernateUtil.getSessionFactory().openSession();
        try {
            return (WorkflowTemplateDTO) session.get(WorkflowTemplateDTO.class, id);
        } finally {
            SessionUtils.closeSession(session);
        }
    }
    
    /**
     * Returns type 1 ids, typed as Long by addScalar whatever numeric type the driver reports for
     * id_.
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
            SessionUtils.closeSession(session);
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
            SessionUtils.closeSession(session);
        }
    }

    /**
     * Returns type 2 ids, which after activateAllTemplates is every row still in the scratch
     * table.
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
            SessionUtils.closeSession(session);
        }
        return idList;
    }
    
    
    /**
     * Create "JBPM_PROCESSDEFINITION_TMP" by copying table "JBPM_PROCESSDEFINITION"
     */
    void copyWorkflowTemplateIntoTmpTable()
    {

        Session session = HibernateUtil.getSessionFactory().openSession();
        org.hibernate.Transaction transaction = session.beginTransaction();
        try
        {
            Query query = session.createSQLQuery(CREATE_TEMPLATE_TABLE_COPY);
            query.executeUpdate();
            // Commits before closing, so the new table is in place for the separate sessions that
            // later methods open.
            transaction.commit();
        }
        catch (HibernateException exception)
        {
            // Logged, rolled back and rethrown, so the caller does not continue without the
            // tmp table.
            logger.error("Failed to copy proces table to tmp table", exception);
            transaction.rollback();
            throw exception;
        }
        finally
        {
            SessionUtils.closeSession(session);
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
            SessionUtils.closeSession(session);
        }
    }
    
    /**
     * Deletes inactive templates from the tmp table that share name and version with another template.
     */
    void removeDuplicateTemplatesFromTmpTable(){
      Session session = HibernateUtil.getSessionFactory().openSession();
      try
      {
          Query query = session.createSQLQuery(REMOVE_DUPLICATE_TEMPLATES);
          query.executeUpdate();
      }
      finally
      {
          SessionUtils.closeSession(session);
      }
    }
}
