/*
 * Serves the alarm listing as JSON. It looks up the alarm notification service from the registry,
 * parses the caller's start time with one fixed pattern and passes it on as epoch milliseconds.
 * The returned alarms are sorted newest first. A missing or unparsable start time gives a 400
 * response, and any other exception inside the try gives a 500; both carry a JSON error body.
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

public class AlarmsResource implements IAlarmsResource {

	private static final Logger logger = Logger.getLogger(AlarmsResource.class);

	public Response alarms(final String startTime, Request requestIn, final UriInfo ui, SecurityContext sec, HttpServletRequest httpRequest) {
		Response.ResponseBuilder builder = Response.ok();
        // The lookup runs before the try, so an exception thrown here is not turned into a 500
        // response by this method; a null result only fails later, at getAlarms, and that failure
        // does become a 500.
        final IAlarmNotificationService alarmNotificationService = (IAlarmNotificationService) ServiceRegistry.getDefault().lookup(IAlarmNotificationService.class);
        try {
        	// A null start time is raised as a ParseException so it takes the same 400 path as a
        	// badly formatted value.
        	if (startTime == null) throw new ParseException("startTime is missing", 0);
        	// DateFormat.parse reads from the start of the string, and the text is read in the
        	// JVM's default time zone.
        	Date cutoffDate = getStartTimeFormatter().parse(startTime);
        	long start = System.currentTimeMillis();
			List<AlarmNotification> alarms = alarmNotificationService.getAlarms(cutoffDate.getTime());
			// Newest alarms first
			Collections.sort(alarms, new Comparator<AlarmNotification>(){
				public int compare(AlarmNotification o1, AlarmNotification o2) {
					// Comparing o2 to o1 puts larger timestamps first, so a 2000 ms alarm sorts
					// ahead of a 1000 ms one; equal timestamps compare as 0.
					return new Long(o2.getTimeStamp()).compareTo(new Long(o1.getTimeStamp()));
				}
			});
			logger.debug("Time taken to get alarms msec: " + (System.currentTimeMillis() - start));
        	AlarmNotificationTransformer transformer = new AlarmNotificationTransformer();
			builder.entity(transformer.transformToJSONString(alarms));
		} catch (ParseException e) {
			logger.error("Unable to parse the startTime: " + startTime, e);
			builder = Response.status(Response.Status.BAD_REQUEST);
			// The error text ends with the expected pattern, so the caller sees what format to
			// send.
			builder.entity(new RESTException("Incorrect format for startTime: " + startTime + "" + ", format should be " + getFormatErrorMessage()).getErrorAsJSON());
		} catch (Exception e) {
			logger.error("Unexpected error occurred.", e);
			builder = Response.serverError();
			builder.entity(new RESTException("An unexpected error occurred.").getErrorAsJSON());
		} 
		return builder.build();
	}

	/**
	 * The same pattern text is used for parsing and shown in the 400 message, so changing it here
	 * changes both.
	 */
	private String getFormatErrorMessage() {
		return "yyyy-MM-dd HH:mm:ss";
	}
	/**
	 * A fresh formatter is built on every call, so no formatter instance is shared between
	 * concurrent requests.
	 */
	private DateFormat getStartTimeFormatter() {
		return new SimpleDateFormat(getFormatErrorMessage());
	}
}
