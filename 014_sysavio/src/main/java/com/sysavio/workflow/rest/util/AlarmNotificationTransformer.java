/*
 * Turns alarm notifications into a JSON array string with one object per alarm, holding time,
 * display id, severity, type, a localized message text and a list of recovery options. The texts
 * come from the MessageResources bundle. The display id prefers the title brief, then a prefixed
 * title id, then a prefixed process id, and the message embeds a link to the title or to the work
 * order. Error messages also gain a workflow phase derived from the process annotations. A missing
 * bundle key raises MissingResourceException out of transformToJSONString.
 */
package com.sysavio.workflow.rest.util;

import com.sysavio.workflow.monitor.core.alarm.AlarmNotification;
import com.sysavio.workflow.monitor.core.alarm.AlarmSeverity;
import com.sysavio.workflow.monitor.core.alarm.Intent;
import com.sysavio.workflow.monitor.core.alarm.IntentAction;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.ResourceBundle;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

public class AlarmNotificationTransformer {
	
	public static final String FIELD_TIME = "time";
	public static final String FIELD_OBJECTID = "objectId";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_SEVERITY = "severity";
	public static final String FIELD_MESSAGE = "message";
	public static final String FIELD_DETAILEDMESSAGE = "detailedMessage";
	public static final String FIELD_RECOVERYOPTIONS = "recoveryOptions";
	public static final String FIELD_NAME="name";
	public static final String FIELD_URL = "url";
	public static final String FIELD_PARAMETERS = "parameters";
	public static final String FIELD_OPERATION = "operation";
	
	public static final String VAR_TITLE_ID = "titleId";
	public static final String VAR_TITLE_BRIEF = "titleBrief";
	public static final String VAR_ANNOTATIONS = "annotations";

	/**
	 * Joined with an intent's operation to look up the label of a recovery option.
	 */
	public static final String KEY_FIX_OPTION_PREFIX = "alarms.fixOption.";
	public static final String KEY_TITLE_NAME_PREFIX = "alarms.title.name.prefix";
	public static final String KEY_WORK_ORDER_NAME_PREFIX ="alarms.workorder.name.prefix";
	public static final String KEY_WORKORDERLINK = "alarms.workOrderLink";
	public static final String KEY_TITLELINK = "alarms.titleLink";
	
	public static final String KEY_TASK_MESSAGE = "alarms.message.task";
	public static final String KEY_DISTRIBUTION = "alarms.message.error.distribution";
	public static final String KEY_PROCESSING = "alarms.message.error.processing";
	public static final String KEY_ERROR_GENERAL_TEXT = "alarms.message.error.general";
	public static final String KEY_ERROR_UNDEFINED = "alarms.message.error.undefined";
	/**
	 * Serves both as a marker searched for in the raw alarm message and as the bundle key for the
	 * text that replaces it.
	 */
	public static final String KEY_CHILD_PROCESS_ERROR_MSG = "alarms.childProcess.error.prefix";
	
	/**
	 * Compared ignoring case against whole annotation strings, so an annotation must match one of
	 * these exactly apart from letter case.
	 */
	public static final String ANNOTATION_DISTRIBUTION ="@Category(\"Distribution\")";
	public static final String ANNOTATION_CONTENT_PROCESSING = "@Category(\"ContentProcessing\")";
	public static final String ANNOTATION_LOCAL_PROCESSING ="@Category(\"LocalContentProcessing\")";

	/**
	 * Loaded once for the class in the default locale; if MessageResources cannot be found, the
	 * class fails to initialize.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("MessageResources");

	public final String transformToJSONString(Collection<AlarmNotification> alarms) throws IOException {
		
		// Create a JsonGenerator using Jackson library.
		Writer strWriter = new StringWriter();
		// The generator writes into a StringWriter, whose content is returned as text after the
		// generator is closed.
		JsonGenerator generator = new JsonFactory().createJsonGenerator(strWriter);

		generator.writeStartArray();

		for (AlarmNotification alarm : alarms) {
			
			HashMap<String, Object> processData = alarm.getProcessData();
			
			// Process data values are cast to String. An absent key gives null and moves the
			// display id down its fallback chain.
			String  titleId = (String) processData.get(VAR_TITLE_ID);
			String titleBrief = (String) processData.get(VAR_TITLE_BRIEF);
			// The alarm source, as text, serves as the work order id.
			String processId = alarm.getSource().toString();

			String displayId = determineDisplayId(titleBrief, titleId,processId);
			
			// The link target uses titleId when present, but the link always shows displayId. For
			// example, title brief X with title id 9 links to title 9 labelled X.
			String textMessage = generateMessageText(alarm,
					getObjectIdLink(titleId, processId, displayId));

			generator.writeStartObject();

			// The time is written as a number, as getTimeStamp returns it.
			generator.writeNumberField(FIELD_TIME, alarm.getTimeStamp());
			generator.writeStringField(FIELD_OBJECTID, displayId);
			generator.writeStringField(FIELD_SEVERITY, alarm.getSeverity().toString());
			generator.writeStringField(FIELD_TYPE, alarm.getType());
			generator.writeStringField(FIELD_MESSAGE, textMessage);
			
			// Detailed message is always left blank
			generator.writeStringField(FIELD_DETAILEDMESSAGE, "");
			
			// Each intent becomes an object with a localized name, its action type and its URI.
			// Command intents add an operation parameter, Hyperlink intents write an explicit null
			// parameters field, and other actions write none.
			generator.writeArrayFieldStart(FIELD_RECOVERYOPTIONS);
			for (Intent intent : alarm.getActions()) {
				generator.writeStartObject();

				// The operation is appended to the key, so each operation needs its own bundle
				// entry.
				String fixOptionName = RESOURCE_BUNDLE.getString(KEY_FIX_OPTION_PREFIX + intent.getOperation());
				generator.writeStringField(FIELD_NAME, fixOptionName);
				generator.writeStringField("type", intent.getAction().toString());
				generator.writeStringField(FIELD_URL,intent.getUri().toString());
				
				if (intent.getAction() == IntentAction.Command) {
					generator.writeObjectFieldStart(FIELD_PARAMETERS);
					generator.writeStringField(FIELD_OPERATION, intent.getOperation().toString());
					generator.writeEndObject();
				} else
					if (intent.getAction() == IntentAction.Hyperlink) {
						generator.writeObjectField(FIELD_PARAMETERS, null);
					}

				generator.writeEndObject();
			}

			generator.writeEndArray();
			generator.writeEndObject();
		}

		generator.writeEndArray();
		generator.flush();
		generator.close();

		return strWriter.toString();
	}
	
	/**
	 * Empty strings count as missing. For example, an empty brief with title id 9 gives the title
	 * prefix followed by 9.
	 */
	private String determineDisplayId(String titleBrief, String titleId,
			String workOrderId) {
		if (titleBrief != null && !titleBrief.isEmpty()) {
			return titleBrief;
		} else if (titleId != null && !titleId.isEmpty()) {
			return RESOURCE_BUNDLE.getString(KEY_TITLE_NAME_PREFIX) + titleId;
		} else {
			return RESOURCE_BUNDLE.getString(KEY_WORK_ORDER_NAME_PREFIX)
					+ workOrderId;
		}
	}

	/**
	 * Both link patterns receive the id as {0} and the display text as {1}.
	 */
	private String getObjectIdLink(String titleId, String workOrderId, String displayId) {
		if (titleId != null && !titleId.isEmpty()) {
			return getFormattedMessage(KEY_TITLELINK, titleId, displayId);
		} else {
			return getFormattedMessage(KEY_WORKORDERLINK, workOrderId, displayId);
		}
	}
	
	/**
	 * Error alarms get the phase-aware text. Informational alarms format the task pattern with the
	 * link as {0} and the alarm message as {1}.
	 */
	private String generateMessageText(AlarmNotification alarm, String objectIdLink) {
		if (alarm.getSeverity() == AlarmSeverity.Error) {
			return generateErrorMessageText(alarm, objectIdLink);
		} else if (alarm.getSeverity() == AlarmSeverity.Informational) {
			return getFormattedMessage(KEY_TASK_MESSAGE, objectIdLink, alarm.getMessage());
		}
		// Other severities have no message text
		return null;
	}

	private String generateErrorMessageText(AlarmNotification alarm, String objectIdLink) {

		// Annotations are read from the process data; a null or empty collection leaves the phase
		// unset.
		@SuppressWarnings("unchecked")
		Collection<String> annotations = (Collection<String>) alarm.getProcessData().get(VAR_ANNOTATIONS);

		String workflowPhase = null;

		if (annotations != null && !annotations.isEmpty()) {
			// The first annotation that names distribution or content processing decides the
			// phase, and later ones are ignored.
			for (String annotation : annotations) {
				if (annotation.equalsIgnoreCase(ANNOTATION_DISTRIBUTION)) {
					workflowPhase = RESOURCE_BUNDLE.getString(KEY_DISTRIBUTION);
					break;
				} else if (annotation.equalsIgnoreCase(ANNOTATION_CONTENT_PROCESSING)
						|| annotation.equalsIgnoreCase(ANNOTATION_LOCAL_PROCESSING)) {
					workflowPhase = RESOURCE_BUNDLE.getString(KEY_PROCESSING);
					break;
				}
			}
		}

		StringBuilder errorMessage = new StringBuilder();
		// Every error text starts with the object link followed by a space.
		errorMessage.append(objectIdLink).append(" ");

		String message = alarm.getMessage();
		if (message != null) {
			
			// Each occurrence of the marker in the message is replaced by its localized text.
			if (message.contains(KEY_CHILD_PROCESS_ERROR_MSG)) {
				message = message.replace(KEY_CHILD_PROCESS_ERROR_MSG, RESOURCE_BUNDLE.getString(KEY_CHILD_PROCESS_ERROR_MSG));
			}
			
			// With a phase, the text is the link, phase and message joined by spaces. Without a
			// phase, the general error pattern wraps the message.
			if (workflowPhase != null) {
				errorMessage.append(workflowPhase).append(" ").append(message);
			} else {
				errorMessage.append(getFormattedMessage(KEY_ERROR_GENERAL_TEXT,  message));
			}
		} else {
			// A null message uses the undefined-error pattern.
			errorMessage.append(getFormattedMessage(KEY_ERROR_UNDEFINED, message));
		}

		return errorMessage.toString();
	}

	private String getFormattedMessage(String key, Object... params) {
		// MessageFormat applies its quoting rules, so a single quote in a bundle pattern acts as
		// an escape rather than literal text.
		return MessageFormat.format(RESOURCE_BUNDLE.getString(key), params);
	}
}
