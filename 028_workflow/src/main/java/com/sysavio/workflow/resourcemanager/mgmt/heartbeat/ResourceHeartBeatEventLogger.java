package com.sysavio.workflow.resourcemanager.mgmt.heartbeat;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Logs {@link ResourceHeartBeatEvent} to the file system and contains helper methods for getting the path of the log 
 */
public class ResourceHeartBeatEventLogger {

	
	/** date format for this class **/
	public static final String DATE_FORMAT = "yyyy-MM-dd";
	/** time format for this class **/
	public static final String FILE_TIME_FORMAT = "HH-mm-ss";
	/** timestamp format for this class **/
	public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String PRODUCT_DIR_PROPERTY = "com.sysavio.cms.product.dir";
	private static final String BASE_RESOURCE_HISTORY_DIR = "workflow" + File.separator + "history" + File.separator + "resources";
	private static final String EVENT_TIME_SEPARATOR = "@";
	private static final String FILE_EXT = ".json";
	/**
	 * Only files named after ResourceHeartBeatEvent itself are counted, for example
	 * "ResourceHeartBeatEvent@14-05-09.json". getFileName uses the runtime class's simple name, so
	 * a subclass event is written under its own name and is not matched here.
	 */
	private static final String FILE_PATTERN = ResourceHeartBeatEvent.class.getSimpleName() + EVENT_TIME_SEPARATOR + "\\d{2}-\\d{2}-\\d{2}" + FILE_EXT;

	private static final Logger LOGGER = Logger.getLogger(ResourceHeartBeatEventLogger.class);
	

	/**
	 * Log the provided event
	 * @param event event to log
	 */
	public void logEvent(ResourceHeartBeatEvent event){
		// One Calendar instant supplies the date folder, the file time and the "date" field, so
		// all three always agree even across midnight.
		Calendar cal = Calendar.getInstance();
		String resourceId = Long.toString(event.getParentResource().getId());
		String resourceHistoryDir = getResourceHistoryPathForDateAndId(cal.getTime(), resourceId);
		File resourceHistoryFolder = new File(resourceHistoryDir);
		// exists() is checked first so that mkdirs() returning false for an existing folder is not
		// treated as a failure. If the folder cannot be created, the event is dropped after the
		// error is logged.
		if(!resourceHistoryFolder.exists() && !resourceHistoryFolder.mkdirs()){
			LOGGER.error("Unable to create history the logging directory for resource " + resourceId);
			return;
		}
		Writer writer = null;
		try {
		    // File names resolve only to the second. Two events for the same resource in the same
		    // second share one path, and FileOutputStream truncates it, so the later event
		    // replaces the earlier.
		    String filePath = resourceHistoryFolder + File.separator + getFileName(event, cal.getTime());
		    // The charset is set explicitly so the JSON bytes do not depend on the platform
		    // default.
		    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), "utf-8"));
		    Map<String,String> valueMap = new HashMap<String,String>();
		    valueMap.put("date", getTimestampString(cal.getTime()));
		    valueMap.put("eventType", event.getClass().getName());
		    valueMap.put("resourceId", resourceId);
		    // A null operational state throws NullPointerException here. Only IOException is
		    // caught, so it reaches the caller, though the finally block still closes the writer.
		    valueMap.put("resourceStatus", event.getParentResource().getOperationalState().toString());
		    valueMap.put("message", event.getMessage());
		    ObjectMapper mapper = new ObjectMapper();
		    mapper.writeValue(writer, valueMap);
		} catch (IOException ex) {
			LOGGER.error("An error occurred while logging the ResourceHeartBeatEvent", ex);
		} finally {
			try{
				if(writer != null)
					writer.close();
			}catch (IOException e){
				LOGGER.error("An error occurred while logging the ResourceHeartBeatEvent", e);
			}
		}
	}
   
	/**
	 * Retrieve a count of the number of event logs on the file system for the given information
	 * @param resourceId database id of the resource
	 * @param date the format should be yyyy-MM-dd {@link DATE_FORMAT}
	 * @return a count of the number of {@link ResourceHeartBeatEvent} log files that are
	 * stored on the file system, 0 is returned if none are found
	 */
	public Integer countFailureEventsForDate(long resourceId, Date date){
		// Folders are laid out as <product dir>/workflow/history/resources/<yyyy-MM-dd>/<resource
		// id>. This is the same path logEvent writes to, so counts are per calendar day in the
		// default time zone.
		String resourceDatePath  = getResourceHistoryPathForDateAndId(date, Long.toString(resourceId));
		int counter = 0;
		File resourceHistoryFolder = new File(resourceDatePath);
		if(resourceHistoryFolder.exists() && resourceHistoryFolder.isDirectory()){
			File[] eventFiles = resourceHistoryFolder.listFiles();
			for(int i=0; i < eventFiles.length; i++){
				File event  = eventFiles[i];
				if(event.getName().matches(FILE_PATTERN)){
					counter++;
				}
			}
		}
		// A missing date folder or resource folder gives 0 rather than an error.
		return counter;
	}
	
	/**
	 * Constructs the base path to the history folder for all resources
	 * @return path to the folder of all resource histories
	 */
	public String getBaseResourceHistoryPath(){
		return System.getProperty(PRODUCT_DIR_PROPERTY) + File.separator + BASE_RESOURCE_HISTORY_DIR;
	}
	
	/**
	 * Constructs the base path for all resource histories for the given date
	 * @param date string of the date formatted yyyy-MM-dd {@link DATE_FORMAT}
	 * @return constructed path
	 */
	public String getResourceHistoryPathForDate(String date){	
		return getBaseResourceHistoryPath() + File.separator + date;
	}
	
	/**
	 * Constructs the path for resource history folder for given date and id
	 * @param date date of resource history log to get
	 * @param resourceId database id of the resource
	 * @return the constructed path
	 */
	public String getResourceHistoryPathForDateAndId(Date date, String resourceId){
		return getResourceHistoryPathForDate(getDateString(date)) + File.separator + resourceId;
	}
	
	private String getFileName(ResourceHeartBeatEvent event, Date date){
		return event.getClass().getSimpleName() + EVENT_TIME_SEPARATOR + getTimeString(date) + FILE_EXT;
	}

	/**
	 * Returns date string for the date object in the format yyyy-MM-dd {@link DATE_FORMAT}
	 * @param date date object
	 * @return string date formatted in yyyy-MM-dd
	 */
	public String getDateString(Date date) {
		return getSimpleDateFormatter(DATE_FORMAT).format(date);
	}

	/**
	 * Returns the time string for the date object in the format HH-mm-ss {@link FILE_TIME_FORMAT}
	 * @param date date object
	 * @return string time formatted in HH-mm-ss
	 */
	public String getTimeString(Date date) {
		return getSimpleDateFormatter(FILE_TIME_FORMAT).format(date);
	}
	
	/**
	 * Returns the timestamp string for the date object in the format yyyy-MM-dd HH:mm:ss {@link TIMESTAMP_FORMAT}
	 * @param date date object
	 * @return string timestamp formatted in yyyy-MM-dd HH:mm:ss
	 */
	public String getTimestampString(Date date) {
		return getSimpleDateFormatter(TIMESTAMP_FORMAT).format(date);
	}
	
	/**
	 * Returns a SimpleDateFormat object that can handle the provided format
	 * @param format provided date format string
	 * @return
	 */
	private SimpleDateFormat getSimpleDateFormatter(String format){
		// A new formatter is built on every call because SimpleDateFormat is not thread-safe and
		// these methods may run from several heartbeat threads. It uses the default time zone and
		// locale.
		return new SimpleDateFormat(format);
	}

}
