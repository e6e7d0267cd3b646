/*
 * Tests a workflow server's REST API over HTTPS on localhost:8443 by creating processes from named
 * templates through ProcessUtils and waiting on them. The recovery tests then post Cancel, Restart
 * or Retry operations and check the resulting process statuses and HTTP response codes. The alarm
 * tests query alarms raised since a recorded start time and match their objectId values. The
 * processes a test creates are collected in createdProcesses, which is cleared after every test
 * method.
 */
package com.sysavio.workflow.actionitems.test;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.monitor.core.alarm.IntentOperation;
import com.sysavio.workflow.test.util.ProcessUtils;
import com.sysavio.workflow.test.util.RestClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

/**
 * TestNG automated test suite for support for recovery from failure.
 */
public class RecoverySupport extends Assert {

    /**
     * Serves as the wait limit for status checks and as the fixed pause in restartActionTest.
     */
    private static long timeoutMillisecs = 20000L;
    private static final Logger logger = Logger.getLogger(RecoverySupport.class);
    private static String ip = "localhost";
    private static String port = "8443";
    /**
     * Built once at class initialisation from ip and port, so later changes to those fields do not
     * alter it.
     */
    private static String baseURI = "https://" + ip + ":" + port;
    private static String alarmsGetPrefix = "/workflow/alarms?startTime=";
    private static String processPostPrefix = "/workflow/process/";
    /**
     * Passed to ProcessUtils.create and sleepWhileActive, and read by assertObjectIdWO, which
     * expects an alarm for every entry.
     */
    protected List<WorkflowProcess> createdProcesses = new ArrayList<WorkflowProcess>();
    private static final long userTaskTimeout = 70000L;

    @AfterMethod
    public void afterMethod() throws Exception {

        // Without this, the next test would wait on and check alarms for processes from earlier
        // tests.
        createdProcesses.clear();
    }

    @Test
    public void cancelActionTest() throws Exception {
        String action = IntentOperation.Cancel.toString();

        // The control process gets no action; its status afterwards shows that the operation
        // reached only the target process.
        WorkflowProcess control = ProcessUtils.create("UserTaskTemplate", createdProcesses);
        WorkflowProcess wp = ProcessUtils.create("UserTaskTemplate", createdProcesses);
        ProcessUtils.sleepWhileActive(createdProcesses, timeoutMillisecs);
        // 202 means the server accepted the operation; the status assertions then poll until it
        // takes effect.
        postAction("admin", "admin", wp.getId(), action, 202);
        ProcessUtils.assertStatus(wp.getId(), ProcessStatus.CANCELLED, timeoutMillisecs);
        ProcessUtils.assertStatus(control.getId(), ProcessStatus.BUSY, timeoutMillisecs);
        negativeActionTests(wp.getId(), action);
    }

    @Test
    public void restartActionTest() throws Exception {
        String action = IntentOperation.Restart.toString();

        WorkflowProcess control = ProcessUtils.create("UserTaskTemplate", createdProcesses);
        WorkflowProcess wp = ProcessUtils.create("UserTaskTemplate", createdProcesses);
        ProcessUtils.sleepWhileActive(createdProcesses, timeoutMillisecs);
        postAction("admin", "admin", wp.getId(), action, 202);
        logger.info("Taking Action " + action + " for WO #" + wp.getId());
        ProcessUtils.assertStatus(control.getId(), ProcessStatus.BUSY, timeoutMillisecs);
        ProcessUtils.assertStatus(wp.getId(), ProcessStatus.CANCELLED, timeoutMillisecs);
        // Gives the server time to start the replacement process before the search below.
        Thread.sleep(timeoutMillisecs);

        // look for the first existing process after the cancelled one
        int k = 0;
        // Restart leaves the old id CANCELLED and starts a process under a later id, so ids wp+1
        // up to wp+200 are probed in turn. If wp is 41 and 42 exists, k stops at 1. If none is
        // found, k ends at 200 and the assertion below checks wp+200.
        while (k < 200) {
            try {
                k++;
                // The status is read only so that a missing process throws and the loop moves on
                // to the next id.
                ProcessUtils.get(wp.getId() + k).getRootToken().getStatus();
                break;
            } catch (Exception e) {
                // no process with this id, try the next one
            }
        }

        ProcessUtils.assertStatus(wp.getId() + k, ProcessStatus.BUSY, timeoutMillisecs);
        negativeActionTests(wp.getId() + k, action);
    }

    @Test
    public void retryActionTest() throws Exception {
        String action = IntentOperation.Retry.toString();
        WorkflowProcess control = ProcessUtils.create("UserTaskTemplate", createdProcesses);
        WorkflowProcess wp = ProcessUtils.create("UserTaskTemplate", createdProcesses);
        // that should fail
        ProcessUtils.sleepWhileActive(createdProcesses, timeoutMillisecs);
        // userTaskTimeout (70 s) is longer than timeoutMillisecs, so the user task has time to end
        // in ERROR; both processes use the same template and are expected to fail.
        ProcessUtils.assertStatus(wp.getId(), ProcessStatus.ERROR, userTaskTimeout);
        ProcessUtils.assertStatus(control.getId(), ProcessStatus.ERROR, userTaskTimeout);

        postAction("admin", "admin", wp.getId(), action, 202);
        logger.info("Taking Action " + action + " for WO #" + wp.getId());
        ProcessUtils.assertStatus(wp.getId(), ProcessStatus.BUSY, timeoutMillisecs);
        // The control stays in ERROR, so Retry acts only on the process it was posted for.
        ProcessUtils.assertStatus(control.getId(), ProcessStatus.ERROR, timeoutMillisecs);
        negativeActionTests(wp.getId(), action);
    }

    /**
     * do negative tests that must return an error status code
     * 
     * @throws Exception
     */
    private void negativeActionTests(long topId, String action) throws Exception {

        // Assumes no process exists 1000 ids above topId. A blank id below yields a path ending in
        // "/process/", which the server answers with 405 rather than 500.
        postAction("admin", "admin", (topId + 1000L), action, 500); // wrong id
        postAction("admin", "admin", "abcd", action, 500); // wrong id format
        postAction("admin", "admin", topId, "jump", 500); // wrong action
        postAction("admin", "admin", "", action, 405); // missing id

    }

    @Test
    public void getAlertUserTask() throws Exception {

        // The last argument is the number of top-level elements expected in the alarm JSON.
        List<JsonNode> objectIds = getAlertObjectId("UserTaskTemplate", new HashMap<String, Object>(), 1);
        assertObjectIdWO(objectIds);

    }

    @Test
    public void getAlertFailure() throws Exception {
        List<JsonNode> objectIds = getAlertObjectId("FailureTemplate", new HashMap<String, Object>(), 1);
        assertObjectIdWO(objectIds);

    }

    @Test(enabled = false)
    public void getAlertTwoFailuresInBranch() throws Exception {
        List<JsonNode> objectIds = getAlertObjectId("TwoFailuresInBranchTemplate", new HashMap<String, Object>(), 1);
        assertObjectIdWO(objectIds);
    }

    @Test
    public void getAlertTwoUserTasksInBranch() throws Exception {
        // One alarm is expected for each of the two user tasks in the branch.
        List<JsonNode> objectIds = getAlertObjectId("TwoUserTasksInBranch", new HashMap<String, Object>(), 2);
        assertObjectIdWO(objectIds);
    }

    @Test
    public void getAlertFailureTemplateParent() throws Exception {
        List<JsonNode> objectIds = getAlertObjectId("FailureTemplateParent", new HashMap<String, Object>(), 2);
        assertObjectIdWO(objectIds);
    }

    @Test
    public void getAlertFailureTitleId() throws Exception {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The timestamp gives each run a distinct titleId; the server is expected to report it as
        // objectId "Title " followed by the id.
        String uniqueId = System.currentTimeMillis() + "";// guarantee it's unique.
        params.put("titleId", uniqueId);
        List<JsonNode> objectIds = getAlertObjectId("FailureTemplate", params, 1);
        uniqueId = "Title " + uniqueId;
        assertTrue(containsObjectId(objectIds, uniqueId), "TitleId " + uniqueId + " is returned");
    }

    @Test
    public void getAlertFailureTitleBrief() throws Exception {
        HashMap<String, Object> params = new HashMap<String, Object>();
        String uniqueId = System.currentTimeMillis() + "";// guarantee it's unique.
        params.put("titleId", uniqueId);
        params.put("titleBrief", "titleBrief_" + uniqueId);
        List<JsonNode> objectIds = getAlertObjectId("FailureTemplate", params, 1);
        // With titleBrief given, the objectId is expected to be the brief itself rather than the
        // "Title " form.
        assertTrue(containsObjectId(objectIds, "titleBrief_" + uniqueId), "titleBrief_" + uniqueId + " is returned");
    }

    /**
     * Alarms for work orders carry an objectId of "Work Order " followed by the process id.
     */
    private void assertObjectIdWO(List<JsonNode> objectIds) {
        for (WorkflowProcess wp : createdProcesses) {
            assertTrue(containsObjectId(objectIds, "Work Order " + wp.getId()), "Work Order " + wp.getId()
                    + " is returned");
        }
    }

    /**
     * The start time has only seconds precision, so a one-second pause keeps alarm times after it.
     * The method then creates the process, waits, and pauses again so alarms are recorded before
     * the GET. It asserts the count and returns every objectId value found at any depth of the
     * response tree.
     */
    private List<JsonNode> getAlertObjectId(String template, HashMap<String, Object> params, int expectedSize)
            throws Exception {
        String startTime = getFormattedTime(System.currentTimeMillis());
        Thread.sleep(1000l);// make sure that currentTime < the alert time

        ProcessUtils.create(template, params, createdProcesses);
        // that should fail
        ProcessUtils.sleepWhileActive(createdProcesses, timeoutMillisecs);
        Thread.sleep(1000l);

        String response = getAlarms("admin", "admin", startTime, 200);
        logger.info(response);
        ObjectMapper mapper = new ObjectMapper();
        JsonNode userData = mapper.readTree(response);
        // For a JSON array, size() is its number of elements.
        assertEquals(userData.size(), expectedSize, "Number of alerts returned in json string");
        return userData.findValues("objectId");
    }

    private boolean containsObjectId(List<JsonNode> nodes, String objIdString) {
        for (JsonNode node : nodes) {
            // A null entry is skipped rather than compared.
            if (node != null && node.asText().equals(objIdString)) {
                logger.info(objIdString + " is returned");
                return true;
            }
        }
        return false;
    }

    private String getFormattedTime(long timeStamp) {
        // Local time with a space between date and time; the space becomes %20 because the string
        // is appended to the query unencoded, while colons stay as they are.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timeStamp));
        return time.replace(" ", "%20");
    }

    private String getAlarms(String usrname, String passwd, String startTime, int expectedResponseCode)
            throws Exception {
        String path = baseURI + alarmsGetPrefix + startTime;
        RestClient rc = new RestClient(usrname, passwd);
        String response = rc.getRestRequest(path);
        assertEquals(rc.getResponseCode(), expectedResponseCode, "get alarms response code");
        return response;
    }

    /**
     * The id is sent as its decimal string, so the numeric and string negative tests share one
     * request path.
     */
    private String postAction(String usrname, String passwd, long processId, String action, int expectedResponseCode)
            throws Exception {
        return postAction(usrname, passwd, processId + "", action, expectedResponseCode);
    }

    private String postAction(String usrname, String passwd, String processId, String action, int expectedResponseCode)
            throws Exception {
        String path = baseURI + processPostPrefix + processId;
        // Produces {"operation" : "<action>"} by string concatenation.
        String body = "{\"operation\" : \"" + action + "\"}";
        RestClient rc = new RestClient(usrname, passwd);
        String response = rc.postRestRequest(path, body);
        // The message carries the id and action, so a failure in negativeActionTests shows which
        // case broke.
        assertEquals(rc.getResponseCode(), expectedResponseCode, "post action response code for id=" + processId
                + " and action=" + action);
        return response;
    }

}
