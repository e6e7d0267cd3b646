/*
 * Persists and queries task instance records through Hibernate. Creation saves the entity in the
 * session already bound to the factory and leaves flushing and committing to the caller. Ending a
 * task and listing a token's tasks each open their own session through SessionUtils and close it
 * in a finally block.
 */
package com.sysavio.workflow.driver.internal;

import com.sysavio.workflow.core.entity.TaskInstanceDTO;
import com.sysavio.workflow.core.util.SessionUtils;
import com.sysavio.workflow.driver.service.ITaskInstanceDTOService;

import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * A custom service to interact with the TaskInstanceDTO objects.
 */
public class TaskInstanceDTOService implements ITaskInstanceDTOService
{
	/**
	 * The session factory.
	 */
	private SessionFactory sessionFactory;
	
	/**
	 * Constructor.
	 * @param sessionFactory
	 */
	public TaskInstanceDTOService(SessionFactory sessionFactory)
    {
        this.sessionFactory = sessionFactory;
    }

    @Override
    public void createTaskInstance(TaskInstanceDTO instanceDto)
    {
        // No transaction is begun or committed here, so the save only reaches the database when
        // the caller's surrounding session work is flushed and committed.
        Session session = sessionFactory.getCurrentSession();
        session.save(instanceDto);
    }

    @Override
    public void endTaskInstance(long taskId, Date endTime)
    {
    	Session session = SessionUtils.getSession(sessionFactory);
        try
        {
        	session.beginTransaction();
            // This is an HQL bulk update, so it changes rows directly without loading entities,
            // and it matches every row with this taskId. If no row matches, nothing changes and no
            // error is raised.
            Query query = session.createQuery("update TaskInstanceDTO set endTime = :endTime where taskId = :taskId");
            query.setParameter("endTime", endTime);
            query.setParameter("taskId", taskId);
            query.executeUpdate();
            session.getTransaction().commit();
        }
        finally
        {
        	SessionUtils.closeSession(session);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<TaskInstanceDTO> getTaskInstances(long tokenId)
    {
    	Session session = SessionUtils.getSession(sessionFactory);
        String getTaskSql = "select ti from TaskInstanceDTO ti where ti.tokenId = :tokenId";
        try
        {
            Query query = session.createQuery(getTaskSql);
            query.setParameter("tokenId", tokenId);
            // The list is fully materialised by list() before the finally block closes the
            // session.
            List<TaskInstanceDTO> instances = query.list();
            return instances;
        }
        finally
        {
        	SessionUtils.closeSession(session);
        }
    }
}
