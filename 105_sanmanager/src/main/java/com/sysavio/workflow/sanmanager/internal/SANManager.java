/*
 * Keeps an in-memory cache of SAN drive records, keyed by drive id, that is loaded through
 * Hibernate, and refreshes each drive's capacity, used space and status on a single-thread
 * scheduled executor. start loads the cache and schedules DriveUpdateCommand. Each run sends
 * control messages through the routing service to the one configured destination to get drive size
 * and free space. It then recomputes the drive status against its thresholds and saves the drive
 * and a new history row in one transaction. Public getters lock on this object and return clone()
 * copies of cached entries. stop cancels the schedule and clears the cache, and start may be
 * called again afterwards.
 */
package com.sysavio.workflow.sanmanager.internal;

import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.routing.CommunicationException;
import com.sysavio.workflow.comm.routing.IRoutingService;
import com.sysavio.workflow.comm.routing.RoutingServiceFactory;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageFactory;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.sanmanager.SANManagement;
import com.sysavio.workflow.sanmanager.SANManagementException;
import com.sysavio.workflow.sanmanager.dto.ISANFile;
import com.sysavio.workflow.sanmanager.dto.SANFile;
import com.sysavio.workflow.sanmanager.dto.SANFolder;
import com.sysavio.workflow.sanmanager.entities.DriveStatus;
import com.sysavio.workflow.sanmanager.entities.SANDrive;
import com.sysavio.workflow.sanmanager.entities.SANDriveHistory;
import com.sysavio.workflow.sanmanager.hibernate.DriveHDAO;
import com.sysavio.workflow.sanmanager.hibernate.DriveHistoryHDAO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.Restrictions;

/**
 * This class represents the SAN drive manager component.
 * 
 */
public class SANManager implements SANManagement {

    /** SAN Free space message identifier. */
    private static final String DRIVE_FREE_SPACE_MESSAGE_UID = "010706";
    
    /** The File Listing message unique identifier. */
    private static final String FILE_LIST_MESSAGE_UID = "010709";
    
    /** The Folder Listing message unique identifier. */
    private static final String FOLDER_LIST_MESSAGE_UID = "010710";
    
    /** The folder path parameter. */
    private static final String FOLDER_PATH_PARAM = "Path";
    
    /** The Drive Free space parameter. */
    private static final String DRIVE_FREE_SPACE = "FreeSpace";
    
    /** The File Listing result parameter. */
    private static final String FOLDER_LIST_RESULT_PARAM = "Result";
    
    /** The error message parameter name on error output. */
    private static final String OUTPUT_ERROR_MESSAGE = "error-message";
    
    /** The error stack trace parameter name on error output. */
    private static final String OUTPUT_ERROR_STACK = "error-stack";

    private static final Logger logger = Logger.getLogger(SANManager.class);
    
    /** Mapping of SAN Drive properties. */
    private Map<Long, SANDrive> driveMap = new HashMap<Long, SANDrive>();
    
    /** Executor responsible for monitoring the SAN Drives. */
    private ScheduledExecutorService executorService = 
        Executors.newSingleThreadScheduledExecutor();
    
    /** The ScheduledFuture for cancelling scheduled executions. */
    private ScheduledFuture<?> future = null;

    /**
     * Set by start and cleared by stop; a repeated start while this is true returns before
     * scheduling, so a second monitoring task is not added.
     */
    private boolean initialized = false;
    
    /** The <code>SessionFactory</code> used by this manager. */
    private SessionFactory factory;
    
    /** The destination where messages are sent. */
    private IDestination destination;
    
    /** The delay between executions. */
    private long delay;
    
    /** Used Property when drive is not OK. */
    private static final long INVALID_USED_SPACE = -1;

    /**
     * Constructor.
     * 
     * @param sessionFactory the factory to get sessions from.
     * @param destination the destination to use when communication.
     * @param delay the time (in seconds) to delay between SAN monitoring.
     */
    public SANManager(SessionFactory sessionFactory, IDestination destination, long delay) {
        // Construction does no I/O; delay is read as seconds, and the executor already exists from
        // its field initializer.
        factory = sessionFactory;
        this.destination = destination;
        this.delay = delay;
    }
    
    /**
     * Returns the service name.
     * 
     * @return The name of the service.
     */
    public String getServiceName() {
        return "IO Manager";
    }

    /**
     * Getter for sessionFactory.
     *
     * @return The session factory used for this class.
     */
    public SessionFactory getSessionFactory() {
        return factory;
    }
    
    /**
     * Initializes the SAN Drive manager.
     * 
     */
    public void start() {
        // Returning here keeps repeated start calls from loading the cache twice or scheduling a
        // second monitoring task.
        if(initialized) {
            return;
        }
        // stop calls shutdownNow, and a shut-down executor rejects new tasks, so a fresh executor
        // is created to allow a restart after stop.
        if(executorService.isShutdown()) {
            executorService = Executors.newSingleThreadScheduledExecutor();
        }
        // The cache is filled before scheduling because the first run starts with zero initial
        // delay and reads its drive list from driveMap.
        cacheSANDrives();
        
        Runnable command = new DriveUpdateCommand();
        // The fixed delay is counted from the end of one run to the start of the next, so slow
        // subsystem replies never overlap runs. With delay 60 and a run taking 5 seconds, the next
        // run starts 65 seconds after the previous start.
        future = executorService.scheduleWithFixedDelay(command, 0, delay, TimeUnit.SECONDS);
        initialized = true;
        logger.info("Successfully initialized the SAN Manager.");
    }

    /**
     * Loads every drive in one transaction; on failure it rolls back and rethrows, so start fails
     * before initialized is set. Each drive is cached as ERROR with used space -1 until its first
     * measurement, and storeDriveTrendData skips -1, so no history row is written for an
     * unmeasured drive.
     */
    private void cacheSANDrives() {
        List<SANDrive> driveList = null;
        
        Session session = getCurrentSession();
        try {
            session.beginTransaction();
            
            DriveHDAO driveHDAO = new DriveHDAO(session);
            driveList = driveHDAO.findAll();
            session.getTransaction().commit();
            
        } catch(RuntimeException ex) {
            rollbackTransaction(session.getTransaction());
            throw ex;
        }
        
        // Runs only after a successful commit, so a failed load leaves driveMap unchanged.
        for(SANDrive drive : driveList) {
            drive.setUsedSpace(INVALID_USED_SPACE);
            drive.setStatus(DriveStatus.ERROR);
            driveMap.put(drive.getId(), drive);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public synchronized List<SANDrive> getAllSANDrives() {
        // Keys are sorted so results come back in ascending id order (ids 7, 2, 5 give 2, 5, 7).
        // Each element is a copy, which lets the monitor thread work on the list after this lock
        // is released.
        List<SANDrive> result = new ArrayList<SANDrive>();

        List<Long> keys = new ArrayList<Long>(driveMap.keySet());

        Collections.sort(keys);

        for (long driveId : keys) {
            result.add(getDriveCopy(driveId));
        }
        return result;
    }
    
    /**
     * {@inheritDoc}
     */
    public synchronized SANDrive getSANDrive(String name) throws SANManagementException {
        // Linear scan of the cached drives; the first name match is returned. HashMap iteration
        // order is unspecified, so with duplicate names it is not fixed which drive is returned.
        for(SANDrive drive : driveMap.values()) {
            if(drive.getName().equals(name)) {
                return getDriveCopy(drive.getId());
            }
        }
        String msg = "Cannot find drive with Name=" + name + ", no such Drive exists.";
        throw new SANManagementException(msg);
    }
    
   /**
    * {@inheritDoc}
    */
   public synchronized SANDrive getSANDrive(long driveId) throws SANManagementException {

        Long key = new Long(driveId);
           
        // An unknown id throws here instead of returning the null that getDriveCopy would give.
        if(!driveMap.containsKey(key)) {
            String msg = "Cannot find drive with Id=" + driveId + ", no such Drive exists.";
            throw new SANManagementException(msg);
        }
        
        return getDriveCopy(driveId);
    }

    /**
    * {@inheritDoc}
    */
    public synchronized SANDrive findSANDrive(long driveId) throws SANManagementException {

        // Reads the drive from the database instead of the cache, and puts the loaded entity
        // itself, not a copy, into driveMap under that id.
        Session session = getCurrentSession();
        try {
            session.beginTransaction();
            
            DriveHDAO driveHDAO = new DriveHDAO(session);
            SANDrive sandrive = driveHDAO.findByKey(driveId);
            
            if(sandrive != null) {
                driveMap.put(new Long(driveId), sandrive);
            }
            
            session.getTransaction().commit();
            
            return sandrive;
            
        } catch(RuntimeException ex) {
            session.getTransaction().rollback();
            throw ex;
        }
    }
    
    /**
     * 
     * Returns null if  not found
     */
    public SANDrive findSANDriveByName(String name) {
        // Not synchronized and does not touch the cache. Any runtime failure is rolled back,
        // logged and turned into null, so null means either no such drive or a failed lookup.
        Session session = getCurrentSession();
        try {
            session.beginTransaction();
            
            DriveHDAO driveHDAO = new DriveHDAO(session);
            SANDrive sandrive = driveHDAO.findByName(name);
           
            session.getTransaction().commit();
            
            return sandrive;
            
        } catch(RuntimeException ex) {
            rollbackTransaction(session.getTransaction());
            logger.error("Failed to look up SAN Drive with Name=" + name, ex);
            
            return null;
        }
    }
   
    /**
     * {@inheritDoc}
     */
    public synchronized void deleteSANDrive(String[] ids) throws SANManagementException {
        // All ids are deleted in one transaction. For each drive, its history rows matching
        // sanDriveID are removed before the drive row. Any runtime failure, including
        // NumberFormatException from a non-numeric id, rolls back the whole batch and leaves the
        // cache untouched.
        Session session = getCurrentSession();
        try {

            session.beginTransaction();

            for (int i = 0; i < ids.length; i++) {
                long key = Long.parseLong(ids[i]);
                
                DriveHDAO driveHDAO = new DriveHDAO(session);
                DriveHistoryHDAO dao = new DriveHistoryHDAO(session);

                for (SANDriveHistory history : dao.findByCriteria(Restrictions.eq(
                        "sanDriveID", key))) {
                    dao.delete(history.getId());
                }
                driveHDAO.delete(key);
            }

            session.getTransaction().commit();

            // The cache is changed only after commit, so it still matches the database when the
            // delete fails.
            for (int i = 0; i < ids.length; i++) {
                // Long.valueOf yields the boxed Long key type of driveMap; every id already parsed
                // in the loop above, so parsing cannot fail here.
                driveMap.remove(Long.valueOf(ids[i]));
            }
           
        } catch(RuntimeException ex) {
            rollbackTransaction(session.getTransaction());
            throw ex;
        }
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void persistSANDrive(SANDrive sandrive) throws SANManagementException {
        // update goes through saveOrUpdate, so this both creates and updates drives. After commit,
        // the passed object itself becomes the cached entry and is measured at once, so its status
        // reflects real sizes without waiting for the next scheduled run.
        Session session = getCurrentSession();
        try {
            session.beginTransaction();
            
            DriveHDAO driveHDAO = new DriveHDAO(session);
            driveHDAO.update(sandrive);
            
            session.getTransaction().commit();
            
        } catch(RuntimeException ex) {
            rollbackTransaction(session.getTransaction());
            throw ex;
        }
        
        long key = sandrive.getId();

        if (driveMap.containsKey(key)) {
            driveMap.remove(Long.valueOf(key));
        }

        driveMap.put(new Long(key), sandrive);
        
        // Measurement failures are only logged, so the saved configuration stays committed even
        // when the file subsystem cannot be reached.
        try {
            // The copy is used only for its id and path; updateDrive writes its results into the
            // cached entry found by that id.
            SANDrive drive = getSANDrive(key);
            try {
                updateDrive(drive);
            } catch (Exception ex) {
                logger.error("Failed to store trend data and update SAN Drive[" 
                                + drive.getId() + "]: " + drive.getPath(), ex);
            }
            
        } catch (Exception ex) {
            String msg = "Updating the Drive Configuration caught unexpected error.";
            logger.error(msg, ex);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public synchronized int getSANDriveCount() {
        
        return driveMap.size();
    }
    
    /**
     *  Shuts down the management service.
     */
    public void stop() {

        // The state change happens under the monitor, so it does not interleave with the
        // synchronized getters or with updateDrive's locked section.
        synchronized(this) {
            if(!initialized) {
                return;
            }
            
            //cancel future scheduled runs without interrupting a running one.
            if(future != null) {
                future.cancel(false);
            }
            // shutdownNow stops new tasks from being accepted and attempts to interrupt a run that
            // is still executing.
            executorService.shutdownNow();
            driveMap.clear();
            initialized = false;
        }
        
        // The wait is outside the lock because a running DriveUpdateCommand needs this monitor in
        // getAllSANDrives and updateDrive; waiting while holding it would block that run until the
        // 15-second timeout.
        try {
            boolean completed = executorService.awaitTermination(15, TimeUnit.SECONDS);
            if(!completed) {
                logger.warn("The SAN Manager Executor Service has not terminated.");
            }
        } catch (InterruptedException ie) {
            logger.warn("Interrupted when waiting for the SAN Executor to terminate.", ie);
        }
        
        logger.info("Finished shutting down the SAN Manager.");
    }
    
    /**
     * {@inheritDoc}
     */
    public List<SANFile> getFileListing(String sanFolderPath) throws SANManagementException {
        // Passing true makes getFileList build a List of SANFile, which matches this cast.
        return (List<SANFile>)getFileList(sanFolderPath, true);
    }

    /**
     * {@inheritDoc}
     */
    public List<SANFolder> getFolderListing(String sanFolderPath) throws SANManagementException {
        // Passing false makes getFileList build a List of SANFolder, which matches this cast.
        return (List<SANFolder>)getFileList(sanFolderPath, false);
    }
 
    /**
     * Called from updateDrive while this monitor is held. Drives that are not cached or that have
     * used space -1 are skipped, so ERROR samples never produce history rows. Failures are logged
     * and not rethrown, so one drive's database error does not stop the rest of the monitor run.
     */
    private void storeDriveTrendData(long driveId) {
        
        SANDrive cachedDrive = driveMap.get(driveId);
        
        if(cachedDrive == null || cachedDrive.getUsedSpace() == INVALID_USED_SPACE) {
            return;
        }
        
        Session session = getCurrentSession();
        
        try {
            session.beginTransaction();
            
            // The history record takes its values from the cached drive that updateDriveProperties
            // has just refreshed.
            SANDriveHistory driveHistory = prepareDriveHistoryDO(driveId);
            
            DriveHDAO driveDAO = new DriveHDAO(session);
            DriveHistoryHDAO driveHistoryDAO = new DriveHistoryHDAO(session);
            // The drive row and its history row are written in the same transaction, so either
            // both are saved or neither is.
            driveDAO.update(cachedDrive);
            driveHistoryDAO.update(driveHistory);
        
            session.getTransaction().commit();
        } catch(RuntimeException ex) {
            rollbackTransaction(session.getTransaction());
            logger.error("Error saving SAN Drive[" + cachedDrive.getId() + " ]: " +
                cachedDrive.getName() + " and store trend data.", ex);
        }
        

    }
    
    /**
     * Copies the cached drive's latest sample fields into a new history record. Its only caller
     * has already checked that the drive is cached.
     */
    private SANDriveHistory prepareDriveHistoryDO(long driveID) {
        SANDrive drive = driveMap.get(driveID);
        SANDriveHistory driveHistory = new SANDriveHistory();
        
        driveHistory.setSanDriveID(driveID);
        driveHistory.setSampleDate(drive.getSampleDate());
        driveHistory.setStatus(drive.getStatus());
        
        driveHistory.setCapacity(drive.getCapacity());
        driveHistory.setUsedBytes(drive.getUsedSpace());
        
        driveHistory.setWarningThresholdPercent(drive.getWarningThreshold());
        driveHistory.setErrorThresholdPercent(drive.getErrorThreshold());
        
        return driveHistory;
    }
    
    
    /**
     * Sends the listing request to the single configured destination. Any non-ack reply becomes a
     * SANManagementException carrying the reply's error message, and the remote stack is logged
     * only at debug level. On success, the Result parameter is decoded by XMLObjectSerializer, and
     * each element is cast to SANFile or SANFolder.
     */
    private List<? extends ISANFile> getFileList(String path, boolean filesOnly) throws SANManagementException {
        
        WorkflowMessage message = createFileListMessage(path, filesOnly);
        List<IDestination> destinations = createFileSubsystemDestination();
        List< ? extends ISANFile> sanFileList = null;
    
        try {
            IRoutingService service = RoutingServiceFactory.newInstance().createRoutingService();
           
            WorkflowMessage response = service.send(message, destinations);
         
            if (WorkflowMessage.MessageType.ack != response.getType()) {
                WorkflowPayload payload = response.getPayload();
                
                String errorMessage = payload.getValue(OUTPUT_ERROR_MESSAGE); 
                String errorStack = payload.getValue(OUTPUT_ERROR_STACK); 

                logger.debug("Failed to get the Folder Listing for Path: " 
                        + path + ", Error Stack: " + errorStack);
                
                String msg = "Failed to get the Folder Listing for Path: " 
                    + path + ", Error: " + errorMessage;

                throw new SANManagementException(msg);
            }
            
            WorkflowPayload payload = response.getPayload();
            String result = payload.getValue(FOLDER_LIST_RESULT_PARAM);
            
            Object list = XMLObjectSerializer.deserializeObject(result);
            if(filesOnly) {
                List<SANFile> fileList = new ArrayList<SANFile>();
                for(Object obj : (List<?>)list) {
                    fileList.add((SANFile)obj);
                }
                sanFileList = fileList;
            } else {
                List<SANFolder> folderList = new ArrayList<SANFolder>();
                for(Object obj : (List<?>)list) {
                    folderList.add((SANFolder)obj);
                }    
                sanFileList = folderList;
            }
            
        } catch(SANManagementException sme) {
            throw sme;
        } catch(Exception ex) {
            String msg = "Failed to get the Folder Listing for Path: " + path;
            throw new SANManagementException(msg, ex);
        }
        
        return sanFileList;
    }
    
    
    private WorkflowMessage createFileListMessage(String path, boolean filesOnly) {
        
        // The same Path parameter is sent either way; only the message identifier selects a file
        // listing or a folder listing.
        String uidValue = (filesOnly) ? FILE_LIST_MESSAGE_UID : FOLDER_LIST_MESSAGE_UID;
        
        WorkflowMessage message = WorkflowMessageFactory.createControlMessage(uidValue);
        message.putValue(FOLDER_PATH_PARAM, path);
        
        return message;
    }
    

    /**
     * The two remote calls run outside the lock, so slow replies do not block the synchronized
     * getters. Only the cache update and the database write hold the monitor. Properties are
     * updated first so the history row records the fresh sample.
     */
    private void updateDrive(SANDrive drive) {
        
        long capacity = getTotalSpace(drive);
        long free = getFreeSpace(drive);
        
        synchronized(this) {
            updateDriveProperties(drive.getId(), free, capacity);
            storeDriveTrendData(drive.getId());
        }
    }
    
    /**
     * Example: capacity 1000 and free 250 give used 750, which is 75%. With a warning threshold of
     * 70 and an error threshold of 90, the status is WARNING. free of -1 (a failed free-space
     * call) or capacity of 0 (a failed size call) sets ERROR and used -1 instead. The sample date
     * is set in both cases.
     */
    private void updateDriveProperties(long driveId, long free, long capacity) {
        SANDrive cachedDrive = driveMap.get(driveId);
        if (cachedDrive == null) {
            logger.warn("Cannot update SAN Drive properties for Drive: " + driveId
                    + ", no such drive exists.");
            return;
        }

        DriveStatus previous = cachedDrive.getStatus();
        DriveStatus status = DriveStatus.OK;

        if(free < 0 || capacity <= 0) {
            status = DriveStatus.ERROR;
            cachedDrive.setStatus(status);
            cachedDrive.setUsedSpace(INVALID_USED_SPACE);
            if(previous != status) {
                logger.warn(cachedDrive.getName() + ", drive status " + status);
            }
        } else {
        
            cachedDrive.setCapacity(capacity);

            long previousused = cachedDrive.getUsedSpace();
            // A free value larger than capacity records 0 used rather than a negative number.
            long used = (capacity >= free) ? (capacity - free) : 0;
            cachedDrive.setUsedSpace(used);

            double usedPercentage = (capacity > 0) ? ((double)used / capacity) * 100.00 : 100.00;
            
            logger.debug("The Used Percentage for the Drive: " + usedPercentage);

            // The error threshold is checked first, so a percentage at or above both thresholds
            // gives ERROR.
            if (usedPercentage >= cachedDrive.getErrorThreshold()) {
                status = DriveStatus.ERROR;
            } else if(usedPercentage >= cachedDrive.getWarningThreshold()) {
                status = DriveStatus.WARNING;
            }

            cachedDrive.setStatus(status);
            
            // The comparison uses the declaration order of the DriveStatus constants, so it logs
            // for WARNING and for any constant declared after it. The previousused check covers
            // the first sample after caching: the cached drive starts as ERROR, so a drive
            // measured as ERROR would otherwise show no status change and log nothing.
            if(status.ordinal() >= DriveStatus.WARNING.ordinal() && 
                    ((previousused == INVALID_USED_SPACE) || (previous != status))) {
                logger.warn(cachedDrive.getName() + ", drive status " + status);
            }
            
            logger.info("[Storage] Drive " + cachedDrive.getName() + " is " + usedPercentage 
                                    + "% used, path " + cachedDrive.getPath());
        }
        cachedDrive.setSampleDate(new Date());
    }

    
    /**
     * Service request to a media file subsystem to obtain a SAN Drive real size.
     * 
     * @param drive the SAN drive to check.
     */
    private long getTotalSpace(final SANDrive drive) {
        
        // Stays 0 when the request fails, and updateDriveProperties treats a capacity of 0 as
        // ERROR.
        long capacity = 0;
        
        WorkflowMessage request = WorkflowMessageFactory.createControlMessage("010731");
        request.putValue("Path", drive.getPath());
        try {
            WorkflowMessage response = send(request);
            // A missing or non-numeric Size makes parseLong throw NumberFormatException. It is not
            // caught here and reaches the catch blocks around the callers of updateDrive.
            String result = (String) response.getParameterValue("Size");

            capacity = Long.parseLong(result);
        } catch (SANManagementException e) {
          logger.error("[Storage] Failed to get the capacity of Drive: "
                        + drive.getName() + ", path " + drive.getPath() + ": " + e.getMessage(), e);
        }
        
        return capacity;
    }
    
    /**
     * Service request to a media file subsystem to obtain a SAN Drive free space.
     * 
     * @param drive the SAN drive to check.
     */
    private long getFreeSpace(final SANDrive drive) {
        WorkflowMessage message = createFolderSizeMessage(drive);
        List<IDestination> destinations = createFileSubsystemDestination();

        // Stays -1 on any failure or non-ack reply, and updateDriveProperties treats that as
        // ERROR.
        long free = INVALID_USED_SPACE;
        
        try {
        
            IRoutingService service = RoutingServiceFactory.newInstance().createRoutingService();
           
            WorkflowMessage response = service.send(message, destinations);
            
            WorkflowPayload payload = response.getPayload();
            
        	// Only an ack reply is read for FreeSpace; any other reply type is logged as a
        	// failure.
        	if (WorkflowMessage.MessageType.ack == response.getType()){
               
                String result = payload.getValue(DRIVE_FREE_SPACE);

                free = Long.parseLong(result);
            }
            else {
                String errorMessage = payload.getValue(OUTPUT_ERROR_MESSAGE); 
                String errorStack = payload.getValue(OUTPUT_ERROR_STACK); 

                logger.error("[Storage] Failed to get the Folder Size for Drive: "
                		+ drive.getName() + ", path " + drive.getPath() + ": " + errorMessage);
                
                logger.debug("The Error Stack when getting Folder Size: " + errorStack);
            }
        } catch(Exception ex) {
            logger.error("[Storage] Failed to get the Folder Size for Drive: "
            		+ drive.getName() + ", path " + drive.getPath(), ex);
        }
        
        return free;
    }
    
    private WorkflowMessage createFolderSizeMessage(final SANDrive drive) {
        WorkflowMessage message = WorkflowMessageFactory.createControlMessage(DRIVE_FREE_SPACE_MESSAGE_UID);        
        
        String folderPath = drive.getPath(); 
        
        message.putValue(FOLDER_PATH_PARAM, folderPath);
        
        return message;
    }
    
    /**
     * A nack reply becomes an exception carrying its error-message value, and
     * CommunicationException is wrapped. Replies of any other type are returned unchanged.
     */
    private WorkflowMessage send(final WorkflowMessage request) throws SANManagementException {
    
        List<IDestination> destinations = createFileSubsystemDestination();
      
        IRoutingService service = RoutingServiceFactory.newInstance().createRoutingService();
       
        try {
            WorkflowMessage response = service.send(request, destinations);
            if (response.getType() == WorkflowMessage.MessageType.nack){
                String message = (String) response.getParameterValue(OUTPUT_ERROR_MESSAGE);
                throw new SANManagementException(message);
            }
            
            return response;
            
        } catch(CommunicationException e) {
            throw new SANManagementException(e);
        }
        
    }
    
    /**
     * Builds a new one-element list on each call, holding the destination given to the
     * constructor.
     */
    private List<IDestination> createFileSubsystemDestination() {
        List<IDestination> destinations = new ArrayList<IDestination>();
        
        destinations.add(destination);
        
        return destinations;
    }
    
    /**
     * Returns a clone() copy, so changes made by callers do not reach the cached entry. An unknown
     * id gives null.
     */
    private SANDrive getDriveCopy(long driveId) {
        
        SANDrive drive = driveMap.get(driveId);
        if(drive != null) {
            drive = (SANDrive)drive.clone();
        }
        
        return drive;
    }
    
    /**
     * Every caller begins and ends its own transaction on this factory-managed current session.
     */
    private Session getCurrentSession() {
        return factory.getCurrentSession();
    }

    /**
     * A rollback failure is only logged, so the exception that the caller goes on to rethrow is
     * not replaced by it.
     */
    private void rollbackTransaction(Transaction transaction) {
        try {
            transaction.rollback();
        } catch (RuntimeException ex) {
            logger.error("Failed to roll back the transaction.", ex);
        }
    }

    /**
     * Monitor the SAN Drive capacities and persist them to the database. 
     *
     */
    private class DriveUpdateCommand implements Runnable {
            

        /**
         * The drive list is a sorted snapshot of copies taken under the lock, and each drive is
         * then updated on its own. The inner catch keeps one failing drive from skipping the rest.
         * The outer catch keeps exceptions from escaping run, because a scheduleWithFixedDelay
         * task that throws is not run again.
         */
        public void run() {
            logger.debug("Starting the Drive Update Thread to update all "
                    + "the Drive Properties.");
            
            try {

                List<SANDrive> driveList = getAllSANDrives();
                
                for(SANDrive drive : driveList) {
                    try {
                        logger.debug("Updating properties for Drive[" + drive.getId() +  
                                "]: " + drive.getPath());

                        updateDrive(drive);
                        
                    } catch (Exception ex) {
                        logger.error("Failed to store trend data and update SAN Drive[" + drive.getId() + "]: "
                                        + drive.getPath(), ex);
                    }
                }
            } catch (Exception ex) {
                String msg = "Thread to update the Drive Configuration caught "
                        + "unexpected error.";
                logger.error(msg, ex);
            }
            
            logger.debug("Finished the Drive Update Thread to update all "
                    + "the Drive Properties.");
        }
         
    
        private void testFileListing(SANDrive drive) {
             try {
    
                List<SANFile> sanFiles = getFileListing(drive.getPath());
                
                StringBuilder builder = new StringBuilder();
                
                builder.append("\n");
                builder.append("File listing[" + sanFiles.size() + 
                            "] for folder: " + drive.getPath());
                
                builder.append("\n");
                
                for(SANFile file : sanFiles) {
                   builder.append("\tFile: " + file.getName());
                   builder.append(", Path: " + file.getAbsolutePath());
                   builder.append(", LMD: " + file.getLastModified());
                   builder.append(", Size: " + file.getLength());
                   builder.append("\n");
                }
                builder.append("\n");
                
                List<SANFolder> sanFolders = getFolderListing(drive.getPath());
                
                builder.append("Folder listing[" + sanFolders.size() + 
                        "] for folder: " + drive.getPath());
                builder.append("\n");
                
                for(SANFolder file : sanFolders) {
                   builder.append("\tFile: " + file.getName());
                   builder.append(", Path: " + file.getAbsolutePath());
                   builder.append(", LMD: " + file.getLastModified());
                   builder.append(", Child Folder Count: " + file.getChildFolderCount());
                   builder.append("\n");
                }
                
                builder.append("\n");
                builder.append("\n");
                
                logger.debug("SAN Stats: " + builder.toString());
                
            } catch (Exception ex) {
                String msg = "Thread to update the Drive Configuration caught "
                        + "unexpected error.";
                logger.error(msg, ex);
            }        
        }
    }

}
