/*
 * Returns the alarms reported since a client-given start time in yyyy-MM-dd HH:mm:ss format,
 * newest first and capped at 1000, as JSON built by AlarmNotificationTransformer. A missing or
 * unparseable start time yields 400 with a JSON error body, and any other failure yields a generic
 * 500.
 */
package com.sysavio.workflow.rest.services;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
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
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;

public class AlarmsResource implements IAlarmsResource {
	
	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(AlarmsResource.class));
	private static final int MAX_NUMBER_OF_ALERTS = 1000;

	@Override
	public Response alarms(String startTime, Request request, UriInfo uri, SecurityContext sec, HttpServletRequest httpRequest) {
		ResponseBuilder builder = Response.ok();
		IAlarmNotificationService alarmNotificationService =
				ServiceRegistry.getDefault().lookup(IAlarmNotificationService.class);
		try { 
			// Sends a missing startTime down the same ParseException path, so it also gets 400
			// rather than 500.
			if (startTime == null) throw new ParseException("startTime is missing", 0);
			// Parses in the JVM default time zone; DateFormat.parse(String) ignores trailing text
			// after a matching prefix.
			Date cutoffDate = getStartTimeFormatter().parse(startTime);
			long start = System.currentTimeMillis();
			List<AlarmNotification> alarms = alarmNotificationService.getAlarms(cutoffDate.getTime());
			// Sorts the service's list in place, so that list must be mutable; comparing o2 to o1
			// orders descending, so timestamps 5 and 9 come out as 9, 5.
			Collections.sort(alarms, new Comparator<AlarmNotification>() {
	            @Override
	            public int compare(AlarmNotification o1, AlarmNotification o2) {
        			return new Long(o2.getTimeStamp()).compareTo(new Long(o1.getTimeStamp()));              
	            }
			});
			// Because sorting comes first, the cut keeps the 1000 newest alarms; subList returns a
			// view of the sorted list.
			if(alarms.size() > MAX_NUMBER_OF_ALERTS) {
				alarms = alarms.subList(0, MAX_NUMBER_OF_ALERTS);
			}
			logger.debug("Time taken to get alarms msec: " + (System.currentTimeMillis()-start));
			AlarmNotificationTransformer transformer = new AlarmNotificationTransformer();
			builder.entity(transformer.transformToJSONString(alarms));
		} catch (ParseException e) {
			logger.error("Unable to parse the startTime: " + startTime, e);
			builder = Response.status(Status.BAD_REQUEST);
			builder.entity(new RESTException("Incorrect format for startTime: " + startTime + 
					", format should be " + "yyyy-MM-dd HH:mm:ss").getErrorAsJSON());
		} catch (Exception e) {
			logger.error("Unexpected error occurred.", e);
			builder = Response.serverError();
			builder.entity(new RESTException("An unexpected error occurred.").getErrorAsJSON());
		}

		return builder.build();
	}

	/**
	 * Creates a new formatter on each call because SimpleDateFormat is not thread-safe and
	 * concurrent requests reach alarms.
	 */
	private DateFormat getStartTimeFormatter() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}
}
