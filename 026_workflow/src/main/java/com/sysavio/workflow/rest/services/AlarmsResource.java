/*
 * Returns alarm notifications from the alarm notification service as JSON for a given start time.
 * The time string is parsed as yyyy-MM-dd HH:mm:ss, the list is sorted newest first, cut to at
 * most 1000 entries and transformed to a JSON string. A missing or unparsable start time gives 400
 * with the expected format; any other exception in the try gives 500 with a generic message.
 */
package com.sysavio.workflow.rest.services;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.monitor.core.alarm.AlarmNotification;
import com.sysavio.workflow.monitor.core.alarm.IAlarmNotificationService;
import com.sysavio.workflow.rest.util.AlarmNotificationTransformer;
import com.sysavio.workflow.rest.util.RESTException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;

/**
 * The alarms REST service responsible for providing alarms.
 * Implements IAlarmsResource interface
 */
public class AlarmsResource implements IAlarmsResource {

	private static final Logger logger = Logger.getLogger(AlarmsResource.class);
	/**
	 * The cap is applied after sorting, so the newest alarms are kept; for example 1500 alarms
	 * keep indices 0 to 999.
	 */
	private static final int MAX_NUMBER_OF_ALERTS = 1000;
		
	@Override
	public Response alarms(String startTime, 
							Request request, 
							UriInfo uriInfo, 
							SecurityContext sec, 
							HttpServletRequest httpRequest) {
		
	    Response.ResponseBuilder builder = Response.ok();	    
	    // The lookup sits outside the try, so a failure here is not turned into a JSON error
	    // response.
	    IAlarmNotificationService alarmNotificationService = (IAlarmNotificationService)ServiceRegistry.getDefault().lookup(IAlarmNotificationService.class);
	    try {
	        // A null start time is raised as ParseException so it takes the same 400 path as a
	        // malformed one.
	        if (startTime == null) throw new ParseException("startTime is missing", 0);
	        // The formatter is lenient and uses the server's default time zone, so "2013-02-30
	        // 10:00:00" rolls over to 2 March rather than failing.
	        Date cutoffDate = getStartTimeFormatter().parse(startTime);
	        long start = System.currentTimeMillis();
	        // The cutoff is passed to the service as epoch milliseconds.
	        List<AlarmNotification> alarms = alarmNotificationService.getAlarms(cutoffDate.getTime());
	        // order list before transforming
	        Collections.sort(alarms,new Comparator<AlarmNotification>(){
				@Override
				public int compare(AlarmNotification o1, AlarmNotification o2) {
					// newest first, so compare second to the first
					return (new Long(o2.getTimeStamp())).compareTo(new Long(o1.getTimeStamp()));
				}
	        	
	        });
            if( alarms.size() > MAX_NUMBER_OF_ALERTS) {
                // subList returns a view of the sorted list, which is what gets transformed.
                alarms = alarms.subList(0, MAX_NUMBER_OF_ALERTS);
            }
	        logger.debug("Time taken to get alarms msec: " + (System.currentTimeMillis() - start));

	        AlarmNotificationTransformer transformer = new AlarmNotificationTransformer();
	        builder.entity(transformer.transformToJSONString(alarms));	        
	    } catch (ParseException e) {
	        logger.error("Unable to parse the startTime: " + startTime, e);
	        builder = Response.status(Response.Status.BAD_REQUEST);
	        builder.entity(
	            new RESTException(
	            	new StringBuilder().append("Incorrect format for startTime: ")
						.append(startTime)
						.append(", format should be ")
						.append("yyyy-MM-dd HH:mm:ss").toString()
	            ).getErrorAsJSON());
	    } catch (Exception e) {
	        logger.error("Unexpected error occurred.", e);
	        builder = Response.serverError();
	        builder.entity(
	            new RESTException(
	                "An unexpected error occurred.").getErrorAsJSON());
	    }	    
	    return builder.build();
	}
	
	/**
	 * A new formatter per call keeps SimpleDateFormat, which is not thread-safe, from being shared
	 * between concurrent requests.
	 */
	private DateFormat getStartTimeFormatter() {
	    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

}
