/*
 * Starts the history logging services for a clustered node and reacts to Hazelcast membership
 * changes. On construction every node creates the history directory and starts a
 * WorkflowLogService and a WorkflowLogManager. The master-only work, which is garbage collection
 * on the WorkflowLogService plus LogSyncService and LogZipService, is started by startServices.
 * startServices succeeds at most once per listener and is tried again each time a member leaves.
 * Periods come from the given properties, with built-in fallbacks.
 */
package com.sysavio.workflow.driver.boot.clusteredservices;

import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;
import com.sysavio.workflow.core.service.Cluster;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;
import com.sysavio.workflow.log.LogSyncService;
import com.sysavio.workflow.log.LogZipService;
import com.sysavio.workflow.log.WorkflowLogManager;
import com.sysavio.workflow.log.WorkflowLogService;
import com.sysavio.workflow.util.ApplicationProperties;

import java.io.File;
import java.io.IOException;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;

public class HistoryLoggingListener implements MembershipListener {
	
    private static final Logger logger 				= Logger.getLogger(HistoryLoggingListener.class);
    /**
     * ONE_HOUR is 3600, so ONE_DAY is 86400.
     */
    private static final Long ONE_HOUR 				= 3600L;
    private static final Long ONE_DAY 				= 24 * ONE_HOUR;
    /**
     * Set once the master-only services are running, so later membership changes do not start them
     * twice.
     */
    private boolean servicesStarted; 				// Flag to determine if the services were started successfully
    private Properties properties					= null;
    private WorkflowLogService wfLogService			= null;
    private final Lock mutex 						= new ReentrantLock();

    public HistoryLoggingListener(Properties properties) {

    	this.properties = properties;
    	
    	// A failure here is only logged, leaving wfLogService null if it happened before that
    	// service was built.
    	try {
			String dir = setupHistoryDirectory();
			SessionFactory factory = HibernateUtil.getSessionFactory();
			// Defaults are 6*3600 = 21600 for archiving and 30*86400 = 2592000 for retention
			// unless the properties give a value.
			Long archivingPeriod = getProperty(this.properties,"history.archiving.period", 6*ONE_HOUR);
			Long retentionWindow = getProperty(this.properties,"history.retention.period", 30*ONE_DAY);
			wfLogService = new WorkflowLogService(factory, dir, archivingPeriod, retentionWindow);
			addService(wfLogService);		
			addService(new WorkflowLogManager(factory));
		} catch (Exception e) {
			logger.error("Exception encountered while attempting to start WofkflowLogService",e);
		}
    }

    /**
     * Builds the history directory path and creates it together with any missing parents; the
     * mkdirs result is not checked.
     */
    private String setupHistoryDirectory() {
		String dir = getHistoryDirectory();
		File f = new File(dir);
		if (!f.exists()) f.mkdirs();
		return dir;
	}

	public void memberAdded(MembershipEvent evt) {
        logger.debug("Member [" + evt.getMember().getInetSocketAddress() + "] was added");
    }

    /**
     * A departure may change which node is master, so the start check runs again.
     */
    public void memberRemoved(MembershipEvent evt) {
    	logger.debug("Member [" + evt.getMember().getInetSocketAddress() + "] was removed");
        startServices();
    }
    
    /**
     * Returns early when already started or when this node is not master; otherwise it checks the
     * flag again under the mutex so two concurrent calls cannot both start the services.
     */
    public void startServices() {
    	logger.debug("Analyzing if services need to be started at this node");
    	if (this.servicesStarted) {	    			
    		logger.debug("Services are already started at this node");
    		return;
    	}
    	if (!Cluster.isMaster()) {
    		logger.debug("Service will not be started at this node since this is not the master");
    		return;
    	}
    	logger.debug("Attempting to start the services");
    	try {
	    	SessionFactory factory = HibernateUtil.getSessionFactory();
	    	mutex.lock();
	    	if (!servicesStarted) {			    	
	    		setupHistoryLogging(properties, factory);
	    		// Set only after setupHistoryLogging returns, so a failure there leaves the flag
	    		// false and a later call tries again.
	    		this.servicesStarted = true;
	    	}
    	} catch (Exception e) {
    		logger.error("Exception encountered while attempting to start History Loggine Services",e);
    	} finally {
    		mutex.unlock();    		
    	}
    }
    
	private void setupHistoryLogging(Properties props, SessionFactory factory) {
		logger.debug("Setting up History Logging Services");
		String dir = getHistoryDirectory();
		File f = new File(dir);
		if (!f.exists()) f.mkdirs();
		// Depends on the constructor having built wfLogService.
		this.wfLogService.startGCOnMaster();
		//
		// log sync service
		//
		Long syncPeriod = getProperty(props, "history.sync.period", ONE_HOUR);	// default to 1 hour
		// The sync and compress periods both default to ONE_HOUR, 3600, unless history.sync.period
		// or history.compress.period is set.
		addService(new LogSyncService(factory, dir, syncPeriod));
		//
		// log zip service
		//
		Long compressPeriod = getProperty(props, "history.compress.period", ONE_HOUR);	// default to 1 hour
		addService(new LogZipService(factory, dir, compressPeriod));
		logger.debug("Done setting up History Logging Services");
	}	
	
    private String getHistoryDirectory() {
    	try {
    		// Checked exceptions from reading the application properties are rethrown wrapped in
    		// RuntimeException.
    		return ApplicationProperties.getInstance().getProperty("install.dir") + "/history/process/";
    	} catch (InvalidPropertiesFormatException ipfe) {
    		throw new RuntimeException(ipfe);
    	} catch (IOException ioe) {
    		throw new RuntimeException(ioe);
    	}
    }

    /**
     * Registers the service under its own name before starting it.
     */
    private void addService(Service service) {
        ServiceRegistry.getDefault().register(service.getServiceName(), service);
        service.start();
    }
    
    /**
     * Returns the named property parsed as a long, or the given default; "7200" gives 7200, and a
     * non-number throws NumberFormatException.
     */
    private long getProperty(Properties props, String name, long value) {
    	return Long.valueOf(props.getProperty(name, String.valueOf(value)));
    }
}
