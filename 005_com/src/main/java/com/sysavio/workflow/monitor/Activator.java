package com.sysavio.workflow.monitor;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;
import com.sysavio.workflow.log.WorkflowLogManager;
import com.sysavio.workflow.log.hibernate.HibernateDAOFactory;

import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;

/**
 * Starts and stops the system monitor MBean, the log manager and the alert system health manager.
 * 
 */
public class Activator
{
  public final static String  SYSTEM_MONITOR_MBEAN_NAME = "com.sysavio.watchpoint:type=System";

  private static final Logger logger                    = Logger.getLogger(Activator.class);

  /**
   * The MBean is registered first; if that fails, the log manager and the health manager are never
   * started.
   */
  public void start()
  {
    SessionFactory sessionFactory = HibernateUtil.getSessionFactory();
    // Get the platform MBeanServer
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();

    // Instantiate and register the system monitor MBean
    try
    {
      StandardMBean mbean = new StandardMBean(new SystemMonitor(), ISystemMonitor.class);
      server.registerMBean(mbean, new ObjectName(SYSTEM_MONITOR_MBEAN_NAME));
      
      // Create and start the log manager
      WorkflowLogManager log = new WorkflowLogManager(new HibernateDAOFactory(sessionFactory));
      // Registered under its service name so that stop() can look it up again.
      ServiceRegistry.getDefault().register(log.getServiceName(), log);
      log.start();
      
      // Initialize the Alert System Health Manager
      AlertSystemHealthManager alertSystemHealthManager = AlertSystemHealthManager.getInstance();
      alertSystemHealthManager.initialize();
    }
    catch (InstanceAlreadyExistsException e)
    {
      // Each checked JMX failure becomes a RuntimeException, which aborts the rest of start().
      throw new RuntimeException("System monitor MBean registration failed", e);
    }
    catch (MBeanRegistrationException e)
    {
      throw new RuntimeException("System monitor MBean registration failed", e);
    }
    catch (NotCompliantMBeanException e)
    {
      throw new RuntimeException("System monitor MBean registration failed", e);
    }
    catch (MalformedObjectNameException e)
    {
      throw new RuntimeException("System monitor MBean registration failed", e);
    }
    
  }

  /**
   * Teardown runs in reverse order of start(). Health manager shutdown only logs a warning if it
   * was never initialized.
   */
  public void stop()
  {
    // Shutdown the Health Status Manager first
    AlertSystemHealthManager alertSystemHealthManager = AlertSystemHealthManager.getInstance();
    alertSystemHealthManager.shutdown();
      
    // Shutdown the log manager
    WorkflowLogManager log = (WorkflowLogManager) ServiceRegistry.getDefault().lookup(WorkflowLogManager.class);
    // The log manager is absent when start() failed before registering it.
    if (log != null)
    {
      log.stop();
    }

    MBeanServer server = ManagementFactory.getPlatformMBeanServer();

    // Unregister the system monitor MBean.  If the MBean wasn't registered
    // the resulting exception is only logged, as we're shutting down anyway
    try
    {
      server.unregisterMBean(new ObjectName(SYSTEM_MONITOR_MBEAN_NAME));
    }
    catch (Exception e)
    {
      logger.warn("System monitor MBean unregistration failed");
    }
  }
}
