/*
 * Keeps an in-memory cache of SAN drives, loaded from the database at initialization, and
 * refreshes it on a single background thread. The refresh asks the File Subsystem web service for
 * each drive's free space, derives used space and an OK, WARNING or ERROR status from the drive's
 * thresholds, and saves the drive plus a history row. Callers get sorted clones of the cached
 * drives, and file or folder listings fetched straight from the same service. initialize() must
 * run first, because it reads the service URL, fills the cache, starts the schedule and registers
 * with the mediator; shutdown() undoes all of this, and initialize() may be called again
 * afterwards.
 */
package com.sysavio.workflow.sanmanager;

import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.routing.IRoutingService;
import com.sysavio.workflow.comm.routing.RoutingServiceFactory;
import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.IMediator;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.dao.HibernateContext;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageFactory;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.resourcemanager.entities.ResourceConnectionType;
import com.sysavio.workflow.sanmanager.config.SANConfigurationException;
import com.sysavio.workflow.sanmanager.entities.DriveStatus;
import com.sysavio.workflow.sanmanager.entities.SANDrive;
import com.sysavio.workflow.sanmanager.entities.SANDriveHistory;
import com.sysavio.workflow.sanmanager.hibernate.DriveHDAO;
import com.sysavio.workflow.sanmanager.hibernate.DriveHistoryHDAO;
import com.sysavio.workflow.util.ApplicationProperties;
import com.sysavio.workflow.util.DeviceTypeUtil;
import com.sysavio.workflow.util.XMLObjectSerializer;
import com.sysavio.workflow.webservice.filesubsystem.entity.ISANFile;
import com.sysavio.workflow.webservice.filesubsystem.entity.SANFile;
import com.sysavio.workflow.webservice.filesubsystem.entity.SANFolder;

import java.net.MalformedURLException;
import java.net.URL;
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
import org.hibernate.Transaction;

/**
 * The SAN Manager provides information about the various SAN
 * drives that are available for the Workflow system.
 * <p>
 * This class is implemented as a singleton and HAS 
 * NOT been made thread-safe for lazy initialization so make 
 * sure that the {@link #initialize()} is called before
 * using any of the APIs.
 *
 */
public class SANManager implements SANManagement, IColleague
{
  private static final String COLLEAGUE_NAME = "SANManager";

  /**
   * Control-message UIDs sent to the File Subsystem: free space for a drive path, a file listing,
   * or a folder listing. All three carry the folder path under FOLDER_PATH_PARAM.
   */
  private static final String DRIVE_FREE_SPACE_MESSAGE_UID = "010706";
  private static final String FILE_LIST_MESSAGE_UID = "010709";
  private static final String FOLDER_LIST_MESSAGE_UID = "010710";
  private static final String FOLDER_PATH_PARAM = "Path";
  private static final String DRIVE_FREE_SPACE = "FreeSpace";
  private static final String FOLDER_LIST_RESULT_PARAM = "Result";
  private static final String OUTPUT_ERROR_MESSAGE = "error-message";
  private static final String OUTPUT_ERROR_STACK = "error-stack";

  /**
   * Interval in seconds between the end of one drive refresh and the start of the next. It is used
   * when the property is missing or cannot be parsed.
   */
  private static final long DEFAULT_SAN_DRIVE_UPDATE_FREQUENCY = 300;
  private static final String TARGET_DESTINATION_NAME = "File Subsystem";

  private static final Logger logger = Logger.getLogger(SANManager.class);
  /**
   * Created eagerly when the class loads, so getInstance() always returns the same object, even
   * before initialize() has run.
   */
  private static SANManager instance = new SANManager();
  /**
   * Drive cache keyed by drive ID. It is read and written only while holding this object's
   * monitor, and is emptied by shutdown().
   */
  private Map<Long, SANDrive> driveMap = new HashMap<Long, SANDrive>();
  private String serviceURL = null;
  /**
   * A single thread runs DriveUpdateCommand, so two refreshes never overlap. It is replaced when a
   * previous shutdown() has terminated it.
   */
  private ScheduledExecutorService executorService = 
	  Executors.newSingleThreadScheduledExecutor();
  /**
   * Handle to the scheduled refresh, kept so that shutdown() can cancel it.
   */
  private ScheduledFuture future = null;
  private boolean initialized = false;
  private static final String DRIVE_SERVICE_URL_PROPERTY = 
	    "SANManager.ServiceURL";
  private HibernateContext context;
  
  public static SANManagement getInstance()
  {
    return instance;
  }
  
  private SANManager()
  {
  }
  
  /**
   * Calling this again while initialized does nothing. If the URL check throws, initialized stays
   * false and nothing is scheduled. The order matters: serviceURL must be set before the refresh
   * builds destinations from it, and the cache must be filled before the task is scheduled with
   * zero initial delay, so that the first run already sees every drive.
   */
  private void initializeSANManager() throws SANConfigurationException
  {
    if ( initialized )
    {
      return;
    }
    
	context = HibernateContext.getContext();
    serviceURL = getFileSubsystemServiceURL();
    if ( executorService.isShutdown() )
    {
      executorService = Executors.newSingleThreadScheduledExecutor();
    }
    cacheSANDrives();
    Runnable command = new DriveUpdateCommand();
    long delay = getDriveUpdateFrequency();
    future = executorService.scheduleWithFixedDelay(command, 0, delay, TimeUnit.SECONDS);
    IMediator mediator = DefaultMediator.getInstance();
    mediator.register(this); 
    initialized = true;
    logger.info("Successfully initialized the SAN Manager.");
  }

  /**
   * Checks the property only for presence and URL syntax; nothing is contacted here. A missing,
   * blank or malformed value, or a failure reading the properties, all end as
   * SANConfigurationException.
   */
  private String getFileSubsystemServiceURL() throws SANConfigurationException
  {
    try
    {
      ApplicationProperties properties = 
          ApplicationProperties.getInstance();
      String url = properties.getProperty(DRIVE_SERVICE_URL_PROPERTY);
      if ( (url == null) || (url.trim().length() == 0) )
      {
        String msg = "No webservice URL specified in the application " +
            "properties for the SAN Configuration.";
        throw new SANConfigurationException(msg);
      }
      
      // The constructed URL is thrown away; it is built only so that a MalformedURLException
      // reveals bad syntax.
      new URL(url);  // verify url creation
      logger.debug("service url read : " + url);
      return url;
    }
    catch (SANConfigurationException se)
    {
      // Rethrown as is, so the catch-all below does not wrap the missing-URL error a second time.
      throw se;
    }
    catch (MalformedURLException mue)
    {
      String msg = "The webservice URL specified in the application " +
          "properties for the SAN Configuration is invalid.";
      throw new SANConfigurationException(msg, mue);      
    }
    catch (Exception ex)
    {
      String msg = "Failed to read the WebService URL required by the " +
          "SAN Configuration to fetch Drive information.";
      throw new SANConfigurationException(msg, ex);
    }
  }
  
  /**
   * Loads every drive row in its own transaction. A database failure is rolled back and rethrown,
   * which aborts initialize().
   */
  private void cacheSANDrives()
  {
    List<SANDrive> driveList = null;
    Session session = getCurrentSession();
    try
    {
      session.beginTransaction();
      DriveHDAO driveHDAO = new DriveHDAO(session);
      driveList = driveHDAO.findAll();
      session.getTransaction().commit();
    }
    catch (RuntimeException ex)
    {
      rollbackTransaction(session.getTransaction());
      throw ex;
    }

    for (SANDrive drive : driveList)
    {
      // Every drive starts as ERROR with used space -1 until its first refresh. -1 is also the
      // marker that makes storeDriveTrendData skip writing history.
      drive.setUsedSpace(-1);
      drive.setStatus(DriveStatus.ERROR);
      driveMap.put(drive.getId(), drive);
    }
  }

  /**
   * Reads the refresh interval in seconds. A missing property makes Long.parseLong(null) throw
   * NumberFormatException, so it falls back to 300, the same as a non-numeric value.
   */
  private long getDriveUpdateFrequency()
  {
    long frequency = DEFAULT_SAN_DRIVE_UPDATE_FREQUENCY;
    try
    {
      ApplicationProperties properties = ApplicationProperties.getInstance();
      String frequencyValue = 
        properties.getProperty("SANManager.DriveUpdateFrequency");
      frequency = Long.parseLong(frequencyValue);
    }
    catch (Exception ex)
    {
      String msg = 
        "Failed to load the SAN Drive Update Frequency from the " +
            "Application Properties, using the default value of " +
            frequency + " seconds.";
      logger.warn(msg, ex);
    }
    return frequency;
  }

  /* (non-Javadoc)
   * @see com.sysavio.workflow.sanmanager.SANManagement#getAllSANDrives()
   */
  public synchronized List<SANDrive> getAllSANDrives()
  {
    // Sorts the keys so the list comes back in ascending drive-ID order, as the interface
    // promises. Each entry is a clone from getDriveCopy, not the cached object.
    List<SANDrive> result = new ArrayList<SANDrive>();
    List<Long> keys = new ArrayList<Long>(driveMap.keySet());
    Collections.sort(keys);
    for ( long driveId : keys )
    {
      result.add(getDriveCopy(driveId));
    }
    return result;
  }

  /* (non-Javadoc)
   * @see com.sysavio.workflow.sanmanager.SANManagement#getSANDrive(long)
   */
  public synchronized SANDrive getSANDrive(long driveId)
      throws SANManagementException
  {
    // Unknown IDs raise SANManagementException instead of returning null.
    Long key = new Long(driveId);
    if ( !driveMap.containsKey(key) )
    {
      String msg = "Cannot find drive with Id=" + driveId +
          ", no such Drive exists.";
      throw new SANManagementException(msg);
    }

    return getDriveCopy(driveId);
  }

  /* (non-Javadoc)
   * @see com.sysavio.workflow.sanmanager.SANManagement#getSANDriveCount()
   */
  public synchronized int getSANDriveCount()
  {
    return driveMap.size();
  }

  /* (non-Javadoc)
   * @see com.sysavio.workflow.sanmanager.SANManagement#initialize()
   */
  public synchronized void initialize() throws SANConfigurationException
  {
    initializeSANManager();
  }

  /* (non-Javadoc)
   * @see com.sysavio.workflow.sanmanager.SANManagement#shutdown()
   */
  public void shutdown()
  {
    synchronized(this)
    {
      if ( !initialized )
      {
        return;
      }
      IMediator mediator = DefaultMediator.getInstance();
      mediator.unregister(this);
      if ( future != null )
      {
        // false lets a refresh already running carry on. shutdownNow() on the next line then
        // interrupts its thread.
        future.cancel(false);
      }
      executorService.shutdownNow();
      driveMap.clear();
      initialized = false;
    }
    try
    {
      // Waits up to 15 seconds. A timeout or interrupt is only logged, so shutdown() always
      // returns normally.
      boolean completed = executorService.awaitTermination(15,
                                                           TimeUnit.SECONDS);
      if ( !completed )
      {
        logger.warn("The SAN Manager Executor Service has not terminated.");
      }
    }
    catch (InterruptedException ie)
    {
      logger.warn("Interrupted when waiting for the SAN Executor to " +
      		"terminate.", ie);
    }
    
    logger.info("Finished shutting down the SAN Manager.");
  }
  
  /* (non-Javadoc)
   * @see com.sysavio.workflow.sanmanager.SANManagement#getFileListing(java.lang.String)
   */
  public List<SANFile> getFileListing(String sanFolderPath)
      throws SANManagementException
  {
    // Both listing methods share getFileList. The boolean picks the message UID and which element
    // type each result entry is cast to.
    return (List<SANFile>) getFileList(sanFolderPath, true);
  }

  /* (non-Javadoc)
   * @see com.sysavio.workflow.sanmanager.SANManagement#getFolderListing(java.lang.String)
   */
  public List<SANFolder> getFolderListing(String sanFolderPath)
      throws SANManagementException
  {
    return (List<SANFolder>) getFileList(sanFolderPath, false);
  }
  
  /* (non-Javadoc)
   * @see com.sysavio.workflow.core.event.IColleague#getColleagueName()
   */
  public String getColleagueName()
  {
    return COLLEAGUE_NAME;
  }

  /* (non-Javadoc)
   * @see com.sysavio.workflow.core.event.IColleague#getColleaguePriority()
   */
  public ColleaguePriority getColleaguePriority()
  {
    // The manager registers with the mediator under this name and priority in initialize(), and
    // unregisters in shutdown().
    return ColleaguePriority.LOW;
  }

  /**
   * Nothing implemented for now.
   */
  public void receive(WorkflowEvent event)
  {

  }

  /**
   * Called from updateDrive while the monitor is held. A drive whose last sample failed (used
   * space -1) is skipped, so failed samples never become history rows.
   */
  private void storeDriveTrendData(long driveId)
  {
    SANDrive cachedDrive = driveMap.get(driveId);
    if ( (cachedDrive == null) || (cachedDrive.getUsedSpace() == -1) )
    {
      return;
    }
    
    Session session = getCurrentSession();
    try
    {
      session.beginTransaction();
      SANDriveHistory driveHistory = prepareDriveHistoryDO(driveId);
      DriveHDAO driveDAO = new DriveHDAO(session);
      DriveHistoryHDAO driveHistoryDAO = new DriveHistoryHDAO(session);
      // The updated drive row and a new history row are written in one transaction, so both are
      // saved or neither is.
      driveDAO.update(cachedDrive);
      driveHistoryDAO.update(driveHistory);
      session.getTransaction().commit();
    }
    catch (RuntimeException ex)
    {
      // The failure is rolled back and logged but not rethrown. The cache keeps the new sample
      // even though the database does not.
      rollbackTransaction(session.getTransaction());
      logger.error("Error saving SAN Drive[" + cachedDrive.getId() + " ]: " +
      		cachedDrive.getName() + " and store trend data.", ex);
    }
  }

  /**
   * Copies the sampled values of the cached drive into a history row. It relies on the caller
   * having already checked that the drive is in the cache.
   */
  private SANDriveHistory prepareDriveHistoryDO(long driveID)
  {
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
   * Not synchronized; it sends a request to the File Subsystem and waits for the reply. Any
   * non-ack reply is turned into SANManagementException carrying the service's error message, and
   * the error stack is logged at debug level.
   */
  private List<? extends ISANFile> getFileList(String path, boolean filesOnly)
      throws SANManagementException
  {
    WorkflowMessage message = createFileListMessage(path, filesOnly);
    List<IDestination> destinations = createFileSubsystemDestination();
    List<? extends ISANFile> sanFileList = null;
    try
    {
      IRoutingService service = 
        RoutingServiceFactory.newInstance().createRoutingService();
      WorkflowMessage response = service.send(message, destinations);
      if ( WorkflowMessage.MessageType.ack != response.getType() )
      {
        WorkflowPayload payload = response.getPayload();
        String errorMessage = payload.getValue(OUTPUT_ERROR_MESSAGE);
        String errorStack = payload.getValue(OUTPUT_ERROR_STACK);
        logger.debug("Failed to get the Folder Listing for Path: " + path +
            ", " + "Error Stack: " + errorStack);
        String msg = "Failed to get the Folder Listing for Path: " + path +
          ", Error: " + errorMessage;
        throw new SANManagementException(msg);
      }
      
      WorkflowPayload payload = response.getPayload();
      // The Result value is XML that must deserialize to a List. Any other type, or an element
      // that is not a SANFile or SANFolder as the flag requires, throws a cast exception that the
      // catch-all wraps.
      String result = payload.getValue(FOLDER_LIST_RESULT_PARAM);
      Object list = XMLObjectSerializer.deserializeObject(result);
      if ( filesOnly )
      {
        List<SANFile> fileList = new ArrayList<SANFile>();
        for ( Object obj : (List<?>)list )
        {
          fileList.add((SANFile)obj);
        }
        sanFileList = fileList;
      }
      else
      {
        List<SANFolder> folderList = new ArrayList<SANFolder>();
        for ( Object obj : (List<?>)list )
        {
          folderList.add((SANFolder)obj);
        }
        sanFileList = folderList;
      }

      return sanFileList;
    }
    catch (SANManagementException sme)
    {
      // Passes the non-ack error through unchanged instead of wrapping it in the generic message.
      throw sme;
    }
    catch (Exception ex)
    {
      String msg = "Failed to get the Folder Listing for Path: " + path;
      throw new SANManagementException(msg, ex);
    }
  }
  
  private WorkflowMessage createFileListMessage(String path, boolean filesOnly)
  {
    String uidValue = filesOnly ? FILE_LIST_MESSAGE_UID : FOLDER_LIST_MESSAGE_UID;
    WorkflowMessage message =
        WorkflowMessageFactory.createControlMessage(uidValue);
    message.putValue(FOLDER_PATH_PARAM, path);
    return message;
  }

  /**
   * The remote free-space call runs before the monitor is taken, so a slow service does not block
   * the synchronized getters. Only the cache update and the database write run under the lock.
   */
  private void updateDrive(SANDrive drive)
  {
    long free = getFreeSpace(drive);
    synchronized (this)
    {
      // Looks the drive up again by ID, because the drive passed in is a clone from
      // getAllSANDrives. Changes to that clone would not reach the cache.
      updateDriveProperties(drive.getId(), free);
      storeDriveTrendData(drive.getId());
    }
  }

  /**
   * A negative free value means the sample failed, and marks the drive ERROR with used space -1.
   * Example: capacity 1000 and free 250 give used 750, which is 75%. With a warning threshold of
   * 70 and an error threshold of 90, the status becomes WARNING.
   */
  private void updateDriveProperties(long driveId, long free)
  {
    SANDrive cachedDrive = driveMap.get(driveId);
    if ( cachedDrive == null )
    {
      logger.warn("Cannot update SAN Drive properties for Drive: " + driveId +
                  ", no such drive exists.");
      return;
    }
    
    if ( free < 0 )
    {
      cachedDrive.setStatus(DriveStatus.ERROR);
      cachedDrive.setUsedSpace(-1);
    }
    else
    {
      long capacity = cachedDrive.getCapacity();
      // Free space larger than capacity is treated as nothing used, so used space never goes
      // negative.
      long used = (capacity >= free) ? (capacity - free) : 0;
      cachedDrive.setUsedSpace(used);
      double usedPercentage =
        (capacity > 0) ? ((double)used / (double)capacity * 100) : 100.0;
      logger.debug("The Used Percentage for the Drive: " + usedPercentage);
      if ( usedPercentage >= cachedDrive.getErrorThreshold() )
      {
        cachedDrive.setStatus(DriveStatus.ERROR);
      }
      else if ( usedPercentage >= cachedDrive.getWarningThreshold() )
      {
        cachedDrive.setStatus(DriveStatus.WARNING);
      }
      else
      {
        cachedDrive.setStatus(DriveStatus.OK);
      }
    }
    // The sample date is set on success and on failure alike, so it records the last attempt
    // rather than the last good reading.
    cachedDrive.setSampleDate(new Date());
  }

  /**
   * Returns -1 whenever free space is unknown: a non-ack reply, a send failure, or a missing or
   * non-numeric FreeSpace value, which parseLong rejects. Every error is logged here, and none is
   * thrown to the caller.
   */
  private long getFreeSpace(SANDrive drive)
  {
    WorkflowMessage message = createFolderSizeMessage(drive);
    List<IDestination> destinations = createFileSubsystemDestination();
    long free = -1;
    try
    {
      IRoutingService service = 
        RoutingServiceFactory.newInstance().createRoutingService();
      WorkflowMessage response = service.send(message, destinations);
      WorkflowPayload payload = response.getPayload();
      if ( WorkflowMessage.MessageType.ack == response.getType() )
      {
        String result = payload.getValue(DRIVE_FREE_SPACE);
        free = Long.parseLong(result);
      }
      else
      {
        String errorMessage = payload.getValue(OUTPUT_ERROR_MESSAGE);
        String errorStack = payload.getValue(OUTPUT_ERROR_STACK);
        logger.error("Failed to get the Folder Size for Drive: " +
          drive.getPath() + ": " + errorMessage);
        logger.debug("The Error Stack when getting Folder Size: " + errorStack);
      }
    }
    catch (Exception ex)
    {
      logger.error("Failed to get the Folder Size for Drive: " + drive.getPath(), ex);
    }
    return free;
  }
  
  private WorkflowMessage createFolderSizeMessage(SANDrive drive)
  {
    WorkflowMessage message =
        WorkflowMessageFactory.createControlMessage(DRIVE_FREE_SPACE_MESSAGE_UID);
    String folderPath = drive.getPath();
    message.putValue(FOLDER_PATH_PARAM, folderPath);
    return message;
  }
  
  /**
   * Builds a new one-element list holding a URL-type destination for the File Subsystem at
   * serviceURL on every call. It therefore depends on initialize() having set the URL.
   */
  private List<IDestination> createFileSubsystemDestination()
  {
    List<IDestination> destinations = new ArrayList<IDestination>();
    String connectionType = ResourceConnectionType.URL.getDisplayName();
    IDestination destination = (IDestination)DeviceTypeUtil.createDevice(
        connectionType, serviceURL, TARGET_DESTINATION_NAME);
    destinations.add(destination);
    return destinations;
  }

  /**
   * Returns null for an unknown ID. The known-drive case returns a clone, so callers do not hold
   * the cached instance.
   */
  private SANDrive getDriveCopy(long driveId)
  {
    SANDrive drive = driveMap.get(driveId);
    if ( drive != null )
    {
      drive = (SANDrive) drive.clone();
    }
    return drive;
  }

  private Session getCurrentSession()
  {
    return context.getCurrentSession();
  }

  /**
   * A failed rollback is only logged, so the caller still rethrows or logs the original exception
   * rather than the rollback error.
   */
  private void rollbackTransaction(Transaction transaction)
  {
    try
    {
      transaction.rollback();
    }
    catch (RuntimeException ex)
    {
      logger.error("Failed to roll back the transaction.", ex);
    }
  }
  
  /**
   * The scheduled refresh. It works from cloned drives taken under the lock, then updates each one
   * through updateDrive.
   */
  private class DriveUpdateCommand implements Runnable
  {  
    public void run()
    {
      logger.debug("Starting the Drive Update Thread to update all the "+
          "Drive Properties.");
      try
      {
        List<SANDrive> driveList = getAllSANDrives();
        for ( SANDrive drive : driveList )
        {
          // The per-drive catch keeps one failing drive from stopping the refresh of the drives
          // after it.
          try
          {
            logger.debug("Updating properties for Drive[" + drive.getId() +
              "]: " + drive.getPath());
            updateDrive(drive);
          }
          catch (Exception ex)
          {
            logger.error("Failed to store trend data and update SAN Drive[" +
                drive.getId() + "]: " + drive.getPath(), ex);
          }
        }
      }
      catch (Exception ex)
      {
        String msg = "Thread to update the Drive Configuration caught " +
            "unexpected error.";
        logger.error(msg, ex);
      }
      logger.debug("Finished the Drive Update Thread to update all the "+
      "Drive Properties.");
    }
    
    /**
     * Fetches the file and folder listings for the drive's path and writes them to the debug log
     * as one text block. Any failure, including SANManagementException from either listing, is
     * logged rather than thrown.
     */
    private void testFileListing(SANDrive drive)
    {
      try
      {
        List<SANFile> sanFiles = getFileListing(drive.getPath());
        StringBuilder builder = new StringBuilder();
        builder.append("\n");
        builder.append("File listing[" + sanFiles.size() + "] for folder: " + drive.getPath());
        builder.append("\n");
        for ( SANFile file : sanFiles )
        {
          builder.append("\tFile: " + file.getName());
          builder.append(", Path: " + file.getAbsolutePath());
          builder.append(", LMD: " + file.getLastModified());
          builder.append(", Size: " + file.getLength());
          builder.append("\n");
        }
        builder.append("\n");

        List<SANFolder> sanFolders = getFolderListing(drive.getPath());
        builder.append("Folder listing[" + sanFolders.size() + "] for folder: " + drive.getPath());
        builder.append("\n");
        for ( SANFolder file : sanFolders )
        {
          builder.append("\tFile: " + file.getName());
          builder.append(", Path: " + file.getAbsolutePath());
          builder.append(", LMD: " + file.getLastModified());
          builder.append(", Child Folder Count: " + file.getChildFolderCount());
          builder.append("\n");
        }
        builder.append("\n");
        builder.append("\n");
        logger.debug("SAN Stats: " + builder.toString());
      }
      catch (Exception ex)
      {
        String msg = "Thread to update the Drive Configuration caught " +
            "unexpected error.";
        logger.error(msg, ex);
      }
    }
  }
}
