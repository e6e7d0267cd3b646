package com.sysavio.workflow.driver.service;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.dao.HibernateContext;
import com.sysavio.workflow.driver.DriverRuntimeException;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Hibernate-based implementation of persistence service.
 */
public class HibernatePersistenceService implements IPersistenceService
{
    private ICacheService<WorkflowProcess> cache;
    
    private static final Logger logger = Logger.getLogger(HibernatePersistenceService.class);
    private static final String SERVICE_NAME = "Process Persistence";

    public HibernatePersistenceService()
    {
        // get the instance of cache
        cache = (ICacheService<WorkflowProcess>)ServiceRegistry.getDefault().lookup("Process Cache");
    }


    public ICacheService<WorkflowProcess> getCache() {
        return cache;
    }

    public void setCache(ICacheService<WorkflowProcess> cache) {
        this.cache = cache;
    }

    /**
     * Finds a persistent instance with the given identifier, looking in the cache first.
     *
     * @param id the id of the entity to lookup
     * @return the cached entity, or the entity loaded from the database
     */
    public WorkflowProcess get(Serializable id)
    {
        WorkflowProcess process = cache.get(id);
        if (process != null)
        {
            return process;
        }
        
        Session session = getSession();
        try
        {
            process = (WorkflowProcess)session.get(WorkflowProcess.class, id);
        }
        finally
        {
            closeSession(session);
        }
        return process;        
    }

    public CustomToken getToken(Serializable id)
    {
        CustomToken token = null;
        for (Serializable key : cache.getKeys())
        {
            WorkflowProcess process = cache.get(key);
            if (process == null) continue;
            for (CustomToken t : process.findAllTokens())
            {
                if (t.getId() == (Long)id)
                {
                    return t;
                }
            }
        }

        Session session = getSession();
        try
        {
            token = (CustomToken)session.get(CustomToken.class, id);
        }
        finally
        {
            closeSession(session);
        }
        return token;
    }

    public Serializable create(WorkflowProcess process)
    {
        save(process);
        return process.getId();
    }


    /**
     * Performs the `saveOrUpdate` operation on the specified entity to store
     * the entity in the persistance store.
     *
     * @param process to save
     */
    public void save(WorkflowProcess process)
    {
        Session session = getSession();
        Transaction t = null;
        process.lock();
        try
        {
            t = session.beginTransaction();
            session.saveOrUpdate(process);
            t.commit();
        }
        catch (Exception e)
        {
            if (t != null)
            {
                t.rollback();
            }
            logger.error("Failed to save the process " + process, e);
            throw new DriverRuntimeException("Failed to save the process", e);
        }
        finally
        {
            closeSession(session);
            process.unlock();
        }
    }

    /**
     * Saves the process the specified token belongs to.
     *
     * @param token to save
     */
    public void save(CustomToken token)
    {
        save(token.getProcessInstance());
    }

    public String getServiceName()
    {
        return SERVICE_NAME;
    }

    public void start()
    {
    }

    public void stop()
    {
    }

    private Session getSession()
    {
        return HibernateContext.getContext().openSession();                
    }
   
    private void closeSession(Session session)
    {
        if (session != null)
        {
            session.close();
        }
    }
}
