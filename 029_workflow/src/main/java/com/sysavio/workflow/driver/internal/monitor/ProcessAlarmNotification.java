/*
 * Decides which process tokens count as alarms and turns a failed WorkflowProcess into an
 * AlarmNotification. match accepts error-status tokens that started after the cutoff. buildAlarm
 * uses the root token's error details, or else the first erroring child that has details, or else
 * the erroring children met without details. It then takes a sequence number from a shared
 * counter, builds the notification and adds Retry, Restart or Cancel actions aimed at a recovery
 * URI made from the process id. When no notification results, the counter is stepped back.
 */
package com.sysavio.workflow.driver.internal.monitor;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.core.graph.TokenError;
import com.sysavio.workflow.monitor.core.alarm.AlarmNotification;
import com.sysavio.workflow.monitor.core.alarm.AlarmSeverity;
import com.sysavio.workflow.monitor.core.alarm.Intent;
import com.sysavio.workflow.monitor.core.alarm.IntentAction;
import com.sysavio.workflow.monitor.core.alarm.IntentOperation;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Alarm notification
 */
public class ProcessAlarmNotification implements ProcessAlarmMatcher {

    private static final Logger LOGGER = Logger.getLogger(ProcessAlarmNotification.class);
    public static final String ALARM_RECOVERY_URL = "http://app:7070/workflow/process/";
    public static final String CHILD_PROCESS_ERROR_MSG_PREFIX = "alarms.childProcess.error.prefix";
    public static final String VAR_TITLE_ID = "titleId";
    public static final String VAR_TITLE_BRIEF = "titleBrief";
    public static final String VAR_ANNOTATIONS = "annotations";
    /**
     * Sequence numbers start at 0 for each instance, and getAndIncrement hands distinct numbers to
     * concurrent callers.
     */
    private AtomicInteger counter = new AtomicInteger(0);


    @Override
    public boolean match(CustomToken token, Calendar dateCutoff) {
        // The start must be strictly after the cutoff: a token that started exactly at the cutoff
        // does not match.
        if(token.getStatus() == ProcessStatus.ERROR && dateCutoff.getTime().before(token.getStart())) {
            return true;
        }
        return false;
    }

    public AlarmNotification buildAlarm(WorkflowProcess process) {
        TokenError error = process.getRootToken().getErrorDetails();
        List<CustomToken> failedTokens = new ArrayList<>();
        // Children are searched only when the root has no details. The loop stops at the first
        // erroring child that has details. Detail-less children seen before it stay in
        // failedTokens but are unused, because createAlarmNotification checks error first.
        if(error == null) {
            Collection<CustomToken> childTokens = process.getRootToken().getChildTokens();
            for(CustomToken token : childTokens) {
                if(token.getStatus() == ProcessStatus.ERROR) {
                    if(token.getErrorDetails() != null) {
                        error = token.getErrorDetails();
                        break;
                    } else {
                        failedTokens.add(token);
                    }
                }
            }
        }
        try {
            int seq = counter.getAndIncrement();
            AlarmNotification notification = createAlarmNotification(process, seq, error, failedTokens);
            if (notification != null) {
                // The process id is appended straight to the base path. A URISyntaxException here
                // is caught below, and then no alarm is returned.
                URI recoveryUrl = new URI(ALARM_RECOVERY_URL + process.getId());
                if (process.getCanBeRetried()) {
                    notification.addAction(createIntent(IntentOperation.Retry,recoveryUrl));
                }
                // If the error is a timeout do not include restart
                if (process.getCanBeRestarted() && (error == null || error.getCategory() != ErrorCategory.TIMEOUT)) {
                    notification.addAction(createIntent(IntentOperation.Restart, recoveryUrl));
                }
                if (process.getCanBeCancelled()) {
                    notification.addAction(createIntent(IntentOperation.Cancel, recoveryUrl));
                }
                return notification;
            }
        } catch (Exception e) {
            LOGGER.error("Error occured building alarm for process " + process.getId(), e);
        }
        // Reached both when createAlarmNotification returns null and when building throws; the
        // decrement undoes this call's increment.
        counter.getAndDecrement();
        return null;
    }


    private Intent createIntent(IntentOperation operation, URI recoveryUrl) {
        return Intent.newInstance(operation, IntentAction.Command, recoveryUrl);
    }


    private AlarmNotification createAlarmNotification(WorkflowProcess process, int sequenceNo, TokenError error, List<CustomToken> failedTokens) {
        HashMap<String, Object> processData = new HashMap<>();
        // The string concatenation turns a null title id into the text "null" instead of failing.
        String titleId = "" + process.getRootToken().getTitleId();
        // A non-String variable makes this cast throw ClassCastException, which buildAlarm catches
        // and logs.
        String titleBrief = (String)process.getContextInstance().getVariable(VAR_TITLE_BRIEF);
        Collection<String> annotations = process.getProcessDefinition().getAnnotations();
        processData.put(VAR_TITLE_ID, titleId);
        processData.put(VAR_TITLE_BRIEF, titleBrief);
        processData.put(VAR_ANNOTATIONS, annotations);

        if(error != null) {
            // Uses the error's category name, its time in milliseconds and its keyed message.
            return new AlarmNotification(Long.valueOf(process.getId()), sequenceNo, AlarmSeverity.Error, error.getCategory()
                                                                                                              .name(), error.getTime()
                                                                                                                            .getTime(), error.getMessageWithKey(),
                                         processData);
        } else if(failedTokens != null && !failedTokens.isEmpty()) {
            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append(CHILD_PROCESS_ERROR_MSG_PREFIX);
            Date errorDate = null;
            boolean first = true;
            for(CustomToken token : failedTokens) {
                // errorDate ends as the latest start among the failed children: starts at 100 and
                // 250 give 250. The message is the prefix key followed by the node names, such as
                // " nodeA, nodeB".
                if(errorDate == null || errorDate.before(token.getStart())) {
                    errorDate = token.getStart();
                }
                errorMessage.append(first? " ":", ").append(token.getNode().getName());
                first = false;
            }
            return new AlarmNotification(Long.valueOf(process.getId()), sequenceNo, AlarmSeverity.Error,
                                         ErrorCategory.CHILD_PROCESS_FAILED.toString(), errorDate.getTime(), errorMessage.toString(), processData);
        }

        // With neither error details nor detail-less erroring children, no alarm is built and
        // buildAlarm returns null.
        return null;
    }




}
