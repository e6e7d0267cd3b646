package com.sysavio.workflow.driver.internal;

import com.sysavio.workflow.auth.domain.ProtectionKey;
import com.sysavio.workflow.driver.service.IAuthorizationManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.Order;

/**
 * Reads and writes protection keys through Hibernate. Every call opens a new session and closes it
 * before returning.
 */
public final class AuthorizationManager implements IAuthorizationManager
{
   /** Logger object. */
   private static final Logger LOGGER = Logger.getLogger(AuthorizationManager.class);

   private SessionFactory factory;

   /**
    * Constructor.
    * 
    * @param factory
    *           The instance of {@link SessionFactory}.
    */
   public AuthorizationManager(SessionFactory factory)
   {
      this.factory = factory;
   }

   public void start()
   {
   }

   public void stop()
   {
      LOGGER.debug("Authorization manager destroyed");
   }

   public String getServiceName()
   {
      return "Authorization Manager";
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.sysavio.workflow.driver.service.IAuthorizationManager#
    * getAllProtectionKeys()
    */
   public List<ProtectionKey> getAllProtectionKeys()
   {
      Session session = getSession();

      List<ProtectionKey> protectionKeys = new ArrayList<ProtectionKey>();
      try
      {
         // Keys come back sorted by name, ascending.
         List<?> list = session.createCriteria(ProtectionKey.class).addOrder(Order.asc("name")).list();
         for (Object obj : list)
         {
            protectionKeys.add((ProtectionKey) obj);
         }
      }
      finally
      {
         closeSession(session);
      }

      return protectionKeys;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.sysavio.workflow.driver.service.IAuthorizationManager#
    * getProtectionKey(int)
    */
   public ProtectionKey getProtectionKey(int protKeyID)
   {
      // Scans a fresh query of all keys each time. Returns null when no id matches.
      List<ProtectionKey> protKeys = getAllProtectionKeys();
      for (ProtectionKey protKey : protKeys)
      {
         if (protKeyID == protKey.getId())
         {
            return protKey;
         }
      }
      return null;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.sysavio.workflow.driver.service.IAuthorizationManager#
    * getProtectionKey(java.lang.String)
    */
   public ProtectionKey getProtectionKey(String name)
   {
      // name must be non-null because equals is called on it. Returns null when nothing matches.
      for (ProtectionKey key : getAllProtectionKeys())
      {
         if (name.equals(key.getName()))
         {
            return key;
         }
      }

      return null;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.sysavio.workflow.driver.service.IAuthorizationManager#
    * addProtectionKey(com.sysavio.workflow.auth.domain.ProtectionKey)
    */
   public void addProtectionKey(ProtectionKey key)
   {
      save(key);

   }

   /**
    * Get the ProtectionKey ID by ProtectionKey name from the database. If
    * ProtectionKey Name doesnt exist and createIfNotExists is set, it creates
    * a new ProtectionKey with given name and stores in the database.
    * 
    * @param protKeyName
    *           Protection Key Name
    * @param createIfNotExists
    *           whether to create a missing Protection Key
    * @return Protection Key ID, or -1 if none was found or created
    */
   public int getProtectionKeyIDForName(String protKeyName, boolean createIfNotExists)
   {
      for (ProtectionKey protectionKey : getAllProtectionKeys())
      {
         // Null keys and keys without a name are skipped.
         if (protectionKey != null && protectionKey.getName() != null && protectionKey.getName().equals(protKeyName))
         {
            return protectionKey.getId();
         }
      }
      if (createIfNotExists)
      {
         LOGGER.info("Creating a new protection key in database | Protection Key Name: " + protKeyName);
         final ProtectionKey protectionKey = new ProtectionKey();
         protectionKey.setName(protKeyName);
         save(protectionKey);
         // Re-reads after saving to return the id the database assigned. Passing false stops
         // further recursion, so -1 comes back if the new key is still not found.
         return getProtectionKeyIDForName(protKeyName, false);
      }

      return -1;
   }

   /**
    * On a runtime failure the transaction is rolled back and the exception rethrown. The session
    * is closed in every case.
    */
   private Object save(Object entity)
   {
      Session session = getSession();
      Transaction t = null;
      try
      {
         t = session.beginTransaction();
         session.save(entity);
         t.commit();
      }
      catch (RuntimeException e)
      {
         if (t != null)
         {
            t.rollback();
         }
         throw e;
      }
      finally
      {
         closeSession(session);
      }
      return entity;
   }

   private Session getSession()
   {
      return factory.openSession();
   }

   private void closeSession(Session session)
   {
      session.close();
   }
}
