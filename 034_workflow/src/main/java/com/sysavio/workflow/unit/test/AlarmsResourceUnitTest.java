/*
 * Tests the alarms REST resource with the service registry mocked, so no real alarm store is
 * needed. Before each test, the static ServiceRegistry.getDefault is stubbed to return a mock
 * registry, and that registry hands out a mock alarm service. Each test sends a GET to /alarms
 * with a startTime query through RESTMockUtil. One test checks the JSON body: two alarms, newest
 * first, with the fields expected for each severity. Another expects a 400 for a badly formed
 * start time, and a third expects a 500 when the service throws.
 */
package com.sysavio.workflow.unit.test;

import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Lists.transform;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.powermock.api.mockito.PowerMockito.stub;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.monitor.core.alarm.AlarmNotification;
import com.sysavio.workflow.monitor.core.alarm.AlarmSeverity;
import com.sysavio.workflow.monitor.core.alarm.IAlarmNotificationService;
import com.sysavio.workflow.monitor.core.alarm.Intent;
import com.sysavio.workflow.monitor.core.alarm.IntentAction;
import com.sysavio.workflow.monitor.core.alarm.IntentOperation;
import com.sysavio.workflow.monitor.internal.AlarmNotificationService;
import com.sysavio.workflow.rest.services.AlarmsResource;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

@RunWith(PowerMockRunner.class)
@PrepareForTest(ServiceRegistry.class)
public class AlarmsResourceUnitTest {

    /**
     * Static, yet the constructor reassigns it; JUnit creates a new instance per test method, so
     * each test gets a fresh one.
     */
    private static RESTMockUtil restUtil;
    private static ServiceRegistry registry;
    private static IAlarmNotificationService alarmsService;
    /**
     * Computed once at class initialisation and shared by the URL and the mock stub, so both see
     * the same value. The pattern it uses is a compile-time constant, so it is already available
     * even though it is declared below.
     */
    private static String CUT_OFF_DATE = getCurrentDate();
    public static final String ALARMS_START_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String BASE_API_PATH = "/alarms";
    public static final String VAR_TITLE_ID = "titleId";
    public static final String VAR_TITLE_BRIEF = "titleBrief";
    public static final String VAR_ANNOTATIONS = "annotations";
    private static final String START_TIME = "startTime";
    private static final String TITLE_BRIEF = "Test Title";
    private static final String ALARM_TYPE_ERROR = "UNHANDLED_EXCEPTION";
    private static final String ALARM_TYPE_INFORMATIONAL = "ManualTask";
    private static final String ALARM_MESSAGE_ERROR = "failed during distribution";
    private static final String ALARM_MESSAGE_INFORMATIONAL = "has a pending task";
    private static final String RECOVERY_URL = "http://app:7070/dummy";

    public AlarmsResourceUnitTest() {
        restUtil = new RESTMockUtil(AlarmsResource.class);
    }

    @Before
    public void setup() throws Exception {
        registry = mock(ServiceRegistry.class);
        alarmsService = mock(AlarmNotificationService.class);
        // Replacing the static getDefault only works because the class is listed in
        // @PrepareForTest.
        stub(PowerMockito.method(ServiceRegistry.class, "getDefault")).toReturn(registry);
        when(registry.lookup(IAlarmNotificationService.class)).thenReturn(alarmsService);
    }

    @Test
    public void testalarms() throws Exception {

        List<AlarmNotification> alarms = new ArrayList<AlarmNotification>();
        alarms.add(createErrorAlarm());
        alarms.add(createInformationalAlarm());
        // The stub matches only this exact millisecond value, which is CUT_OFF_DATE parsed with
        // the same pattern at second precision. For any other argument, Mockito returns an empty
        // list, and the size check below would then fail.
        when(alarmsService.getAlarms(getStartTimeFormatter().parse(CUT_OFF_DATE).getTime())).thenReturn(alarms);

        String response = restUtil.executeGet(getUrl(), new HashMap<String, Object>()).getContentAsString();
        List<Map<String, Object>> responseList = new ObjectMapper().readValue(response,
                new TypeReference<List<Map<String, Object>>>() {
                });
        assertEquals(2, responseList.size());
        // The time values must be non-increasing, as isOrdered checks.
        assertTrue(isOrdered(getTimeStampList(responseList)));
        for (int i = 0; i < responseList.size(); i++) {
            Map<String, Object> alarmsMap = responseList.get(i);
            // Severity selects which expectations apply. An alarm matching neither branch gets
            // only the size and order checks.
            if (alarmsMap.get("severity").equals(AlarmSeverity.Informational.toString())) {

                // The objectId is expected to echo the titleBrief put into the process data by
                // getProcessData: TITLE_BRIEF, a space, then the severity string.
                assertEquals(alarmsMap.get("objectId"), TITLE_BRIEF + " " + AlarmSeverity.Informational.toString());
                assertEquals(alarmsMap.get("type"), ALARM_TYPE_INFORMATIONAL);
                assertTrue(alarmsMap.get("message").toString().contains(ALARM_MESSAGE_INFORMATIONAL));
                verifyAlarms(alarmsMap);
            }

            if (alarmsMap.get("severity").equals(AlarmSeverity.Error.toString())) {
                assertEquals(alarmsMap.get("objectId"), TITLE_BRIEF + " " + AlarmSeverity.Error.toString());
                assertEquals(alarmsMap.get("type"), ALARM_TYPE_ERROR);
                assertTrue(alarmsMap.get("message").toString().contains(ALARM_MESSAGE_ERROR));
                verifyAlarms(alarmsMap);
            }
        }

    }

    @Test
    public void testalarmsInvalidStartTime() throws Exception {

        // This slash-separated value with no time part does not fit the yyyy-MM-dd HH:mm:ss
        // pattern, and the resource must answer 400.
        assertEquals(400, restUtil.executeGet(getInvalidStartTimeUrl(), new HashMap<String, Object>()).getStatus());
    }

    @Test
    public void testalarmsThrowException() throws Exception {
        // The same exact-argument match as in testalarms is used, so the resource's call reaches
        // this throwing stub; the exception must surface as a 500.
        when(alarmsService.getAlarms(getStartTimeFormatter().parse(CUT_OFF_DATE).getTime()))
                .thenThrow(new RuntimeException());

        assertEquals(500, restUtil.executeGet(getUrl(), new HashMap<String, Object>()).getStatus());
    }

    private AlarmNotification createErrorAlarm() throws ParseException, URISyntaxException {
        final AlarmNotification notification;
        notification = new AlarmNotification(1, 1l, AlarmSeverity.Error, ALARM_TYPE_ERROR, System.currentTimeMillis(),
                "Test", getProcessData(AlarmSeverity.Error), "Test Task");
        // This Restart/Command intent with RECOVERY_URL is what verifyAlarms later expects in each
        // recovery option.
        notification.addAction(Intent.newInstance(IntentOperation.Restart, IntentAction.Command, new URI(RECOVERY_URL)));
        return notification;
    }

    private AlarmNotification createInformationalAlarm() throws ParseException, URISyntaxException {

        final AlarmNotification notification;
        notification = new AlarmNotification(2, 2l, AlarmSeverity.Informational, ALARM_TYPE_INFORMATIONAL,
                System.currentTimeMillis(), "Test", getProcessData(AlarmSeverity.Informational), "Test Task");
        notification
                .addAction(Intent.newInstance(IntentOperation.Restart, IntentAction.Command, new URI(RECOVERY_URL)));
        return notification;
    }

    private static String getCurrentDate() {
        // Seconds precision in the default time zone; CUT_OFF_DATE depends on this.
        return getStartTimeFormatter().format(new Date());
    }

    private static DateFormat getStartTimeFormatter() {
        // A new SimpleDateFormat per call avoids sharing one instance, because that class is not
        // thread-safe.
        return new SimpleDateFormat(ALARMS_START_TIME_FORMAT);
    }

    private HashMap<String, Object> getProcessData(AlarmSeverity severity) {
        HashMap<String, Object> processData = new HashMap<String, Object>();
        String titleId = "1";
        // The brief combines the title and the severity, so each alarm gets a distinct,
        // predictable objectId to assert on.
        String titleBrief = TITLE_BRIEF + " " + severity.toString();
        Collection<String> annotations = new ArrayList<String>();
        annotations.add("@Category(\"Distribution\")");
        processData.put(VAR_TITLE_ID, titleId);
        processData.put(VAR_TITLE_BRIEF, titleBrief);
        processData.put(VAR_ANNOTATIONS, annotations);
        return processData;

    }

    private String getUrl() {
        final UriBuilder builder = UriBuilder.fromPath(BASE_API_PATH);
        // The space inside CUT_OFF_DATE is encoded by UriBuilder, which is why a builder is used
        // instead of string concatenation.
        builder.queryParam(START_TIME, CUT_OFF_DATE);
        return builder.build().toASCIIString();
    }

    private String getInvalidStartTimeUrl() {
        final UriBuilder builder = UriBuilder.fromPath(BASE_API_PATH);
        builder.queryParam(START_TIME, "2016/06/06");
        return builder.build().toASCIIString();
    }

    /*
     * Check if the resulting list is ordered, from the most recent to the least
     */
    private boolean isOrdered(List<Long> timeStampList) {

        // Non-strict check: each time must not exceed the one before. So [3, 2, 1] and [3, 3, 1]
        // pass, while [1, 2, 3] fails. Lists of zero or one element pass.
        return Ordering.<Long> natural().reverse().isOrdered(timeStampList);
    }

    private List<Long> getTimeStampList(List<Map<String, Object>> resources) {
        // The lazy transformed view is copied into a concrete list before the order check.
        return newArrayList(transform(resources, idMapper()));
    }

    private Function<Map<String, Object>, Long> idMapper() {

        return new Function<Map<String, Object>, Long>() {
            @Override
            public Long apply(Map<String, Object> map) {
                // Jackson decodes JSON integers as Integer when they fit and Long otherwise, so
                // casting to Number handles both. A missing time gives a NullPointerException, and
                // a non-numeric one gives a ClassCastException.
                return Number.class.cast(map.get("time")).longValue();
            }
        };
    }

    private void verifyAlarms(Map<String, Object> alarmsMap) {

        // The key must be present with an empty value; a missing key fails with a
        // NullPointerException, not an assertion.
        assertTrue(alarmsMap.get("detailedMessage").toString().isEmpty());
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> recoveryOptions = (List<Map<String, Object>>) alarmsMap
                .get("recoveryOptions");
        // A null recoveryOptions throws here, while an empty list passes without checking
        // anything.
        for (Map<String, Object> recoveryOption : recoveryOptions) {
            assertEquals(recoveryOption.get("name").toString(), "Restart the Work Order");

            assertEquals(recoveryOption.get("type").toString(), IntentAction.Command.toString());

            assertEquals(recoveryOption.get("url").toString(), RECOVERY_URL);

            @SuppressWarnings("unchecked")
            Map<String, Object> parameters = (Map<String, Object>) recoveryOption.get("parameters");
            // The parameters map must exist, because a null here throws instead of failing the
            // assertion.
            assertEquals(parameters.get("operation").toString(), IntentOperation.Restart.toString());
        }
    }

}
