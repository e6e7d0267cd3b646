/*
 * Serves alarm notifications newer than a caller-given time as a JSON array, looking up the alarm
 * service from the registry on each call. The startTime text is parsed into epoch milliseconds and
 * passed to the service, and the resulting list is rendered by AlarmNotificationTransformer. Parse
 * failures become a 400 with a JSON error body. Any other exception thrown inside the try becomes
 * a 500.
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
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;

public class AlarmsResource implements IAlarmsResource
{
	private static final Logger logger = Logger.getLogger(AlarmsResource.class);

	@Override
	public Response alarms(String startTime,
						   Request request,
						   UriInfo uriInfo,
						   SecurityContext sec,
						   HttpServletRequest servRequest)
	{
		Response.ResponseBuilder builder = Response.ok();
		// The lookup and cast run outside the try, so an exception here escapes this method
		// instead of becoming a 500 response.
		IAlarmNotificationService alarmNotificationService = (IAlarmNotificationService)ServiceRegistry.getDefault()
				.lookup(IAlarmNotificationService.class);
		
		try
		{
			// The whole pattern must match, but the parse is lenient and ignores trailing text
			// after a match. Values such as "2024-13-01 00:00:00" roll over instead of failing. A
			// null startTime is answered as a ParseException.
			if (startTime == null) throw new ParseException("startTime is missing", 0);
			// The pattern is read in the JVM default time zone, so the same text yields different
			// epoch milliseconds on hosts in different zones.
			Date cutoffDate = getStartTimeFormatter().parse(startTime);
			List<AlarmNotification> alarms = alarmNotificationService.getAlarms(cutoffDate.getTime());
			builder.entity(AlarmNotificationTransformer.transformToJSONString(alarms));
		}
		catch (ParseException pe)
		{
			logger.error("Unable to parse the startTime: " + startTime);
			builder = Response.status(Response.Status.BAD_REQUEST);

			builder.entity(new WorkflowRESTException("Incorrect format for startTime: "
					+ startTime + "" + ", format should be "
					+ "yyyy-MM-dd HH:mm:ss").getErrorAsJSON());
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
	 * A fresh formatter is made per call because SimpleDateFormat holds mutable state and is not
	 * thread-safe across concurrent requests.
	 */
	private DateFormat getStartTimeFormatter()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}
}
