/*
 * Converts alarm notifications raised by workflow processes into a JSON array for the UI, one
 * object per alarm with its time, a display id, severity, type, a localized message and recovery
 * options. For each alarm, the source process's context variables titleId and titleBrief choose
 * the display id and the hyperlink that starts the message. Severity and the process definition's
 * category annotations then choose the message template. All user-facing text comes from the
 * MessageResources bundle, so a missing key raises MissingResourceException and aborts the whole
 * conversion.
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
import java.util.List;
import java.util.ResourceBundle;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

public class AlarmNotificationTransformer
{
	// the fields in JSON representation of AlarmNotification object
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

	// resource bundle keys
	public static final String KEY_FIX_OPTION_PREFIX = "alarms.fixOption.";
	public static final String KEY_TITLE_NAME_PREFIX = "alarms.title.name.prefix";
	public static final String KEY_WORK_ORDER_NAME_PREFIX = "alarms.workorder.name.prefix";
	public static final String KEY_WORKORDERLINK = "alarms.workOrderLink";
	public static final String KEY_TITLELINK = "alarms.titleLink";
	public static final String KEY_TASK_MESSAGE = "alarms.message.task";
	public static final String KEY_DISTRIBUTION = "alarms.message.error.distribution";
	public static final String KEY_PROCESSING = "alarms.message.error.processing";
	public static final String KEY_ERROR_GENERAL_TEXT = "alarms.message.error.general";
	public static final String KEY_CHILD_PROCESS_ERROR_MSG = "alarms.childProcess.error.prefix";

	// JPDL annotations
	public static final String ANNOTATION_DISTRIBUTION = "@Category(\"Distribution\")";
	public static final String ANNOTATION_CONTENT_PROCESSING = "@Category(\"ContentProcessing\")";
	public static final String ANNOTATION_LOCAL_PROCESSING = "@Category(\"LocalContentProcessing\")";

	/**
	 * Loaded once at class initialization for the default locale; every lookup below throws
	 * MissingResourceException if its key is absent from the bundle.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle("MessageResources");

	/**
	 * Takes a list of AlarmNotification objects and converts to a JSON string
	 * that is cleaner and more structured for the UI
	 * 
	 * @param alarms
	 * @throws IOException
	 */
	public static final String transformToJSONString(
			List<AlarmNotification> alarms) throws IOException
	{
		Writer strWriter = new StringWriter();

		JsonGenerator generator = (new JsonFactory())
				.createJsonGenerator(strWriter);
		generator.writeStartArray();

		for (AlarmNotification alarm : alarms)
		{
			// Each alarm's source must be a WorkflowProcess, or a ClassCastException is thrown;
			// the titleId and titleBrief variables read below must be Strings for the same reason.
			WorkflowProcess process = ((WorkflowProcess) alarm.getSource());

			String titleId = null;
			if (process.getContextInstance().getVariable("titleId") != null)
				titleId = (String) process.getContextInstance()
						.getVariable("titleId");

			String titleBrief = null;
			if (process.getContextInstance().getVariable("titleBrief") != null)
				titleBrief = (String) process.getContextInstance()
						.getVariable("titleBrief");

			String processId = Long.toString(process.getId());

			// Display id and link are computed once and shared: displayId goes into the objectId
			// field and also serves as the link text inside the message.
			String displayId = determineDisplayId(titleBrief, titleId, processId);
	
			String objectIdLink = getObjectIdLink(titleId, processId, displayId);
			
			String message = generateMessageText(alarm, objectIdLink);
			
			// this is the final object, ready to be written
			generator.writeStartObject();
			generator.writeNumberField(FIELD_TIME, alarm.getTimeStamp());
			generator.writeStringField(FIELD_OBJECTID, displayId);
			generator.writeStringField(FIELD_SEVERITY, alarm.getSeverity()
					.toString());
			generator.writeStringField(FIELD_TYPE, alarm.getType());
			// since the AlarmNotification object can carry both the summary
			// message and details,
			// keep the objectID hyperlink as part of message component
			generator.writeStringField(FIELD_MESSAGE, message);

			// there is no detailed message available in the notification
			// currently
			generator.writeStringField(FIELD_DETAILEDMESSAGE, "");

			// write the recovery options
			generator.writeArrayFieldStart(FIELD_RECOVERYOPTIONS);
			for (Intent intent : alarm.getActions())
			{
				generator.writeStartObject();

				// The key is the prefix plus the operation's string form, so operation X looks up
				// alarms.fixOption.X; every operation needs its own bundle entry.
				String fixOptionName = RESOURCE_BUNDLE
						.getString(KEY_FIX_OPTION_PREFIX
								+ intent.getOperation());
				generator.writeStringField(FIELD_NAME, fixOptionName);
				generator.writeStringField(FIELD_TYPE, intent.getAction()
						.toString());
				generator.writeStringField(FIELD_URL, intent.getUri().toString());

				// Command options carry a parameters object naming the operation, Hyperlink
				// options carry an explicit null parameters, and any other action omits the field.
				if (intent.getAction() == IntentAction.Command)
				{
					generator.writeObjectFieldStart(FIELD_PARAMETERS);
					generator.writeStringField(FIELD_OPERATION, intent
							.getOperation().toString());
					generator.writeEndObject();
				}
				else if (intent.getAction() == IntentAction.Hyperlink)
				{
					generator.writeObjectField(FIELD_PARAMETERS, null);
				}
				generator.writeEndObject();
			}
			generator.writeEndArray();
			generator.writeEndObject();
		}
		generator.writeEndArray();
		// Flushing and closing before reading the writer ensures the buffered JSON has reached the
		// StringWriter; for an empty list the result is just an empty array.
		generator.flush();
		generator.close();
		
		return strWriter.toString();
	}

	/**
	 * Worked cases: a brief of "Movie A" is returned as is; an empty brief with titleId "42"
	 * returns the title prefix followed by 42; with both absent or empty and process id 7, the
	 * work-order prefix followed by 7 is returned.
	 */
	private static String determineDisplayId(String titleBrief, String titleId, String workOrderId)
	{
		// if a title brief exists, then use it for display, else use the titleId
		// if titleID itself is absent, then use workOrderId for display
		if (titleBrief != null
				&& !titleBrief.isEmpty())
		{
			return titleBrief;
		}
		
		if (titleId != null && !titleId.isEmpty())
		{
			return RESOURCE_BUNDLE.getString(KEY_TITLE_NAME_PREFIX)
					+ titleId;
		}
		
		return RESOURCE_BUNDLE.getString(KEY_WORK_ORDER_NAME_PREFIX)
				+ workOrderId;
	}

	private static String getObjectIdLink(String titleId, String workOrderId, String displayId)
	{
		// A title that has a brief still links by titleId while showing the brief as text. The
		// bundle pattern gets the id as argument 0 and displayId as argument 1.
		if (titleId != null && !titleId.isEmpty())
		{
			return getFormattedMessage(KEY_TITLELINK, titleId, displayId);
		}
		
		return getFormattedMessage(KEY_WORKORDERLINK, workOrderId, displayId);
	}

	/**
	 * Generates the text that goes into the "message" field in the JSON object.
	 * Prepends it with a hyperlink constructed from the ObjectId first. Details
	 * are included where appropriate tags are available.
	 * 
	 * @param alarm
	 * @param objectIdLink
	 */
	private static String generateMessageText(final AlarmNotification alarm, String objectIdLink)
	{
		if (alarm.getSeverity() == AlarmSeverity.Error)
		{
			return generateErrorMessageText(alarm, objectIdLink);
		}
		else if (alarm.getSeverity() == AlarmSeverity.Informational)
		{
			return getFormattedMessage(KEY_TASK_MESSAGE, objectIdLink, alarm.getMessage());
		}
		
		// Severities other than Error and Informational produce a null message, which is still
		// passed to the JSON message field.
		return null;
	}
	
	private static String generateErrorMessageText(AlarmNotification alarm, String objectIdLink)
	{
		WorkflowProcess process = (WorkflowProcess)alarm.getSource();
		
		String workflowPhase = null;
		if (process.getProcessDefinition().getAnnotations() != null
				&& !process.getProcessDefinition().getAnnotations().isEmpty())
		{
			// The first annotation matching a category wins, compared case-insensitively against
			// the full annotation text including its quotes; Distribution maps to the distribution
			// phase text, and either processing category maps to the processing text.
			for (String annotation : process.getProcessDefinition().getAnnotations())
			{
				if (annotation.equalsIgnoreCase(ANNOTATION_DISTRIBUTION))
				{
					workflowPhase = RESOURCE_BUNDLE.getString(KEY_DISTRIBUTION);
					break;
				}
				else if (annotation.equalsIgnoreCase(ANNOTATION_CONTENT_PROCESSING) 
						 || annotation.equalsIgnoreCase(ANNOTATION_LOCAL_PROCESSING))
				{
					workflowPhase = RESOURCE_BUNDLE.getString(KEY_PROCESSING);
					break;
				}
			}
		}
		
		StringBuilder errorMessage = new StringBuilder();
		errorMessage.append(objectIdLink).append(" ");
		
		// cleanup the message first for presentation
		String message = alarm.getMessage();
		// Messages may embed the bundle key itself as a placeholder; every occurrence is swapped
		// for its localized text before display.
		if (message.contains(KEY_CHILD_PROCESS_ERROR_MSG))
		{
			message = message.replace(KEY_CHILD_PROCESS_ERROR_MSG, 
					RESOURCE_BUNDLE.getString(KEY_CHILD_PROCESS_ERROR_MSG));
		}

		// The result is the link and a space, followed by either the phase, a space and the
		// message, or the general error template filled with the message.
		if (workflowPhase != null)
		{
			errorMessage.append(workflowPhase).append(" ").append(message);
		}
		else
		{
			errorMessage.append(getFormattedMessage(KEY_ERROR_GENERAL_TEXT, message));
		}
		return errorMessage.toString();
	}

	private static String getFormattedMessage(final String key, Object... params)
	{
		// MessageFormat treats braces and single quotes in the bundle text as syntax, so literal
		// quotes there must be doubled; params fill {0}, {1} in order.
		return MessageFormat.format(RESOURCE_BUNDLE.getString(key), params);
	}
}
