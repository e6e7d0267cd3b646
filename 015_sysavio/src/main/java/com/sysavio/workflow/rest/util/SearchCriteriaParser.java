/*
 * Turns a JSON search request into a two-level list of search parameters. The root must be an
 * array, the fields of each object element are joined with AND, and the elements themselves are
 * joined with OR. parseSearchCondition drives the work: getRootArrayNode and expect check node
 * shapes, getCondition maps each field value to a value, list or range parameter, and
 * specialHandleStatus widens a status filter when the same object sets includeInprogress to true.
 * Date-time text is checked, and epoch timestamps are formatted, through a per-thread
 * SimpleDateFormat.
 */
package com.sysavio.workflow.rest.util;

import static com.fasterxml.jackson.databind.node.JsonNodeType.ARRAY;
import static com.fasterxml.jackson.databind.node.JsonNodeType.BOOLEAN;
import static com.fasterxml.jackson.databind.node.JsonNodeType.NUMBER;
import static com.fasterxml.jackson.databind.node.JsonNodeType.OBJECT;
import static com.fasterxml.jackson.databind.node.JsonNodeType.STRING;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.sysavio.workflow.core.ProcessStatus.BRANCHED;
import static com.sysavio.workflow.core.ProcessStatus.BUSY;
import static com.sysavio.workflow.core.ProcessStatus.CREATED;
import static com.sysavio.workflow.core.ProcessStatus.PAUSED;
import static com.sysavio.workflow.core.ProcessStatus.QUEUED;
import static com.sysavio.workflow.core.ProcessStatus.RUNNING;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.driver.search.ListParameter;
import com.sysavio.workflow.driver.search.RangeParameter;
import com.sysavio.workflow.driver.search.SearchParameterBase;
import com.sysavio.workflow.driver.search.ValueParameter;
import com.sysavio.workflow.message.util.StringUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class SearchCriteriaParser {
    /**
     * Statuses merged into a status filter when includeInprogress is true; their order is the
     * order in which the names are added to the resulting list.
     */
    private static final List<ProcessStatus> IN_PROGRESS_STATUS = Lists.newArrayList(CREATED, RUNNING, PAUSED,
            QUEUED, BUSY, BRANCHED);
    /**
     * Request key that switches on the in-progress widening; hasIncludeInprogressField reads it
     * and the field loop skips it, so it never becomes a condition by itself.
     */
    public static final String INCLUDE_INPROGRESS = "includeInprogress";
    /**
     * Keys skipped when turning object fields into conditions; it holds only INCLUDE_INPROGRESS.
     */
    private static Set<String> specialFields = Sets.newHashSet(INCLUDE_INPROGRESS);
    private static ObjectMapper objectMapper = new ObjectMapper();
    /**
     * SimpleDateFormat keeps mutable parsing state, so each thread gets its own instance, created
     * lazily by getSimpleDateFormat.
     */
    private static ThreadLocal<SimpleDateFormat> dateTimeFormat = new ThreadLocal<>();


    /**
     * Example: [{"status":"ERROR","includeInprogress":true},{"name":"x"}] yields two inner lists.
     * The first holds one status ListParameter with CREATED, RUNNING, PAUSED, QUEUED, BUSY,
     * BRANCHED, ERROR, and the second holds a ValueParameter name = x. An empty array yields an
     * empty outer list; an element that is not an object throws IllegalArgumentException.
     */
    public static List<List<SearchParameterBase>> parseSearchCondition(String json) {
        ArrayNode arrayNode = getRootArrayNode(json);
        List<List<SearchParameterBase>> connectedWithOr = Lists.newArrayList();
        for (JsonNode node : arrayNode) {
            ObjectNode item = expect(ObjectNode.class, node);
            List<SearchParameterBase> connectedWithAnd = Lists.newArrayList();
            Iterator<String> iterator = item.fieldNames();
            while (iterator.hasNext()) {
                String fieldName = iterator.next();
                if (specialFields.contains(fieldName)) {
                    continue;
                }
                JsonNode valueNode = item.get(fieldName);
                SearchParameterBase condition = getCondition(fieldName, valueNode);
                // includeInprogress is looked up directly on the object, so it applies whether it
                // appears before or after status in the JSON.
                if ("status".equals(fieldName)) {
                    boolean inProgress = hasIncludeInprogressField(item);
                    condition = specialHandleStatus(condition, inProgress);
                }
                // getCondition returns null for JSON null values, and specialHandleStatus passes
                // that null through, so such fields are dropped rather than matched.
                if (condition != null) {
                    connectedWithAnd.add(condition);
                }
            }
            // An object with no usable fields still adds an empty AND group.
            connectedWithOr.add(connectedWithAnd);
        }
        return connectedWithOr;
    }

    private static ArrayNode getRootArrayNode(String content) {
        // Blank input, unparsable JSON and a root that is not an array all end in
        // IllegalArgumentException.
        checkArgument(StringUtils.isNotBlank(content), "content must has content");
        JsonNode rootNode;
        try {
            rootNode = objectMapper.readTree(content);
        } catch (IOException e) {
            throw new IllegalArgumentException("Parameter format is error.", e);
        }
        return expect(ArrayNode.class, rootNode);
    }

    /**
     * An absent key means false; a present key that is not a JSON boolean, for example the string
     * "true", fails expect with IllegalArgumentException.
     */
    private static boolean hasIncludeInprogressField(ObjectNode item) {
        JsonNode inProgressNode = item.get(INCLUDE_INPROGRESS);
        boolean inProgress;
        if (inProgressNode != null) {
            BooleanNode inProgressBooleanNode = expect(BooleanNode.class, inProgressNode);
            inProgress = inProgressBooleanNode.asBoolean();
        } else {
            inProgress = false;
        }
        return inProgress;
    }

    /**
     * Without the flag, or for a range or null condition, the condition comes back unchanged.
     */
    private static SearchParameterBase specialHandleStatus(SearchParameterBase condition, boolean inProgress) {

        if (!inProgress) {
            return condition;
        }
        if (condition instanceof ValueParameter) {
            ValueParameter valueParameter = (ValueParameter) condition;
            // A fresh list is built on each call, so the add below never modifies the shared
            // IN_PROGRESS_STATUS list.
            List<String> values = IN_PROGRESS_STATUS.stream().map(Enum::name).collect(Collectors.toList());
            // The single value is compared by its text form, so the number 7 becomes "7". If it
            // already names an in-progress status it is not added twice, which leaves six values.
            String value = valueParameter.getValue().toString();
            if (!values.contains(value)) {
                values.add(value);
            }
            ListParameter listParameter = new ListParameter(condition.getFieldName());
            listParameter.setValues(Lists.newArrayList(values));
            return listParameter;
        }
        if (condition instanceof ListParameter) {
            ListParameter listParameter = (ListParameter) condition;
            // This list belongs to the ListParameter and is extended in place, so the same object
            // is returned. Example: ["ERROR","RUNNING"] becomes ERROR, RUNNING, CREATED, PAUSED,
            // QUEUED, BUSY, BRANCHED, because the set skips names already present.
            List<Object> values = listParameter.getValues();
            Set<Object> exists = Sets.newHashSet(values);
            for (ProcessStatus status : IN_PROGRESS_STATUS) {
                String statusName = status.name();
                if (!exists.contains(statusName)) {
                    exists.add(statusName);
                    values.add(statusName);
                }
            }
            return listParameter;

        }
        return condition;
    }

    /**
     * Maps the JSON type of a value to a parameter: an array gives a ListParameter, an object
     * gives a RangeParameter built from from/to, and a string, number or boolean gives a
     * ValueParameter. Any other type, such as null, yields null.
     */
    private static SearchParameterBase getCondition(String fieldName, JsonNode valueNode) {
        SearchParameterBase result = null;
        JsonNodeType valueNodeType = valueNode.getNodeType();
        if (ARRAY == valueNodeType) {
            ArrayNode arrayValueNode = (ArrayNode) valueNode;
            ListParameter listParameter = new ListParameter(fieldName);
            List<Object> values = Lists.newArrayList();
            for (JsonNode itemNode : arrayValueNode) {
                // Only numeric and text items are kept; booleans, nested objects and nulls inside
                // the array are dropped silently, so [1, true, "a"] gives [1, "a"].
                if (itemNode.isNumber()) {
                    values.add(itemNode.numberValue());
                }
                if (itemNode.isTextual()) {
                    values.add(itemNode.textValue());
                }
            }
            listParameter.setValues(values);
            result = listParameter;
        } else if (OBJECT == valueNodeType) {
            ObjectNode objectValueNode = (ObjectNode) valueNode;
            RangeParameter rangeParameter = new RangeParameter(fieldName);
            JsonNode fromValueNode = objectValueNode.get("from");
            JsonNode toValueNode = objectValueNode.get("to");
            // A missing bound, or one that is neither text nor a number, leaves that end of the
            // range unset. Text must match yyyy-MM-dd HH:mm:ss, and numbers are taken as epoch
            // milliseconds.
            if (fromValueNode != null) {
                if (fromValueNode.isTextual()) {
                    rangeParameter.setFrom(getDatetimeString(fromValueNode));
                }
                if (fromValueNode.isNumber()) {
                    Number from = fromValueNode.numberValue();
                    // longValue drops any fraction, so 1000.9 is treated as 1000 ms.
                    long timestamp = from.longValue();
                    String dateTimeString = timestampToDateTimeStr(timestamp);
                    rangeParameter.setFrom(dateTimeString);
                }
            }
            if (toValueNode != null) {
                if (toValueNode.isTextual()) {
                    rangeParameter.setTo(getDatetimeString(toValueNode));
                }
                if (toValueNode.isNumber()) {
                    Number to = toValueNode.numberValue();
                    long timestamp = to.longValue();
                    String dateTimeString = timestampToDateTimeStr(timestamp);
                    rangeParameter.setTo(dateTimeString);
                }
            }
            result = rangeParameter;
        } else if (STRING == valueNodeType || NUMBER == valueNodeType || BOOLEAN == valueNodeType) {
            ValueParameter valueParameter = new ValueParameter(fieldName);
            if (valueNode.isBoolean()) {
                valueParameter.setValue(valueNode.booleanValue());
            }
            if (valueNode.isTextual()) {
                valueParameter.setValue(valueNode.textValue());
            }
            if (valueNode.isNumber()) {
                valueParameter.setValue(valueNode.numberValue());
            }
            result = valueParameter;
        }
        return result;
    }

    /**
     * The parse result is discarded and the original text returned, so validation never reformats
     * the value. A parse failure becomes IllegalArgumentException naming the expected pattern.
     */
    private static String getDatetimeString(JsonNode valueNode) {
        String to = valueNode.textValue();
        try {
            getSimpleDateFormat().parse(to);
            return to;
        } catch (ParseException e) {
            throw new IllegalArgumentException(String.format("the date-time format is not %s, value: %s", "yyyy-MM-dd HH:mm:ss", to));
        }
    }

    private static SimpleDateFormat getSimpleDateFormat() {
        SimpleDateFormat formatter = dateTimeFormat.get();
        if (formatter == null) {
            formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateTimeFormat.set(formatter);
        }
        return formatter;
    }

    /**
     * Date(long) reads milliseconds since the epoch and the formatter uses the JVM default time
     * zone, so 0 gives 1970-01-01 00:00:00 only when that zone is UTC.
     */
    private static String timestampToDateTimeStr(long timestamp) {
        Date date = new Date(timestamp);
        return getSimpleDateFormat().format(date);
    }

    /**
     * Checks the node's runtime class against the expected type. Null arguments raise
     * NullPointerException and a mismatch raises IllegalArgumentException quoting the node; only
     * after both checks is the unchecked cast done.
     */
    private static <T extends JsonNode> T expect(Class<T> expected, JsonNode jsonNode) {
        checkNotNull(expected, "expected is null");
        checkNotNull(jsonNode, "jsonNode is null");
        boolean assignableFrom = expected.isAssignableFrom(jsonNode.getClass());
        checkArgument(assignableFrom, String.format("expected %s but not, node: %s", expected.getSimpleName(), jsonNode));
        return (T) jsonNode;
    }


}
