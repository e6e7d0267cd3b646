/*
 * Serves GET /alarms. It parses the startTime query parameter with the shared pattern, passes its
 * epoch milliseconds to the alarm notification service, and returns the alarms as a JSON string. A
 * missing or unparsable startTime gives 400 with a JSON error body; any other exception gives 500.
 */
package com.sysavio.workflow.rest.services;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.monitor.core.alarm.AlarmNotification;
import com.sysavio.workflow.monitor.core.alarm.IAlarmNotificationService;
import com.sysavio.workflow.rest.util.AlarmNotificationTransformer;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;

public class AlarmsResource implements IAlarmsResource
{
	private static final Logger logger = Logger.getLogger(AlarmsResource.class);

	@Override
	public Response alarms (String startTime, Request request, UriInfo uriInfo, SecurityContext sec, HttpServletRequest httpRequest)
	{
		// Starts as 200 OK; each catch block replaces the builder with an error status.
		Response.ResponseBuilder builder = Response.ok();
		
		IAlarmNotificationService alarmNotificationService = ServiceRegistry.getDefault().lookup(IAlarmNotificationService.class);
		
		try
		{
			// A missing parameter takes the same path as a bad format, so both yield 400.
			if (startTime == null) throw new ParseException("startTime is missing", 0);
			// Parsed in the server's default time zone. DateFormat.parse(String) reads from the
			// start and tolerates trailing text after a valid prefix.
			Date cutoffDate = getStartTimeFormatter().parse(startTime);
			List<AlarmNotification> alarms = alarmNotificationService.getAlarms(cutoffDate.getTime());
			// Times only the JSON conversion, not the service query. Integer division truncates,
			// so 2,500,000 ns logs as 2 ms.
			long lStartTime = System.nanoTime();
			AlarmNotificationTransformer transformer = new AlarmNotificationTransformer();
			builder.entity(transformer.transformToJSONString(alarms));
			long lEndTime = System.nanoTime();
			long difference = lEndTime - lStartTime;
			logger.info("Elapsed milliseconds in transformToJSONString : " + (difference / 1000000));
		}
		catch (ParseException e)
		{
			logger.error("Unable to parse the startTime: " + startTime);
			builder = Response.status(Status.BAD_REQUEST);
			builder.entity(new WorkflowRESTException("Incorrect format for startTime: " + startTime + "" + ", format should be " + ALARMS_START_TIME_FORMAT).getErrorAsJSON());
		}
		catch (Exception e)
		{
			logger.error("Unexpected error occurred.", e);
			builder = Response.serverError();
			builder.entity(new WorkflowRESTException("An unexpected error occurred.").getErrorAsJSON());
		}

		return builder.build();
	}
	
	/**
	 * A new SimpleDateFormat per call, because SimpleDateFormat is not safe for concurrent use and
	 * this resource is registered as a singleton.
	 */
	private DateFormat getStartTimeFormatter()
	{
		return new SimpleDateFormat(ALARMS_START_TIME_FORMAT);
	}
}
