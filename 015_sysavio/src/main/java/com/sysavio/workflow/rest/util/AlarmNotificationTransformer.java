/*
 * Turns a collection of alarm notifications into a JSON array string, one object per alarm with
 * its time, display id, severity, type, default message, an empty detailed message, per-locale
 * messages and recovery options. For each alarm, a display id and an object link are first derived
 * from the alarm's process data. generateErrorMessages then builds a small map holding a resource
 * key, its parameters, the English default text and an optional extra key message, and that map
 * feeds both the "message" field and generateAllLocaleErrorMessage. English text comes from the
 * MessageResources bundle and other locales come from WorkflowMessageBundleHelper. Token error
 * keys that appear literally inside alarm messages are swapped for readable text through
 * NEED_LOCALIZE_KEYS.
 */
package com.sysavio.workflow.rest.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.sysavio.workflow.core.util.WorkflowMessageBundleHelper;
import com.sysavio.workflow.monitor.core.alarm.AlarmNotification;
import com.sysavio.workflow.monitor.core.alarm.AlarmSeverity;
import com.sysavio.workflow.monitor.core.alarm.Intent;
import com.sysavio.workflow.monitor.core.alarm.IntentAction;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Transformes AlarmNotification to certain JSON to be consumed by others.
 *
 */
public class AlarmNotificationTransformer {

    /**
     * Field names of each alarm object in the output array, in the order they are written;
     * FIELD_TYPE is also reused inside recovery option objects.
     */
    public static final String FIELD_TIME = "time";
    public static final String FIELD_OBJECTID = "objectId";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_SEVERITY = "severity";

    // Default value of message
    public static final String FIELD_MESSAGE = "message";

    // Always written empty
    public static final String FIELD_DETAILEDMESSAGE = "detailedMessage";

    // Recovery options definitions
    public static final String FIELD_RECOVERYOPTIONS = "recoveryOptions";
    /**
     * Field names inside each recovery option object.
     */
    public static final String FIELD_NAME = "name";
    public static final String FIELD_URL = "url";
    public static final String FIELD_PARAMETERS = "parameters";

    // Localized messages definition
    public static final String FIELD_LOCALIZED_MESSAGES = "localizedMessages";

    // Operation name is valid for command recovery type
    public static final String FIELD_OPERATION = "operation";

    /**
     * Map key for the template holding a literal resource key; when this entry is present, locale
     * messages are built by text substitution instead of pattern formatting.
     */
    public static final String FIELD_LOCALIZED_EXTRAKEY_MESSAGE = "extrakeyMessage";

    /**
     * Names of process data variables read from each alarm; titleId and titleBrief are cast to
     * String and annotations to a collection of strings.
     */
    public static final String VAR_TITLE_ID = "titleId";
    public static final String VAR_TITLE_BRIEF = "titleBrief";
    public static final String VAR_ANNOTATIONS = "annotations";

    // Resource key for recovery option
    public static final String KEY_FIX_OPTION_PREFIX = "alarms.fixOption.";

    // Resource key for alarms message
    public static final String KEY_TITLE_NAME_PREFIX = "alarms.title.name.prefix";
    public static final String KEY_WORK_ORDER_NAME_PREFIX = "alarms.workorder.name.prefix";
    /**
     * These two link patterns are read from the WorkflowUrl bundle, while the other keys here are
     * read from MessageResources.
     */
    public static final String KEY_WORKORDERLINK = "alarms.workOrderLink";
    public static final String KEY_TITLELINK = "alarms.titleLink";
    public static final String KEY_TASK_MESSAGE = "alarms.message.task";
    public static final String KEY_DISTRIBUTION = "alarms.message.error.distribution";
    public static final String KEY_PROCESSING = "alarms.message.error.processing";
    public static final String KEY_ERROR_GENERAL_TEXT = "alarms.message.error.general";
    public static final String KEY_ERROR_UNDEFINED = "alarms.message.error.undefined";
    public static final String KEY_CHILD_PROCESS_ERROR_MSG = "alarms.childProcess.error.prefix";
    /**
     * Token error keys that can appear verbatim inside an alarm's message text and are replaced by
     * their English or localized text.
     */
    public static final String KEY_SUBPROCESS_FAILED = "token.error.subprocessFailed";
    public static final String KEY_TIMEOUT_ERROR = "token.error.timeOutError";
    public static final String KEY_LOOPEXCEEDED_ERROR = "token.error.loopExceededError";

    // Annotations to mark distributions specific error
    public static final String ANNOTATION_DISTRIBUTION = "@Category(\"Distribution\")";
    /**
     * Compared case-insensitively against each entry of the alarm's annotations.
     */
    public static final String ANNOTATION_CONTENT_PROCESSING = "@Category(\"ContentProcessing\")";
    public static final String ANNOTATION_LOCAL_PROCESSING = "@Category(\"LocalContentProcessing\")";

    //keys for localized messages map
    public static final String DEFAULT_VALUE = "defaultValue";
    /**
     * Map keys shared between generateLocalizedMessages and the two readers of its result.
     */
    public static final String KEY = "alarmsKey";
    public static final String PARAMETERS = "parameters";

    // Message bundles for localization
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("MessageResources");

    /**
     * Keys are replaced one after another in this list order, and each key's occurrences are all
     * replaced in a single pass.
     */
    private static final List<String> NEED_LOCALIZE_KEYS = Arrays.asList(
            KEY_CHILD_PROCESS_ERROR_MSG,
            KEY_SUBPROCESS_FAILED,
            KEY_TIMEOUT_ERROR,
            KEY_LOOPEXCEEDED_ERROR
    );

    /**
     * Turn the collection of AlarmNotification into presentation format
     *
     * @param alarms Collection of AlarmNotification
     * @return JSON formated string expected for consumption purpose
     */
    public final String transformToJSONString(final Collection<AlarmNotification> alarms) throws IOException {

        // Output collects here and is read only after the generator has been closed.
        Writer strWriter = new StringWriter();
        JsonFactory factory = new JsonFactory();

        // Closing the generator at the end of this block completes the JSON text before strWriter
        // is read.
        try (JsonGenerator generator = factory.createGenerator(strWriter)) {
            generator.writeStartArray();
            // An empty collection produces "[]".
            for (AlarmNotification alarm : alarms) {

                // Process data must be non-null, and titleId and titleBrief must be strings or
                // absent, or the casts fail.
                HashMap<String, Object> processData = alarm.getProcessData();
                String titleId = (String) processData.get(VAR_TITLE_ID);
                String titleBrief = (String) processData.get(VAR_TITLE_BRIEF);
                // The alarm source's string form serves as the work order id when no title data is
                // present.
                String processId = alarm.getSource().toString();

                // Example: titleBrief "Movie A" gives "Movie A"; an empty titleBrief with titleId
                // "T1" gives the title prefix from the bundle followed by "T1".
                String displayId = determineDisplayId(titleBrief, titleId, processId);
                String objectIdLink = getObjectIdLink(titleId, processId, displayId);
                // Returns null for any severity other than Informational and Error.
                Map<String, Object> messages = generateErrorMessages(alarm, objectIdLink);

                generator.writeStartObject();
                generator.writeNumberField(FIELD_TIME, alarm.getTimeStamp());
                generator.writeStringField(FIELD_OBJECTID, displayId);
                generator.writeStringField(FIELD_SEVERITY, alarm.getSeverity().toString());
                generator.writeStringField(FIELD_TYPE, alarm.getType());
                // Stays empty when no message map was produced for this severity.
                String message = "";
                if (messages != null) {
                    message = (String) messages.get(DEFAULT_VALUE);
                }
                generator.writeStringField(FIELD_MESSAGE, message);
                generator.writeStringField(FIELD_DETAILEDMESSAGE, "");
                // Writes nothing when messages is null, so such alarms have no localizedMessages
                // field at the alarm level.
                generateAllLocaleErrorMessage(generator, messages);
                generator.writeArrayFieldStart(FIELD_RECOVERYOPTIONS);
                // Each intent becomes one recovery option object.
                for (Intent intent : alarm.getActions()) {
                    generator.writeStartObject();

                    // Example: an operation whose string form is X gives the key
                    // "alarms.fixOption.X"; getString throws MissingResourceException when the
                    // bundle has no such key.
                    String key = KEY_FIX_OPTION_PREFIX + intent
                            .getOperation();
                    String fixOptionName = RESOURCE_BUNDLE
                            .getString(key);
                    generator.writeStringField(FIELD_NAME, fixOptionName);
                    generator.writeStringField(FIELD_TYPE, intent.getAction().toString());
                    generator.writeStringField(FIELD_URL, intent.getUri().toString());
                    // Command intents get a nested parameters object carrying the operation,
                    // Hyperlink intents get parameters: null, and any other action writes no
                    // parameters field.
                    if (intent.getAction() == IntentAction.Command) {
                        generator.writeObjectFieldStart(FIELD_PARAMETERS);
                        generator.writeStringField(FIELD_OPERATION, intent.getOperation().toString());
                        generator.writeEndObject();
                    } else if (intent.getAction() == IntentAction.Hyperlink) {
                        generator.writeObjectField(FIELD_PARAMETERS, null);
                    }

                    // The key is passed on so each locale can look up its own name, with the
                    // English name as fallback.
                    generateAllLocaleFixOptionName(generator, key, fixOptionName);

                    generator.writeEndObject();
                }
                generator.writeEndArray();
                generator.writeEndObject();
            }
            generator.writeEndArray();
            generator.flush();
        }

        return strWriter.toString();
    }

    /**
     * Writes a localizedMessages object whose en_US entry is the given English value and whose
     * other entries come from the helper, which is passed defaultValue as its fallback. Null
     * locales are skipped, and so is en_US, so that entry is not written twice.
     */
    private void generateAllLocaleFixOptionName(JsonGenerator generator, String key, String defaultValue) throws IOException {
        //del duplicate en_US value
        Set<Locale> locales = WorkflowMessageBundleHelper.getAvailableLocales();
        generator.writeObjectFieldStart(FIELD_LOCALIZED_MESSAGES);
        //write default value
        generator.writeStringField(Locale.US.toString(), defaultValue);

        for (Locale locale : locales) {
            if (locale != null && !Locale.US.toString().equals(locale.toString())) {
                generator.writeStringField(locale.toString(), WorkflowMessageBundleHelper.getWorkflowMessage(key, defaultValue, locale.toString()));
            }
        }
        generator.writeEndObject();
    }

    /**
     * Writes the alarm's localizedMessages object from the map built by generateErrorMessages. An
     * extra key message selects substitution through getGeneralErrorLocalizedMessages; without
     * one, the key's bundle pattern is formatted with the stored parameters for each locale.
     */
    private void generateAllLocaleErrorMessage(JsonGenerator generator, Map<String, Object> messages) throws IOException {
        if (messages == null) {
            return;
        }
        //get all available locales
        Set<Locale> locales = WorkflowMessageBundleHelper.getAvailableLocales();

        String key = (String) messages.get(KEY);
        String defaultValue = (String) messages.get(DEFAULT_VALUE);
        // Safe to cast because generateLocalizedMessages always receives a String array.
        String[] parameters = (String[]) messages.get(PARAMETERS);
        String extraKeyMessage = (String) messages.get(FIELD_LOCALIZED_EXTRAKEY_MESSAGE);

        generator.writeObjectFieldStart(FIELD_LOCALIZED_MESSAGES);
        //write default value
        generator.writeStringField(Locale.US.toString(), defaultValue);

        for (final Locale locale : locales) {
            if (locale != null && !Locale.US.toString().equals(locale.toString())) {
                String localeValue = locale.toString();
                if (extraKeyMessage != null) {
                    generator.writeStringField(localeValue, getGeneralErrorLocalizedMessages(key, extraKeyMessage, localeValue, parameters));
                } else {
                    // Example: for an Informational alarm the key is the task message key and the
                    // parameters are the object link and the alarm message.
                    String valueOfLocalized = WorkflowMessageBundleHelper.getWorkflowMessageWithArguments(key, RESOURCE_BUNDLE.getString(key), localeValue, parameters);
                    generator.writeStringField(localeValue, valueOfLocalized);
                }
            }
        }
        generator.writeEndObject();
    }

    /**
     * The extra key message has the form "<link> <key>" or "<link> <key> <message>", with the
     * resource key written literally. The result is that text with the key replaced by its
     * localized wording.
     */
    private String getGeneralErrorLocalizedMessages(String key, String extraKeyMessage, String locale, Object[] parameters) {
        // For a general error with a non-empty first parameter, the original alarm message is
        // localized first and is the argument of the general error pattern.
        if (KEY_ERROR_GENERAL_TEXT.equals(key) && StringUtils.isNotEmpty((String) parameters[0])) {
            String parameter = localizeMessage(parameters[0].toString(), locale);
            return extraKeyMessage.replace(key, WorkflowMessageBundleHelper.getWorkflowMessageWithArguments(key, RESOURCE_BUNDLE.getString(key), locale, new Object[]{parameter}));
        }

        // Example: "<link> alarms.message.error.distribution token.error.timeOutError" first has
        // the token key replaced by its locale text, and then the distribution key is replaced by
        // its locale text.
        String localizeValue = localizeMessage(extraKeyMessage, locale);
        return localizeValue.replace(key, WorkflowMessageBundleHelper.getWorkflowMessage(key, RESOURCE_BUNDLE.getString(key), locale));
    }

    /**
     * Returns the message with every NEED_LOCALIZE_KEYS entry it contains replaced by that key's
     * text for the given locale, with the English bundle text as fallback. The message must be
     * non-null.
     */
    private String localizeMessage(String extraKeyMessage, String locale) {
        String message = extraKeyMessage;
        for (String needLocalizeKey : NEED_LOCALIZE_KEYS) {
            if (!message.contains(needLocalizeKey)) {
                continue;
            }
            String defaultValue = RESOURCE_BUNDLE.getString(needLocalizeKey);
            String localizedValue = WorkflowMessageBundleHelper.getWorkflowMessage(needLocalizeKey, defaultValue, locale);
            message = message.replace(needLocalizeKey, localizedValue);
        }
        return message;
    }

    /**
     * Picks the first non-empty value in this order: titleBrief as is, then the title prefix plus
     * titleId, then the work order prefix plus workOrderId.
     */
    private String determineDisplayId(final String titleBrief, final String titleId, final String workOrderId) {
        String displayId;

        if (titleBrief != null && !titleBrief.isEmpty()) {
            displayId = titleBrief;
        } else if (titleId != null && !titleId.isEmpty()) {
            displayId = RESOURCE_BUNDLE.getString(KEY_TITLE_NAME_PREFIX) + titleId;
        } else {
            displayId = RESOURCE_BUNDLE.getString(KEY_WORK_ORDER_NAME_PREFIX) + workOrderId;
        }

        return displayId;
    }

    /**
     * Both link patterns take the id as {0} and the display id as {1}. A non-empty titleId selects
     * the title link; otherwise the work order id is used.
     */
    private String getObjectIdLink(final String titleId, final String workingOrderId, final String displayId) {
        final ResourceBundle resourceBundle = ResourceBundle.getBundle("WorkflowUrl");
        return (titleId != null && !titleId.isEmpty()) ?
                MessageFormat.format(resourceBundle.getString(KEY_TITLELINK), titleId, displayId) :
                MessageFormat.format(resourceBundle.getString(KEY_WORKORDERLINK), workingOrderId, displayId);
    }

    /*
    Generate message appropriately based on alarm data provided.
    This will directly reference the final pricentation value!
     */
    private Map<String, Object> generateErrorMessages(AlarmNotification alarm, String objectIdLink) {
        // Annotations may be absent, in which case only the general error branch below applies.
        Collection<String> annotations = (Collection<String>) alarm.getProcessData()
                .get(VAR_ANNOTATIONS);
        String message = alarm.getMessage();
        AlarmSeverity severity = alarm.getSeverity();

        // Informational alarms format the task pattern with the link as {0} and the message as
        // {1}; the empty extra key message selects pattern formatting per locale.
        if (severity == AlarmSeverity.Informational) {
            String defaultValue = getFormattedMessage(KEY_TASK_MESSAGE, objectIdLink, message);
            return generateLocalizedMessages(KEY_TASK_MESSAGE, new String[]{objectIdLink, message}, defaultValue, "");
        }

        // Severities other than Informational and Error produce no message map.
        if (severity != AlarmSeverity.Error) {
            return null;
        }

        // A null or empty message becomes the undefined error text, which takes no parameters.
        if (StringUtils.isEmpty(message)) {
            return generateLocalizedMessages(KEY_ERROR_UNDEFINED, new String[]{}, RESOURCE_BUNDLE.getString(KEY_ERROR_UNDEFINED), "");
        }

        // Every error default message begins with the object link and a space.
        StringBuilder defaultErrorMessage = new StringBuilder();
        defaultErrorMessage.append(objectIdLink).append(" ");
        if (annotations != null) {
            // The first annotation that matches decides the category, so the order of the
            // collection matters when several are present.
            for (String annotation : annotations) {
                if (annotation.equalsIgnoreCase(ANNOTATION_DISTRIBUTION)) {
                    // The default text holds English wording with token keys already resolved,
                    // while the extra key message keeps the raw key and raw message so each locale
                    // can substitute its own wording later.
                    defaultErrorMessage.append(RESOURCE_BUNDLE.getString(KEY_DISTRIBUTION)).append(" ").append(replaceNeedLocalizeKeysWithEnValue(message));
                    return generateLocalizedMessages(KEY_DISTRIBUTION, new String[]{}, defaultErrorMessage.toString(),
                            new StringBuilder().append(objectIdLink).append(" ").append(KEY_DISTRIBUTION).append(" ").append(message).toString());
                } else if (annotation.equalsIgnoreCase(ANNOTATION_CONTENT_PROCESSING)
                        || annotation.equalsIgnoreCase(ANNOTATION_LOCAL_PROCESSING)) {
                    defaultErrorMessage.append(RESOURCE_BUNDLE.getString(KEY_PROCESSING)).append(" ").append(replaceNeedLocalizeKeysWithEnValue(message));
                    return generateLocalizedMessages(KEY_PROCESSING, new String[]{}, defaultErrorMessage.toString(),
                            new StringBuilder().append(objectIdLink).append(" ").append(KEY_PROCESSING).append(" ").append(message).toString());
                }
            }
        }

        // Example: the default becomes "<link> " followed by the general pattern formatted with
        // the English-resolved message. The raw message is passed as the single parameter, which
        // getGeneralErrorLocalizedMessages reads as parameters[0].
        defaultErrorMessage.append(getFormattedMessage(KEY_ERROR_GENERAL_TEXT, replaceNeedLocalizeKeysWithEnValue(message)));
        return generateLocalizedMessages(KEY_ERROR_GENERAL_TEXT, new String[]{message}, defaultErrorMessage.toString(),
                new StringBuilder().append(objectIdLink).append(" ").append(KEY_ERROR_GENERAL_TEXT).toString());
    }

    /**
     * The extra key message is stored only when it is non-empty, so a caller passing "" selects
     * the pattern formatting path in generateAllLocaleErrorMessage.
     */
    private Map<String, Object> generateLocalizedMessages(String key, String[] parameters, String defaultValue, String extrakeyMessage) {
        Map<String, Object> errorMessages = new HashMap<>();
        errorMessages.put(KEY, key);
        errorMessages.put(PARAMETERS, parameters);
        errorMessages.put(DEFAULT_VALUE, defaultValue);
        if (StringUtils.isNotEmpty(extrakeyMessage)) {
            errorMessages.put(FIELD_LOCALIZED_EXTRAKEY_MESSAGE, extrakeyMessage);
        }
        return errorMessages;
    }

    /**
     * English counterpart of localizeMessage: every contained token key is replaced by its text
     * from MessageResources.
     */
    private String replaceNeedLocalizeKeysWithEnValue(String message) {
        String value = message;

        for (String needLocalizeKey : NEED_LOCALIZE_KEYS) {
            if (!value.contains(needLocalizeKey)) {
                continue;
            }
            value = value.replace(needLocalizeKey, RESOURCE_BUNDLE.getString(needLocalizeKey));
        }

        return value;
    }

    /**
     * Format text with {0}, {1} using resource bundle and objects
     *
     * @param key resource key of the pattern
     * @return formatted message
     */
    private String getFormattedMessage(String key, Object... params) {
        // MessageFormat treats single quotes in the pattern as escapes, so a literal apostrophe in
        // a bundle pattern must be doubled.
        return MessageFormat.format((RESOURCE_BUNDLE.getString(key)), params);
    }
}
