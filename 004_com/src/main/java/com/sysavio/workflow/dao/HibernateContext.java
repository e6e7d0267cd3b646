package com.sysavio.workflow.dao;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;

/**
 * The Hibernate data-access context (Singleton).<br>
 * <br>
 * This performs the tasks of loading the Hibernate configuration,
 * building the session factory, and opening and closing the context.<br>
 * <br>
 * The configuration file should be located at:<br>
 * {src | build}/com/sysavio/workflow/dao/hibernate.cfg.xml
 */
public final class HibernateContext {
	private static Logger log = Logger.getLogger(HibernateContext.class);
	
	private static final String HIBERNATE_CONFIG_RESOURCE = "/com/sysavio/workflow/dao/hibernate.cfg.xml";

	/**
	 * Created at class load, so getContext always finds an instance.
	 */
	private static HibernateContext context = new HibernateContext();
	private Configuration configuration;
	private SessionFactory sessionFactory;
	private boolean active = false;
	
	// Constructor for the Singleton.
	private HibernateContext() { }
	
	/**
	 * Calling this again while active only logs. active is set only after both steps succeed, so a
	 * failure leaves the context inactive and a later call retries.
	 */
	private void initialize() {
		// Check for already initialized context.
		if (active) {
			log.info("The Hibernate Context is already initialized, skipping initialization.");
			return;
		}
		
		log.debug("Initializing the Hibernate Context...");
		
		try {
			// Configuration must load first because the session factory step reads the factory
			// name from it.
			initializeConfiguration();
			initializeSessionFactory();
		} catch (HibernateContextException hce) {
			// Rethrown unchanged so its specific message is not wrapped a second time.
			throw hce;
		} catch (Exception ex) {
			String msg = "Failed to load the Hibernate Context";
			throw new HibernateContextException(msg, ex);
		}
		
		active = true;
		
		log.info("Successfully initialized the Hibernate Context.");
	}
	
	private void initializeConfiguration() {
		log.debug("Loading the Hibernate Configuration...");
		
		this.configuration = new Configuration();
		this.configuration.configure(HIBERNATE_CONFIG_RESOURCE);
		
		log.debug("Successfully loaded the Hibernate Configuration.");
	}
	
	/**
	 * A factory name in the configuration means the factory is fetched from JNDI. Without one,
	 * Hibernate builds a factory from the loaded configuration.
	 */
	private void initializeSessionFactory() {
		log.debug("Creating the Session Factory to use...");
		SessionFactory factory = null;
		
		// Look for a configured SessionFactory.
		String factoryName = configuration.getProperty(Environment.SESSION_FACTORY_NAME);
		if (factoryName != null) {
			log.debug("Looking up configured SessionFactory in JNDI: " + factoryName);
			
			try {
				Object factoryObject = (new InitialContext()).lookup(factoryName);
				// narrow throws ClassCastException when the bound object is not a SessionFactory,
				// which the next catch reports.
				factoryObject = PortableRemoteObject.narrow(factoryObject, SessionFactory.class);
				factory = (SessionFactory)factoryObject;
			} catch (NamingException ne) {
				String msg = "Failed to lookup specified Session Factory in JNDI: " + factoryName;
				throw new HibernateContextException(msg, ne);
			} catch (ClassCastException cce) {
				String msg = "Failed to cast the configured SessionFactory in JNDI to a SessionFactory: " + factoryName;
				throw new HibernateContextException(msg, cce);
			} catch (Exception ex) {
				String msg = "Failed to build the configured SessionFactory in JNDI: " + factoryName;
				throw new HibernateContextException(msg, ex);
			}
		} else {
			factory = configuration.buildSessionFactory();
		}

		sessionFactory = factory;
		
		log.debug("Successfully created the Session Factory."); 
	}
	
	/**
	 * Get the single instance of the HibernateContext.
	 */
	public synchronized static HibernateContext getContext() {
		if (context == null)
			context = new HibernateContext();
		
		return context;
	}
	
	/**
	 * Get the Hibernate Configuration to use.
	 */
	public synchronized Configuration getConfiguration() {
		// Both getters throw until initializeContext succeeds, and again after closeContext.
		if (!active) {
			String msg = "The Hibernate Context is not initialized, cannot get the Configuration.";
			throw new IllegalStateException(msg);
		}

		return configuration;
	}
	
	/**
	 * Get the Hibernate SessionFactory to use.
	 */
	public synchronized SessionFactory getSessionFactory() {
		if (!active) {
			String msg = "The Hibernate Context is not initialized, cannot get the SessionFactory.";
			throw new IllegalStateException(msg);
		}

		return sessionFactory;
	}
	
	/**
	 * Get a current Hibernate Session for this thread.
	 */
	public Session getCurrentSession() {
		// The factory's configured current-session context decides which session counts as
		// current.
		return this.getSessionFactory().getCurrentSession();
	}
	
	/**
	 * Open a new Hibernate Session, regardless of thread.
	 */
	public Session openSession() {
		// The caller owns the returned session and must close it.
		return this.getSessionFactory().openSession();
	}
	
	/**
	 * Initialize this Hibernate Context.
	 */
	public synchronized void initializeContext() {
		initialize();
	}
	
	/**
	 * Close this Hibernate Context.
	 */
	public synchronized void closeContext() {
		if (!active) {
			log.info("The Hibernate Context is already closed.");
			return;
		}
		
		log.debug("Closing the Hibernate Context...");
		
		try {
			if (sessionFactory != null)
				sessionFactory.close();
		} catch (Exception ex) {
			String msg = "Failed to close the Hibernate Context.";
			throw new HibernateContextException(msg, ex);
		} finally {
			sessionFactory = null;
			configuration = null;
			active = false;
		}
		
		log.info("Successfully closed the Hibernate Context.");
	}
}
