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
 * For obtaining the workflow alerts
 */
public class AlarmsResource implements IAlarmsResource {

  private static final Logger logger = Logger.getLogger(AlarmsResource.class);

  /**
   * Max number of alerts which can be returned
   */
  private static final int MAX_NUMBER_OF_ALERTS = 1000;

  /**
   * startTime must match yyyy-MM-dd HH:mm:ss and is read in the server's default time zone. Alarms
   * are returned newest first, at most MAX_NUMBER_OF_ALERTS of them.
   */
  @Override
  public Response alarms(String startTime, Request request, UriInfo uriInfo, SecurityContext sec, HttpServletRequest httpRequest) {
    Response.ResponseBuilder builder = Response.ok();

    // Lookup the alarm notification service
    IAlarmNotificationService alarmNotificationService =
        (IAlarmNotificationService) ServiceRegistry.getDefault().lookup(
            IAlarmNotificationService.class);

    try {
      // Verify date format and convert to long
      if (startTime == null) throw new ParseException("startTime is missing", 0);
      Date cutoffDate = getStartTimeFormatter().parse(startTime);
      long start = System.currentTimeMillis();

      // Get the alarms since the cutoff time
      List<AlarmNotification> alarms = alarmNotificationService.getAlarms(cutoffDate.getTime());

      // Sort the alarms by descending order of timestamp
      Collections.sort(alarms, new Comparator<AlarmNotification>() {

        @Override
        public int compare(AlarmNotification o1, AlarmNotification o2) {
          // Comparing o2 to o1 puts the newest timestamps first.
          return (new Long(o2.getTimeStamp())).compareTo(o1.getTimeStamp());
        }
      });

      // Sorting happens before truncation, so the entries kept are the most recent ones.
      if (alarms.size() > MAX_NUMBER_OF_ALERTS) {
        // subList is a view backed by the sorted list.
        alarms = alarms.subList(0, MAX_NUMBER_OF_ALERTS);
      }
      logger.debug("Time taken to get alarms msec: " + (System.currentTimeMillis() - start));

      // Convert alerts into JSON
      AlarmNotificationTransformer transformer = new AlarmNotificationTransformer();
      builder.entity(transformer.transformToJSONString(alarms));
    } catch (ParseException e) {
      // Unable to parse the date string
      logger.error("Unable to parse the startTime: " + startTime, e);
      // Replaces the ok builder, so no alarm data is sent with the error.
      builder = Response.status(Response.Status.BAD_REQUEST);
      builder.entity(new RESTException("Incorrect format for startTime: " + startTime + "" + ", format should be " + "yyyy-MM-dd HH:mm:ss").getErrorAsJSON());
    } catch (Exception e) {
      // Something broke along the way
      logger.error("Unexpected error occurred.", e);
      builder = Response.serverError();
      builder.entity(new RESTException("An unexpected error occurred.").getErrorAsJSON());
    }
    return builder.build();
  }

  /**
   * Returns a date format for parsing the supplied start time
   */
  private DateFormat getStartTimeFormatter() {
    // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  }
}
