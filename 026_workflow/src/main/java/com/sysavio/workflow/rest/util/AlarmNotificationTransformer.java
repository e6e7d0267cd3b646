/*
 * Turns a collection of alarm notifications into a JSON array string, one object per alarm with
 * time, object id, severity, type, message, localized variants of that message and recovery
 * options. For each alarm a display name is picked from the process data and a link is built from
 * the WorkflowUrl bundle. generateErrorMessages then chooses a message key by severity and, for
 * errors, by category annotation. It returns a small map of key, parameters, default text and an
 * optional extra-key template. generateAllLocaleErrorMessage reads that map back to write one
 * string per available locale, with en_US taken from the default text. Message keys embedded
 * literally in alarm text are replaced by bundle text: default-bundle text for the default
 * message, WorkflowMessageBundleHelper text for the other locales.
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

public class AlarmNotificationTransformer {
    
    /**
     * JSON field names written for each alarm and for each recovery option; FIELD_TYPE is used
     * both for the alarm type and for an intent's action.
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
    public static final String FIELD_LOCALIZED_MESSAGES = "localizedMessages";
    public static final String FIELD_OPERATION = "operation";
    public static final String FIELD_LOCALIZED_EXTRAKEY_MESSAGE = "extrakeyMessage";
    
    /**
     * Keys read from an alarm's process data; titleId and titleBrief are cast to String and
     * annotations to a collection of strings without checks.
     */
    public static final String VAR_TITLE_ID = "titleId";
    public static final String VAR_TITLE_BRIEF = "titleBrief";
    public static final String VAR_ANNOTATIONS = "annotations";
    
    /**
     * Keys into the MessageResources bundle; KEY_FIX_OPTION_PREFIX is completed with an intent's
     * operation, so operation X gives alarms.fixOption.X.
     */
    public static final String KEY_FIX_OPTION_PREFIX = "alarms.fixOption.";
    public static final String KEY_TITLE_NAME_PREFIX = "alarms.title.name.prefix";
    public static final String KEY_WORK_ORDER_NAME_PREFIX = "alarms.workorder.name.prefix";
    public static final String KEY_WORKORDERLINK = "alarms.workOrderLink";
    public static final String KEY_TITLELINK = "alarms.titleLink";
    public static final String KEY_TASK_MESSAGE = "alarms.message.task";
    public static final String KEY_DISTRIBUTION = "alarms.message.error.distribution";
    public static final String KEY_PROCESSING = "alarms.message.error.processing";
    public static final String KEY_ERROR_GENERAL_TEXT = "alarms.message.error.general";
    public static final String KEY_ERROR_UNDEFINED = "alarms.message.error.undefined";
    
    // subprocess failure error message
    public static final String KEY_CHILD_PROCESS_ERROR_MSG = "alarms.childProcess.error.prefix";
    /**
     * These keys, together with KEY_CHILD_PROCESS_ERROR_MSG, can occur literally inside alarm
     * message text, which is why NEED_LOCALIZE_KEYS lists them for replacement.
     */
    public static final String KEY_SUBPROCESS_FAILED = "token.error.subprocessFailed";
    public static final String KEY_TIMEOUT_ERROR = "token.error.timeOutError";
    public static final String KEY_LOOPEXCEEDED_ERROR = "token.error.loopExceededError";
    
    /**
     * Compared case-insensitively with the alarm's annotations: Distribution selects
     * KEY_DISTRIBUTION, and either processing category selects KEY_PROCESSING.
     */
    public static final String ANNOTATION_DISTRIBUTION = "@Category(\"Distribution\")";
    public static final String ANNOTATION_CONTENT_PROCESSING = "@Category(\"ContentProcessing\")";
    public static final String ANNOTATION_LOCAL_PROCESSING = "@Category(\"LocalContentProcessing\")";
    
    /**
     * Keys of the map built by generateLocalizedMessages and read back by transformToJSONString
     * and generateAllLocaleErrorMessage; the extra-key template sits under
     * FIELD_LOCALIZED_EXTRAKEY_MESSAGE.
     */
    public static final String DEFAULT_VALUE = "defaultValue";
    public static final String KEY = "alarmsKey";
    public static final String PARAMETERS = "parameters";
    
    /**
     * Loaded once with the default locale; getString throws MissingResourceException for an absent
     * key, which ends the whole transformation.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("MessageResources");
    /**
     * Scanned in this order by localizeMessage and replaceNeedLocalizeKeysWithEnValue; every
     * occurrence of each listed key in a message is replaced.
     */
    private static final List<String> NEED_LOCALIZE_KEYS = Arrays.asList(KEY_CHILD_PROCESS_ERROR_MSG,
                                                                         KEY_SUBPROCESS_FAILED,
                                                                         KEY_TIMEOUT_ERROR,
                                                                         KEY_LOOPEXCEEDED_ERROR);

    /**
     * The whole array is built in memory and returned as one string; an empty collection yields
     * [].
     */
    public final String transformToJSONString(final Collection<AlarmNotification> alarms) throws IOException {
        final Writer strWriter = new StringWriter();
        final JsonGenerator  generator = new JsonFactory().createGenerator(strWriter);
        generator.writeStartArray();

        for(AlarmNotification alarm: alarms) {
            // Renders JSON
            HashMap<String, Object> processData = alarm.getProcessData();
            // A missing entry gives null here, which determineDisplayId and getObjectIdLink treat
            // as absent.
            String titleId = (String) processData.get(VAR_TITLE_ID);
            String titleBrief = (String) processData.get(VAR_TITLE_BRIEF);
            // The source's string form serves as the work order id when no title is known.
            String processId = alarm.getSource().toString();
            String displayId = determineDisplayId(titleBrief, titleId, processId);
            String objectIdLink = getObjectIdLink(titleId, processId, displayId);
            // Runs after the link is built, because the task and error messages embed objectIdLink
            // in their text.
            Map<String, Object> messages = generateErrorMessages(alarm, objectIdLink);

            generator.writeStartObject();
            generator.writeNumberField(FIELD_TIME, alarm.getTimeStamp());
            generator.writeStringField(FIELD_OBJECTID, displayId);
            generator.writeStringField(FIELD_SEVERITY, alarm.getSeverity().toString());
            generator.writeStringField(FIELD_TYPE, alarm.getType());
            String message = (String) messages.get(DEFAULT_VALUE);
            generator.writeStringField(FIELD_MESSAGE, message);
            // detailedMessage is always written as an empty string.
            generator.writeStringField(FIELD_DETAILEDMESSAGE, "");
            // Writes the localizedMessages object, placing it between message and recoveryOptions.
            generateAllLocaleErrorMessage(generator, messages);
            generator.writeArrayFieldStart(FIELD_RECOVERYOPTIONS);
            for (Intent intent : alarm.getActions()) {
                generator.writeStartObject();
                String key = KEY_FIX_OPTION_PREFIX + intent.getOperation();
                // The default-bundle text found here is also reused below as the en_US entry of
                // this option's localizedMessages.
                String fixOptionName = RESOURCE_BUNDLE.getString(key);
                
                generator.writeStringField(FIELD_NAME, fixOptionName);
                generator.writeStringField(FIELD_TYPE, intent.getAction().toString());
                generator.writeStringField(FIELD_URL, intent.getUri().toString());
                // Command intents carry their operation in a parameters object, Hyperlink intents
                // get parameters: null, and any other action writes no parameters field.
                if (intent.getAction() == IntentAction.Command) {
                   generator.writeObjectFieldStart(FIELD_PARAMETERS);
                   generator.writeStringField(FIELD_OPERATION, intent.getOperation().toString());
                   generator.writeEndObject();
                } else if (intent.getAction() == IntentAction.Hyperlink) {
                    generator.writeObjectField(FIELD_PARAMETERS, null);
                }
                
                // Written last, so each option object ends with its localizedMessages.
                generateAllLocaleFixOptionName(generator, key, fixOptionName);               
                generator.writeEndObject();
            }
            generator.writeEndArray();
            generator.writeEndObject();
        }

        generator.writeEndArray();
        // Flushing and closing push all buffered output into the StringWriter; the string is
        // complete only after this.
        generator.flush();
        generator.close();
        //converts JSON to string
        return strWriter.toString();
    }
    
    /**
     * en_US is written first from the default-bundle text; every other available locale is looked
     * up by the same key with that text passed as the default value. Null locales and an en_US
     * locale from the helper are skipped, so en_US appears exactly once.
     */
    private void generateAllLocaleFixOptionName(JsonGenerator generator,
                                                String key, 
                                                String defaultValue) throws IOException {
        
        Set<Locale> locales = WorkflowMessageBundleHelper.getAvailableLocales();
        generator.writeObjectFieldStart(FIELD_LOCALIZED_MESSAGES);
        generator.writeStringField("en_US", defaultValue);
        for (Locale locale : locales) {
            if (locale!=null && !"en_US".equals(locale.toString())) {
                generator.writeStringField(locale.toString(), WorkflowMessageBundleHelper
                        .getWorkflowMessage(key, defaultValue, locale.toString()));
            }
        }
        generator.writeEndObject();
    }
    
    /**
     * Without an extra-key template each locale gets the key's message with the stored parameters
     * applied; with one, getGeneralErrorLocalizedMessages localizes the template instead.
     */
    private void generateAllLocaleErrorMessage(final JsonGenerator  generator, 
                                               final Map<String, Object> messages) throws IOException {
        
        Set<Locale> locales = WorkflowMessageBundleHelper.getAvailableLocales();
        String key = (String) messages.get(KEY);
        String defaultValue = (String) messages.get(DEFAULT_VALUE);
        // generateLocalizedMessages always stores a String[], so this cast holds; the array is
        // then passed on as message arguments.
        Object[] parameters = (String[]) messages.get(PARAMETERS);
        String extraKeyMessage = (String) messages.get(FIELD_LOCALIZED_EXTRAKEY_MESSAGE);
        
        generator.writeObjectFieldStart(FIELD_LOCALIZED_MESSAGES);
        generator.writeStringField("en_US", defaultValue);
        for (Locale locale : locales) {
            if (locale != null && !"en_US".equals(locale.toString())) {
                String localeValue = locale.toString();
                // A template is present only for Distribution, processing and general errors; the
                // task and undefined-error maps pass an empty one, which is never stored.
                if (extraKeyMessage != null) {
                    generator.writeStringField(localeValue, getGeneralErrorLocalizedMessages(key, extraKeyMessage,
                                                                                             localeValue, parameters));
                } else {
                    String valueOfLocalized = WorkflowMessageBundleHelper
                            .getWorkflowMessageWithArguments(key, RESOURCE_BUNDLE.getString(key), localeValue,
                                                             parameters);
                    generator.writeStringField(localeValue, valueOfLocalized);
                }
            }
        }
       
        generator.writeEndObject();
    }
    
    /**
     * For a general error, the template is the link and the key, and parameters[0] is the alarm
     * message. Example: template "L alarms.message.error.general" with parameter
     * "token.error.timeOutError at node A" gives a parameter of the locale's timeout text plus "
     * at node A". That parameter fills {0} of the localized general text, and the result replaces
     * the key, leaving "L " followed by the localized sentence.
     */
    private String getGeneralErrorLocalizedMessages(final String key,
                                                    final String extraKeyMessage,  
                                                    final String locale,
                                                    final Object[] parameters) {
        
        // if it is a general error, parameters[0] need to replace with e.g. ".. {0}" key message
        if (KEY_ERROR_GENERAL_TEXT.equals(key) && StringUtils.isNotEmpty((String) parameters[0])) {
            String parameter = localizeMessage(parameters[0].toString(), locale);
            return extraKeyMessage.replace(key, WorkflowMessageBundleHelper
                    .getWorkflowMessageWithArguments(key, RESOURCE_BUNDLE.getString(key), locale, 
                                                     new Object[]{parameter}));
        } else {
            // Distribution and processing templates hold the raw alarm message after the key, so
            // the tokens embedded in it are localized first, and then the key itself is swapped
            // for its localized text without arguments.
            String localizeValue = localizeMessage(extraKeyMessage, locale);
            return localizeValue.replace(key, WorkflowMessageBundleHelper
                    .getWorkflowMessage(key, RESOURCE_BUNDLE.getString(key), locale));
        }
    }
    
    /**
     * Each listed token found in the text is replaced by its translation for the given locale,
     * with the default-bundle text passed as the default value; text with no tokens comes back
     * unchanged.
     */
    private String localizeMessage(final String extraKeyMessage, final String locale) {
        String message = extraKeyMessage;
        for (String needLocalizeKey : NEED_LOCALIZE_KEYS) {
            if (!message.contains(needLocalizeKey)) {
                continue;
            }
            String defaultValue = RESOURCE_BUNDLE.getString(needLocalizeKey);
            String localizedValue = WorkflowMessageBundleHelper
                    .getWorkflowMessage(needLocalizeKey, defaultValue, locale);
            message = message.replace(needLocalizeKey, localizedValue);
        }

        return message;
    }

    /**
     * Empty strings count as absent. Example: brief null and titleId "T1" give the title-name
     * prefix text followed by T1; with no title at all, the work-order prefix is joined to the
     * work order id.
     */
    private String determineDisplayId(final String titleBrief,
                                      final String titleId,
                                      final String workOrderId) {
        
        if (titleBrief != null && !titleBrief.isEmpty()) {
            return titleBrief;            
        } else if (titleId != null && !titleId.isEmpty()) {
            return RESOURCE_BUNDLE.getString(KEY_TITLE_NAME_PREFIX) + titleId;
        } else {
            return RESOURCE_BUNDLE.getString(KEY_WORK_ORDER_NAME_PREFIX) + workOrderId;
        }
    }

    /**
     * The WorkflowUrl bundle is loaded on each call; its pattern gets the id as {0} and the
     * display id as {1}. A non-empty title id wins over the work order id, while titleBrief plays
     * no part in choosing the link.
     */
    private String getObjectIdLink(String titleId, String workOrderId, String displayId) {
        ResourceBundle workflowUrlBundle = ResourceBundle.getBundle("WorkflowUrl");
        
        if (titleId != null && !titleId.isEmpty()) {
            return MessageFormat.format(workflowUrlBundle.getString(KEY_TITLELINK), titleId, displayId);
        } else {
           return MessageFormat.format(workflowUrlBundle.getString(KEY_WORKORDERLINK), workOrderId, displayId); 
        }
    }

    /**
     * Informational alarms use the task message. Error alarms use the undefined-error text when
     * their message is empty, otherwise the first annotation matching a known category, otherwise
     * the general error text.
     */
    private Map<String, Object> generateErrorMessages(final AlarmNotification alarm, final String objectIdLink) {
        
        // A missing annotations entry leaves this null, and such an error falls through to the
        // general error text.
        Collection<String> annotations = (Collection<String>) alarm.getProcessData().get(VAR_ANNOTATIONS);
        String message = alarm.getMessage();
        AlarmSeverity severity = alarm.getSeverity();

        if (severity == AlarmSeverity.Informational) {         
            // The default text formats the task message with {0} as the link and {1} as the alarm
            // message; the same two values are stored as parameters for the other locales.
            String defaultValue = getFormattedMessage(KEY_TASK_MESSAGE, objectIdLink, message);
            
            return generateLocalizedMessages(KEY_TASK_MESSAGE, 
                                      new String[] {objectIdLink, message},
                                      defaultValue,
                                      "");
            
        } else if (severity == AlarmSeverity.Error) {
            if (StringUtils.isEmpty(message)) {
                // No parameters and no template, so each locale gets the undefined-error message
                // with an empty argument list.
                return generateLocalizedMessages(KEY_ERROR_UNDEFINED,
                                          new String[]{}, 
                                          RESOURCE_BUNDLE.getString(KEY_ERROR_UNDEFINED),
                                          "");
            }

            // the annotation value decides which error message is used
            StringBuilder defaultErrorMessage = new StringBuilder();
            // Every default error text built below starts with the link and a space.
            defaultErrorMessage.append(objectIdLink).append(" "); 
            
            // no Annotations should define as General exception
            if (annotations != null) {
                // The first matching annotation decides and returns at once; later annotations are
                // not examined.
                for (String annotation : annotations) {
                    
                    if (annotation.equalsIgnoreCase(ANNOTATION_DISTRIBUTION)) {
                        // The default text is the category sentence plus the message, with
                        // embedded keys resolved to default-bundle text. The template keeps the
                        // raw key and the raw message so that each locale can translate both.
                        defaultErrorMessage.append(RESOURCE_BUNDLE.getString(KEY_DISTRIBUTION))
                                           .append(" ")
                                           .append(replaceNeedLocalizeKeysWithEnValue(message));
                        return generateLocalizedMessages(KEY_DISTRIBUTION, new String[]{}, 
                                                         defaultErrorMessage.toString(),
                                                         new StringBuilder().append(objectIdLink).append(" ")
                                                                            .append(KEY_DISTRIBUTION).append(" ")
                                                                            .append(message).toString());
                    } else if (annotation.equalsIgnoreCase(ANNOTATION_CONTENT_PROCESSING) 
                            ||annotation.equalsIgnoreCase(ANNOTATION_LOCAL_PROCESSING)) {
                        defaultErrorMessage.append(RESOURCE_BUNDLE.getString(KEY_PROCESSING))
                                           .append(" ")
                                           .append(replaceNeedLocalizeKeysWithEnValue(message));
                        return generateLocalizedMessages(KEY_PROCESSING, new String[]{},
                                                         defaultErrorMessage.toString(),
                                                         new StringBuilder().append(objectIdLink).append(" ")
                                                                            .append(KEY_PROCESSING).append(" ")
                                                                            .append(message).toString());
                    }
                }
            } 
            
            // With no matching category, the message (keys resolved to default-bundle text) fills
            // {0} of the general error pattern.
            defaultErrorMessage.append(getFormattedMessage(KEY_ERROR_GENERAL_TEXT, 
                                                           replaceNeedLocalizeKeysWithEnValue(message)));
            
            // Here the template holds only the link and the key; the raw message reaches the other
            // locales through parameters[0].
            return generateLocalizedMessages(KEY_ERROR_GENERAL_TEXT, new String[] {message},
                                             defaultErrorMessage.toString(), 
                                             new StringBuilder().append(objectIdLink)
                                                                .append(" ")
                                                                .append(KEY_ERROR_GENERAL_TEXT)
                                                                .toString());
        } else {
            return null;
        }
    }
    
    /**
     * An empty or null template is left out of the map, so generateAllLocaleErrorMessage takes its
     * plain formatting path.
     */
    private Map<String, Object> generateLocalizedMessages(final String key, 
                                                          final String[] parameters, 
                                                          final String defaultValue,
                                                          final String extrakeyMessage) {
        
        Map<String, Object> errorMessages = new HashMap<String, Object>();
        errorMessages.put(KEY, key);
        errorMessages.put(PARAMETERS, parameters);
        errorMessages.put(DEFAULT_VALUE, defaultValue);
        if (StringUtils.isNotEmpty(extrakeyMessage)) {
            errorMessages.put(FIELD_LOCALIZED_EXTRAKEY_MESSAGE, extrakeyMessage);
        }

        return errorMessages;
    }
        
    /**
     * Does the same token replacement as localizeMessage but always with the default bundle, for
     * the en_US default text. For example, token.error.loopExceededError inside a message becomes
     * that key's bundle text.
     */
    private String replaceNeedLocalizeKeysWithEnValue(final String message) {
        String value = message;
        for (String needLocalizeKey : NEED_LOCALIZE_KEYS) {
            if (!value.contains(needLocalizeKey)) {
                continue;
            }
            
            value = value.replace(needLocalizeKey, RESOURCE_BUNDLE.getString(needLocalizeKey)) ;
        }
        return value;
    }
    
    /**
     * MessageFormat rules apply, so in bundle patterns a single quote starts quoted text and has
     * to be doubled to appear literally.
     */
    private String getFormattedMessage(final String key, final Object... params) {
        return MessageFormat.format(RESOURCE_BUNDLE.getString(key), params);
    }
}
