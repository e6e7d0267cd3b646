/*
 * Builds a JSON array of alarm notifications, one object per alarm, by streaming them through a
 * Jackson generator into a string writer. For each alarm, the source is cast to a workflow
 * process, and that process's context variables choose a display id and a link to the title or
 * work order. The alarm severity then chooses how the message text is built from localized
 * patterns. Each alarm action becomes a recovery option object whose name is looked up by its
 * operation. All localized text comes from one static MessageResources bundle, and a missing key
 * there makes ResourceBundle throw MissingResourceException.
 */
package com.sysavio.workflow.rest.util;

import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.monitor.core.alarm.AlarmNotification;
import com.sysavio.workflow.monitor.core.alarm.AlarmSeverity;
import com.sysavio.workflow.monitor.core.alarm.Intent;
import com.sysavio.workflow.monitor.core.alarm.IntentAction;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

/**
 * Transforms alarm notifications into a JSON-encoded string.
 * 
 */
public class AlarmNotificationTransformer {

    /**
     * Used only to log, at debug level, a failed context variable lookup in getStringVariable.
     */
    private static final Logger logger = Logger.getLogger(AlarmNotificationTransformer.class);
    
    /**
     * JSON field names written for each alarm and each recovery option; FIELD_TYPE is used for
     * both the alarm type and the option's action type.
     */
    public static final String FIELD_TIME = "time";
    public static final String FIELD_OBJECTID = "objectId";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_SEVERITY = "severity";
    public static final String FIELD_MESSAGE = "message";
    public static final String FIELD_DETAILEDMESSAGE = "detailedMessage";
    public static final String FIELD_RECOVERYOPTIONS = "recoveryOptions";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_URL = "url";
    public static final String FIELD_PARAMETERS = "parameters";
    public static final String FIELD_OPERATION = "operation";
    
    /**
     * Names of process context variables read through getStringVariable to pick the display id and
     * link.
     */
    public static final String VAR_TITLE_ID = "titleId";
    public static final String VAR_TITLE_BRIEF = "titleBrief";

    /** Prefix for name of an alarm fix option */
    public static final String KEY_FIX_OPTION_PREFIX = "alarms.fixOption.";
    
    /** Naming prefixes for Title and workOrder names in alarm notifications */
    public static final String KEY_TITLE_NAME_PREFIX = "alarms.title.name.prefix";
    public static final String KEY_WORK_ORDER_NAME_PREFIX = "alarms.workorder.name.prefix";
    
    /** Message keys and annotations used to identify alarms (and retrieve content) by process category */
    public final static String KEY_WORKORDERLINK = "alarms.workOrderLink";
    public final static String KEY_TITLELINK = "alarms.titleLink";
    public final static String KEY_TASK_MESSAGE = "alarms.message.task";
    public final static String KEY_DISTRIBUTION = "alarms.message.error.distribution";
    public final static String KEY_PROCESSING = "alarms.message.error.processing";
    public final static String KEY_ERROR_GENERAL_TEXT = "alarms.message.error.general";
    public final static String KEY_ERROR_UNDEFINED = "alarms.message.error.undefined";
    public final static String KEY_CHILD_PROCESS_ERROR_MSG = "alarms.childProcess.error.prefix";
    
    /**
     * Compared case-insensitively with the process definition's annotations to choose the workflow
     * phase text in error messages; both content processing variants map to the same phase text.
     */
    public static final String ANNOTATION_DISTRIBUTION = "@Category(\"Distribution\")";
    public static final String ANNOTATION_CONTENT_PROCESSING = "@Category(\"ContentProcessing\")";
    public static final String ANNOTATION_LOCAL_PROCESSING = "@Category(\"LocalContentProcessing\")";
    
    /**
     * Loaded once when the class is initialized; if no MessageResources bundle is found, getBundle
     * throws and the class cannot be used.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("MessageResources");

    /**
     * Transforms a collection of alarm objects into a JSON-formatted string.
     * 
     * @param   alarms list of alarms
     * @return  JSON formatted string
     * 
     * @throws IOException  an exception occurred while generating JSON text
     */
    public final String transformToJSONString(Collection<AlarmNotification> alarms) throws IOException {

        // The generator writes into strWriter, and the JSON text is only complete after the flush
        // and close at the end.
        Writer strWriter = new StringWriter();
        JsonGenerator generator = new JsonFactory().createJsonGenerator(strWriter);

        generator.writeStartArray();
        for (AlarmNotification alarm : alarms) {
            // Requires every alarm's source to be a WorkflowProcess; any other source type throws
            // ClassCastException and aborts the whole transform.
            WorkflowProcess process = (WorkflowProcess) alarm.getSource();
            String titleId = getStringVariable(process, VAR_TITLE_ID);
            String titleBrief = getStringVariable(process, VAR_TITLE_BRIEF);
            String workOrderId = Long.toString(process.getId());
            // Example: with no titleBrief and titleId "42", the display id is the localized title
            // prefix followed by "42".
            String displayId = determineDisplayId(titleBrief, titleId, workOrderId);
            // The link points to the title when a title id exists and to the work order otherwise,
            // and it uses the display id as its text.
            String objectIdLink = getObjectIdLink(titleId, workOrderId, displayId);
            String msgText = generateMessageText(alarm, objectIdLink);
            generator.writeStartObject();
            generator.writeNumberField(FIELD_TIME, alarm.getTimeStamp());
            generator.writeStringField(FIELD_OBJECTID, displayId);
            generator.writeStringField(FIELD_SEVERITY, alarm.getSeverity().toString());
            generator.writeStringField(FIELD_TYPE, alarm.getType());
            generator.writeStringField(FIELD_MESSAGE, msgText);

            // Always written as an empty string, whatever the alarm holds.
            generator.writeStringField(FIELD_DETAILEDMESSAGE, "");

            generator.writeArrayFieldStart(FIELD_RECOVERYOPTIONS);
            for (Intent intent : alarm.getActions()) {
                generator.writeStartObject();

                // A missing fix option key makes getString throw MissingResourceException, which
                // fails the transform for every alarm, not just this one.
                String fixOptionName = RESOURCE_BUNDLE.getString(KEY_FIX_OPTION_PREFIX + intent.getOperation());
                generator.writeStringField(FIELD_NAME, fixOptionName);
                generator.writeStringField(FIELD_TYPE, intent.getAction().toString());
                generator.writeStringField(FIELD_URL, intent.getUri().toString());
                // Command options get a parameters object that holds the operation, Hyperlink
                // options get an explicit null parameters field, and any other action type leaves
                // the field out.
                if (intent.getAction() == IntentAction.Command) {
                    generator.writeObjectFieldStart(FIELD_PARAMETERS);
                    generator.writeStringField(FIELD_OPERATION, intent.getOperation().toString());
                    generator.writeEndObject();
                } else {
                    if (intent.getAction() == IntentAction.Hyperlink) {
                        generator.writeObjectField(FIELD_PARAMETERS, null);
                    }
                }
                generator.writeEndObject();
            }
            generator.writeEndArray();
            generator.writeEndObject();
        }
        generator.writeEndArray();

        // Flushing before closing makes sure all buffered output reaches strWriter before toString
        // reads it.
        generator.flush();
        generator.close();

        return strWriter.toString();
    }
    
    /**
     * Priority order: non-empty titleBrief as it is, then the title prefix plus titleId, then the
     * work order prefix plus the process id.
     */
    private String determineDisplayId(String titleBrief, String titleId, String workOrderId) {
        if (titleBrief != null && !titleBrief.isEmpty()) {
            return titleBrief;
        } else {
            if (titleId != null && !titleId.isEmpty()) {
                return RESOURCE_BUNDLE.getString(KEY_TITLE_NAME_PREFIX) + titleId;
            } else {
                return RESOURCE_BUNDLE.getString(KEY_WORK_ORDER_NAME_PREFIX) + workOrderId;
            }
        }
    }

    private String getObjectIdLink(String titleId, String workOrderId, String displayId) {
        if (titleId != null && !titleId.isEmpty()) {
            return getFormattedMessage(KEY_TITLELINK, titleId, displayId);
        } else {
            return getFormattedMessage(KEY_WORKORDERLINK, workOrderId, displayId);
        }
    }

    /**
     * Error and Informational are the only handled severities; any other severity yields null as
     * the message.
     */
    private String generateMessageText(AlarmNotification alarm, String objectIdLink) {
        if (alarm.getSeverity() == AlarmSeverity.Error) {
            return generateErrorMessageText(alarm, objectIdLink);
        } else {
            if (alarm.getSeverity() == AlarmSeverity.Informational) {
                return getFormattedMessage(KEY_TASK_MESSAGE, objectIdLink, alarm.getMessage());
            }
        }
        return null;
    }
    
    /**
     * Builds "link phase message" when a phase annotation is found, otherwise "link" followed by
     * the general or undefined error pattern.
     */
    private String generateErrorMessageText(AlarmNotification alarm, String objectIdLink) {
        WorkflowProcess process = (WorkflowProcess) alarm.getSource();
        String workflowPhase = null;
        if (process.getProcessDefinition().getAnnotations() != null && !process.getProcessDefinition().getAnnotations().isEmpty()) {
            // The first matching annotation decides the phase because both branches break out of
            // the loop.
            for (String annotation : process.getProcessDefinition().getAnnotations()) {
                if (annotation.equalsIgnoreCase(ANNOTATION_DISTRIBUTION)) {
                    workflowPhase = RESOURCE_BUNDLE.getString(KEY_DISTRIBUTION);
                    break;
                } else if (annotation.equalsIgnoreCase(ANNOTATION_CONTENT_PROCESSING) || annotation.equalsIgnoreCase(ANNOTATION_LOCAL_PROCESSING)) {
                    workflowPhase = RESOURCE_BUNDLE.getString(KEY_PROCESSING);
                    break;
                }
            }                
        }
        
        StringBuilder errorMessage = new StringBuilder();
        errorMessage.append(objectIdLink).append(" ");
        String message = alarm.getMessage();
        if (message != null) {
            // The message may contain the bundle key itself as a placeholder, and each occurrence
            // is replaced with that key's localized text.
            if (message.contains(KEY_CHILD_PROCESS_ERROR_MSG)){
                message = message.replace(KEY_CHILD_PROCESS_ERROR_MSG, RESOURCE_BUNDLE.getString(KEY_CHILD_PROCESS_ERROR_MSG));
            }
            if (workflowPhase != null) {
                errorMessage.append(workflowPhase).append(" ").append(message);
            } else {
                errorMessage.append(getFormattedMessage(KEY_ERROR_GENERAL_TEXT, message));
            }
        } else {
            // Reached only when the alarm has no message, so the undefined-error pattern receives
            // a null argument.
            errorMessage.append(getFormattedMessage(KEY_ERROR_UNDEFINED, message));
        }

        return errorMessage.toString();
    }

    /**
     * Reads the key's pattern from the bundle and fills its {0}, {1}, and so on with params in
     * order.
     */
    private String getFormattedMessage(String key, Object... params) {
        return MessageFormat.format(RESOURCE_BUNDLE.getString(key), params);
    }
    
    /**
     * Returns String or Integer values as text (for example, Integer 7 becomes "7"). It returns
     * null when the variable is missing, has another type, or when the lookup throws; a thrown
     * exception is logged at debug level and not passed on.
     */
    private String getStringVariable(WorkflowProcess process, String varName) {
        try {
            Object value = process.getContextInstance().getVariable(varName);
            if (value != null && (value instanceof String || value instanceof Integer)) {
                return value.toString();
            }
        } catch (Exception e) {
            logger.debug("Unable to retrieve string for variable: " + varName + ", process " + process.getId());
        }
        return null;
    }    
}
