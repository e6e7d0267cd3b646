/*
 * Turns workflow processes into JSON documents for an ElasticSearch index named "wfs" and rebuilds
 * WFSearchResult objects from search hits. A process or an existing search result is flattened
 * into an XContentBuilder by one of the two addSearchFields overloads, and the builder is then
 * passed to trySaving or savingNoWait, which index it under the caller's id. On the read side,
 * addResultProperties limits the fetched source to the known mapping fields, and convert maps each
 * hit back into a result with its root token and variables. The singleton reads the default and
 * custom mapping field lists once, when the class loads, and both directions rely on those lists
 * so that custom fields are written and read under the same names.
 */
package com.sysavio.workflow.driver.search.elasticsearch;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.CaseFormat;
import com.google.common.collect.Lists;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.core.WFToken;
import com.sysavio.workflow.core.WFVariable;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.core.graph.NodeVisitor;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.util.Configuration;
import com.sysavio.workflow.driver.internal.ConfFolder;
import com.sysavio.workflow.driver.template.ITemplateService;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.elasticsearch.action.delete.DeleteRequestBuilder;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.search.SearchHit;
import org.jbpm.context.exe.TokenVariableMap;
import org.jbpm.context.exe.variableinstance.DateInstance;
import org.jbpm.context.exe.variableinstance.StringInstance;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.SuperState;
import org.jbpm.graph.exe.Token;
import org.springframework.util.Assert;

/**
 * Helper class that's responsible for creating ElasticSearch record from a
 * WorkflowProcess. The records also include all information needed to restore
 * a WFSearchResult object.
 */
public class WfsEsProcessHelper {

    /**
     * Log4j logger shared by every method; indexing and parsing failures are logged here and never
     * rethrown.
     */
    private static final Logger LOGGER = Logger.getLogger(WfsEsProcessHelper.class);
    /**
     * Marker for a missing or unparseable numeric id; isValidId treats any value above it as
     * present, so 0 counts as valid.
     */
    private static final int INVALID_ID = -1;

    /**
     * Process variable names for the licence window; when written, they are renamed to the index
     * keys licenseStart and licenseEnd.
     */
    private static final String LICENSING_WINDOW_START = "licensingWindowStart";
    private static final String LICENSING_WINDOW_END = "licensingWindowEnd";

    // Legacy keys for older jBPM calls
    private static final String LICENSE_START_LEGACY_KEY = "license_start";
    /**
     * Together with the key above, an extra name under which convert copies licence dates back
     * into a result.
     */
    private static final String LICENSE_END_LEGACY_KEY = "license_end";

    /**
     * Variable names that are stored in the index under the same key, in both write paths and in
     * convert.
     */
    private static final String LAST_ALLOCATED_RESOURCE_VARIABLE = "_last_allocated_resource";
    private static final String HOST_ADDRESS_VARIABLE = "_host_address";

    /**
     * Created eagerly when the class loads, so the mapping files are read once, before any caller
     * can use the helper.
     */
    private static WfsEsProcessHelper instance = new WfsEsProcessHelper();
    /**
     * Classpath resource whose "properties" field names become defaultMappingFields.
     */
    private static final String DEFAULT_MAPPING_FILE = "com/sysavio/workflow/driver/search/elasticsearch/wfs_index.json";
    /**
     * Optional file in the workflow configuration folder; if it is absent, customMappingFields
     * stays empty.
     */
    private static final String CUSTOM_MAPPING_FILE = "custom_wfs_mappings.json";

    /**
     * Milliseconds that trySaving waits in actionGet before it treats the index call as failed.
     */
    private int connectionTimeout = 3000;
    /**
     * Field names from the default mapping; it is filled before customMappingFields so that
     * duplicate checks see it first.
     */
    private List<String> defaultMappingFields = new ArrayList<String>();
    /**
     * Extra field names that are written when a matching variable exists and that always come back
     * as variables in convert.
     */
    private List<String> customMappingFields = new ArrayList<String>();

    // Loads the default and custom mapping fields once for the singleton
    private WfsEsProcessHelper() {
        // Fills both lists before getInstance can return the object; any later change to the
        // mapping files has no effect until the class is loaded again.
        initializeMappingFields();
    }

    /**
     * Get the singleton instance.
     *
     * @return the single instance of the helper.
     */
    public static WfsEsProcessHelper getInstance() {
        // Returns the eagerly built instance, so no lazy creation or locking is needed.
        return instance;
    }

    /**
     * Creates a JSON object that contains all fields to be indexed in
     * ElasticSearch.
     *
     * @param process WorkflowProcess instance.
     * @return a JSON object
     */
    public XContentBuilder createProcess(WorkflowProcess process) throws IOException {
        // Rejects null processes, ids below 1 and processes without a root token, because
        // addSearchFields reads the root token on nearly every line.
        if (process == null || process.getId() < 1 || process.getRootToken() == null) {
            throw new IllegalArgumentException("Process appears to be invalid");
        }
        XContentBuilder builder = XContentFactory.jsonBuilder();
        // Pretty printing only changes the layout of the JSON; the indexed fields stay the same.
        builder.prettyPrint();
        builder.startObject();
        addSearchFields(builder, process);
        builder.endObject();
        return builder;
    }

    /**
     * Creates a JSON object that contains allowed GUI fields to be indexed in
     * ElasticSearch.
     *
     * @param process WorkflowProcess instance.
     */
    public XContentBuilder createGUIParitalUpdateBuilder(WorkflowProcess process) throws IOException {
        // Builds a partial document holding only priority and note, for an update that changes
        // just those fields. It performs no validation, so a null process fails with an exception
        // here.
        XContentBuilder builder = XContentFactory.jsonBuilder();
        builder.startObject();
        addSearchableField(builder, "priority", process.getPriority());
        addSearchableField(builder, "note", process.getFormatedNotes());
        builder.endObject();
        return builder;
    }

    /**
     * Create builder from WFSearchResult instance. Note that we are not
     * including the complete set of attributes here.
     *
     * @param wfsResult WFSearchResult instance.
     * @return a JSON object
     */
    public XContentBuilder createBuilder(WFSearchResult wfsResult) throws IOException {
        // Requires a positive process id and root token id; a result without a token fails with an
        // exception during this check rather than with the message below.
        if (wfsResult == null || wfsResult.getProcessId() < 1 || wfsResult.getToken().getTokenId() < 1) {
            throw new IllegalArgumentException("WFSearchResult appears to be invalid");
        }
        XContentBuilder builder = XContentFactory.jsonBuilder();
        builder.prettyPrint();
        builder.startObject();
        addSearchFields(builder, wfsResult);
        builder.endObject();
        return builder;
    }

    /**
     * Tries to index in a blocking way. For non-blocking, try savingNoWait.
     */
    public boolean trySaving(final String id, final XContentBuilder source, final TransportClient client) {
        // A missing client is reported as a failed save instead of throwing, so callers only need
        // to check the boolean.
        if (client == null) {
            LOGGER.error("Could not index process " + id + ". ElasticSearch client is not initialized.");
            return false;
        }

        try {
            IndexRequestBuilder bld = client.prepareIndex("wfs", "_doc", id);
            bld.setSource(source);
            // Blocks for at most connectionTimeout milliseconds; a timeout or a rejection from the
            // cluster lands in the catch block below and returns false.
            bld.execute().actionGet(connectionTimeout);
            return true;
        } catch (Exception e) {
            LOGGER.error("Could not index process " + id, e);
            return false;
        }
    }

    /**
     * Attempts to index the information to ElasticSearch in a non-blocking
     * way.
     *
     * @param id     The id of the proces instance
     * @param source Containing information to index
     * @param client the ElasticSearch client.
     * @return true is the indexing ran successfully, false otherwise.
     */
    public boolean savingNoWait(final String id, final XContentBuilder source, final TransportClient client) {
        // Same guard as trySaving: a null client yields false and a log entry.
        if (client == null) {
            LOGGER.error("Could not index process " + id + ". ElasticSearch client is not initialized.");
            return false;
        }

        try {
            IndexRequestBuilder bld = client.prepareIndex("wfs", "_doc", id);
            bld.setSource(source);
            // Only dispatches the request; true means no exception occurred while submitting it,
            // not that the document was stored.
            bld.execute();
            return true;
        } catch (Exception e) {
            LOGGER.error("Could not index process " + id, e);
            return false;
        }
    }

    /**
     * Delete process in ES.
     */
    public boolean tryDeleting(final String id, final TransportClient client) {
        // A null client makes the delete report failure without touching the cluster.
        if (client == null) {
            LOGGER.error("Could not index process " + id + ". ElasticSearch client is not initialized.");
            return false;
        }
        try {
            DeleteRequestBuilder bld = client.prepareDelete("wfs", "_doc", id);
            // Waits up to a fixed 3000 milliseconds, written as a literal here rather than read
            // from connectionTimeout.
            bld.execute().actionGet(3000);
            return true;
        } catch (Exception e) {
            LOGGER.error("Could not delete process " + id, e);
            return false;
        }
    }

    /**
     * Writes a document from an already-built search result, using the same keys as the
     * process-based overload so that convert can read either back.
     */
    private void addSearchFields(XContentBuilder bldr, WFSearchResult wfsResult) {
        Map<String, WFVariable> variables = wfsResult.getVariables();

        addSearchableField(bldr, "id", wfsResult.getProcessId());
        // The template id is only known through the variable map here; a non-numeric value makes
        // Long.valueOf throw out of this method.
        if (variables.get("templateId") != null) {
            addSearchableField(bldr, "templateId", Long.valueOf(variables.get("templateId").getValue()));
        }
        addSearchableField(bldr, "templateName", wfsResult.getProcessDefinitionName());
        // The token stores status and priority as ordinals, and they are written as enum
        // constants; getStatusField and convert turn the names back into ordinals.
        addSearchableField(bldr, "adminStatus", ProcessStatus.values()[wfsResult.getToken().getAdministrativeStatus()]);
        addSearchableField(bldr, "status", ProcessStatus.values()[wfsResult.getToken().getOperationalStatus()]);
        addSearchableField(bldr, "priority", ProcessPriority.values()[wfsResult.getPriority()]);
        addSearchableField(bldr, "createId", wfsResult.getCreateId().toString());

        // A missing or unconvertible value becomes INVALID_ID, and the field is then left out
        // entirely instead of being indexed as -1.
        long providerId = getLongField(variables, "providerId");
        if(isValidId(providerId)) {
            addSearchableField(bldr, "providerId", providerId);
        }

        long titleId = getLongField(variables, "titleId");
        if(isValidId(titleId)) {
            addSearchableField(bldr, "titleId", titleId);
        }

        addSearchableField(bldr, "isActive", Boolean.valueOf(wfsResult.getIsActive()));
        addSearchableField(bldr, "currentTask", wfsResult.getToken().getNodeName());
        addSearchableField(bldr, "startTime", wfsResult.getToken().getStartTime());
        addSearchableField(bldr, "endTime", wfsResult.getToken().getEndTime());
        addSearchableField(bldr, "superProcessTokenId", wfsResult.getSuperProcessTokenId());
        // True when the token has at least one child; convert rebuilds at least two placeholder
        // children from this flag.
        addSearchableField(bldr, "hasChildren", wfsResult.getToken().getAllChildren().size() > 0);
        addSearchableField(bldr, "hasFailedBranch", wfsResult.isHasFailedBranch());
        addSearchableField(bldr, "rootTokenId", wfsResult.getToken().getTokenId());

        if (wfsResult.getToken().getErrorTime() != null) {
            addSearchableField(bldr, "errorTime", wfsResult.getToken().getErrorTime());
        }
        if (wfsResult.getToken().getErrorComment() != null && !wfsResult.getToken().getErrorComment().isEmpty()) {
            addSearchableField(bldr, "errorComment", wfsResult.getToken().getErrorComment());
        }
        // Error category ordinal 0 is never written; only positive ordinals are added to the
        // document.
        if (wfsResult.getToken().getErrorType() > 0) {
            addSearchableField(bldr, "errorType", ErrorCategory.values()[wfsResult.getToken().getErrorType()]);
        }
        addSearchableField(bldr, "parentProcessId", wfsResult.getParentProcessId());
        addSearchableField(bldr, LAST_ALLOCATED_RESOURCE_VARIABLE, variables.get(LAST_ALLOCATED_RESOURCE_VARIABLE));
        addSearchableField(bldr, HOST_ADDRESS_VARIABLE, variables.get(HOST_ADDRESS_VARIABLE));

        // Writes a custom field only when the result carries a variable of that name; absent
        // fields are simply missing from the document.
        for (String field : customMappingFields) {
            if (variables.get(field) != null) {
                addSearchableField(bldr, field, variables.get(field));
            }
        }
    }

    /**
     * Accepts any id above -1, so 0 passes; the name of the parameter does not limit which id is
     * checked.
     */
    private boolean isValidId(long providerId) {
        return providerId > INVALID_ID;
    }

    /**
     * Looks up a variable and converts its value with Configuration.toLong, passing INVALID_ID as
     * the default; an absent key also yields INVALID_ID.
     */
    private long getLongField(Map<String, WFVariable> variables, String key) {
        if(variables.containsKey(key)) {
            return Configuration.toLong(variables.get(key).getValue(), INVALID_ID);
        }
        return INVALID_ID;
    }

    /**
     * Writes a document from a live process, reading variables from the root token's variable map
     * and status details from the root token itself.
     */
    private void addSearchFields(XContentBuilder bldr, WorkflowProcess proc) {
        addSearchableField(bldr, "id", proc.getId());
        addSearchableField(bldr, "templateId", proc.getProcessDefinition().getId());
        addSearchableField(bldr, "templateName", proc.getProcessDefinition().getFullName());
        addSearchableField(bldr, "adminStatus", proc.getRootToken().getRequestedStatus());
        addSearchableField(bldr, "status", proc.getRootToken().getStatus());
        addSearchableField(bldr, "priority", proc.getPriority());
        addSearchableField(bldr, "note", proc.getFormatedNotes());
        addSearchableField(bldr, "createId", proc.getCreateId());
        TokenVariableMap tMap = proc.getContextInstance().getOrCreateTokenVariableMap(proc.getRootToken());
        // Copies the key set into a LinkedHashSet, which keeps the map's iteration order while the
        // loop reads values through the map.
        Set<String> tMapLocal = new LinkedHashSet<>(tMap.getVariables().keySet());
        String varName = StringUtils.EMPTY;
        for (Iterator<String> it = tMapLocal.iterator(); it.hasNext();) {
            varName = it.next();
            // Exact-case matches for these three names, while ingestTemplate and the two
            // underscore variables further down match in any case.
            if ("providerId".equals(varName)) {
                addSearchableField(bldr, "providerId", tMap.getVariableInstance(varName).getValue());
                continue;
            }
            if ("titleId".equals(varName)) {
                addSearchableField(bldr, "titleId", tMap.getVariableInstance(varName).getValue());
                continue;
            }
            if ("titleBrief".equals(varName)) {
                addSearchableField(bldr, "titleBrief", tMap.getVariableInstance(varName).getValue());
                continue;
            }
            // Licence window variables go through addDateField, which accepts either Date or
            // String values and writes nothing if no date results.
            if (LICENSING_WINDOW_START.equals(varName)) {
                addDateField(tMap, bldr, "licenseStart", varName);
                continue;
            }
            if (LICENSING_WINDOW_END.equals(varName)) {
                addDateField(tMap, bldr, "licenseEnd", varName);
                continue;
            }
            if ("ingestTemplate".equalsIgnoreCase(varName)) {
                addSearchableField(bldr, "ingestTemplate", tMap.getVariableInstance(varName).getValue());
                continue;
            }
            if (LAST_ALLOCATED_RESOURCE_VARIABLE.equalsIgnoreCase(varName)) {
                addSearchableField(bldr, LAST_ALLOCATED_RESOURCE_VARIABLE, tMap.getVariableInstance(varName).getValue());
                continue;
            }
            if (HOST_ADDRESS_VARIABLE.equalsIgnoreCase(varName)) {
                addSearchableField(bldr, HOST_ADDRESS_VARIABLE, tMap.getVariableInstance(varName).getValue());
                continue;
            }
            // Add Custom Variable
            if (customMappingFields.contains(varName)) {
                addSearchableField(bldr, varName, tMap.getVariableInstance(varName).getValue());
                continue;
            }
        }
        addSearchableField(bldr, "isActive", proc.isActive());
        addSearchableField(bldr, "currentTask", proc.getRootToken().getCurrentNode().getName());
        if (proc.getStart() != null) {
            addSearchableField(bldr, "startTime", proc.getStart());
        }
        if (proc.getEnd() != null) {
            addSearchableField(bldr, "endTime", proc.getEnd());
        }
        // Writes an explicit null when the process has no super-process token, so the key is
        // always present in the document.
        if (proc.getSuperProcessToken() != null) {
            addSearchableField(bldr, "superProcessTokenId", proc.getSuperProcessToken().getId());
        } else {
            addSearchableField(bldr, "superProcessTokenId", null);
        }

        // The failed-branch check only runs when the root token has children; otherwise both flags
        // are written as false.
        if (proc.getRootToken().getChildren() != null && proc.getRootToken().getChildren().size() > 0) {
            addSearchableField(bldr, "hasChildren", true);

            boolean failed = false;
            for (CustomToken token : proc.findAllTokens()) {
                // A branch counts as failed only if a non-root token is in ERROR while the root is
                // BRANCHED. For example, one child in ERROR under a root in RUNNING still gives
                // false.
                if (!token.isRoot() && token.getStatus() == ProcessStatus.ERROR
                        && proc.getRootToken().getStatus() == ProcessStatus.BRANCHED) {
                    failed = true;
                }
            }
            addSearchableField(bldr, "hasFailedBranch", failed);
        } else {
            addSearchableField(bldr, "hasChildren", false);
            addSearchableField(bldr, "hasFailedBranch", false);
        }

        addSearchableField(bldr, "rootTokenId", proc.getRootToken().getId());

        // The error time, comment and category are written together, and only when error details
        // exist.
        if (proc.getRootToken().getErrorDetails() != null) {
            addSearchableField(bldr, "errorTime", proc.getRootToken().getErrorDetails().getTime());
            addSearchableField(bldr, "errorComment", proc.getRootToken().getErrorDetails().getMessage());
            addSearchableField(bldr, "errorType", proc.getRootToken().getErrorDetails().getCategory());
        }
        Token token = proc.getSuperProcessToken();
        // The parent process id is 0 when there is no super-process token, and convert reads it
        // back with 0 as the default.
        addSearchableField(bldr, "parentProcessId", token == null ? 0 : token.getProcessInstance().getId());
    }

    /**
     * Resolves the variable to a Date: Date instances are used directly, and String instances are
     * parsed in UTC. Any other type, an empty string or a parse failure leaves dtVal null, and the
     * field is skipped.
     */
    private void addDateField(final TokenVariableMap tMap, XContentBuilder bldr, String key, final String varName) {
        Date dtVal = null;
        if (tMap.getVariableInstance(varName) instanceof DateInstance) {
            dtVal = (Date) tMap.getVariableInstance(varName).getValue();
        } else if (tMap.getVariableInstance(varName) instanceof StringInstance) {
            dtVal = convertTitleStringToDate((String) tMap.getVariableInstance(varName).getValue());
        }
        if (dtVal != null) {
            addSearchableField(bldr, key, dtVal);
        }
    }

    /**
     * Writes titleId, titleBrief and providerId, each taken first from a camelCase variable name
     * matched in any case and then from its lower_underscore form. All three keys are always
     * written, with null where no variable matched.
     */
    public void addNormalizedVarSearchField(XContentBuilder bldr, final TokenVariableMap tMap, Set<String> tMapLocal) {
        String[] normalizedVar = null;
        normalizedVar = new String[]{"titleId", "titleBrief", "providerId"};

        Object[] normalizedVals = new Object[normalizedVar.length];
        String varName = StringUtils.EMPTY;
        // First pass: the camelCase name is matched in any case, and if several variable names
        // match, the one iterated last wins.
        for (Iterator<String> it = tMapLocal.iterator(); it.hasNext();) {
            varName = it.next();
            for (int i = 0; i < normalizedVar.length; i++) {
                if (normalizedVar[i].equalsIgnoreCase(varName)) {
                    normalizedVals[i] = tMap.getVariableInstance(varName).getValue();
                }
            }
        }

        // Second pass fills only slots still empty. For example, titleId becomes title_id through
        // CaseFormat, so a variable named title_id is used only when no titleId-like name was
        // found in the first pass.
        for (Iterator<String> it = tMapLocal.iterator(); it.hasNext();) {
            varName = it.next();
            for (int i = 0; i < normalizedVar.length; i++) {
                String key = CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, normalizedVar[i]);
                if ((normalizedVals[i] == null) && key.equalsIgnoreCase(varName)) {
                    normalizedVals[i] = tMap.getVariableInstance(varName).getValue();
                }
            }
        }

        for (int i = 0; i < normalizedVar.length; i++) {
            addSearchableField(bldr, normalizedVar[i], normalizedVals[i]);
        }
    }

    private Date convertTitleStringToDate(String date) {
        Date retVal = null;
        // Null or empty input returns null without a parse attempt, and a ParseException is logged
        // and also returns null.
        if (date != null && !date.isEmpty()) {
            try {
                // The format object is obtained from WfsEsParameters for the given string and
                // fixed to UTC, so the parsed instant does not depend on the server's time zone.
                retVal = WfsEsParameters.getUTCFormat(date, TimeZone.getTimeZone("UTC")).parse(date);
            } catch (ParseException e) {
                LOGGER.warn("Date received from Title Service [" + date + "] is not in correct format. Expected format :" + "yyyy-MM-dd", e);
            }
        }
        return retVal;
    }

    /**
     * Adds a field to the builder. Date values are passed on as a fresh copy
     * of the date.
     *
     * @param bldr
     * @param key
     * @param value
     */
    private void addSearchableField(XContentBuilder bldr, final String key, final Object value) {
        // Every field write goes through here; any builder exception is logged and swallowed, so
        // one bad value drops only that key and the rest of the document is still built.
        try {
            Object localValue = value;
            // Copies a Date into a new instance before passing it to the builder, as the method
            // comment states.
            if (value != null && value instanceof Date) {
                localValue = new Date(Date.class.cast(value).getTime());
            }
            bldr.field(key, localValue);
        } catch (Exception ex) {
            LOGGER.error("Cannot add a date field: " + key + " for " + value, ex);
        }
    }

    /**
     * Restricts the returned _source to the default fields followed by the custom fields; nothing
     * is excluded, because the exclude list is null.
     */
    public void addResultProperties(SearchRequestBuilder bld) {
        List<String> all = Lists.newArrayList();
        all.addAll(defaultMappingFields);
        all.addAll(customMappingFields);
        bld.setFetchSource(all.toArray(new String[0]), null);
    }

    /**
     * Reads from the hit's source map, so only fields that came back in _source are visible; a
     * missing key yields null.
     */
    private Object fetchValue(SearchHit hit, final String fieldName) {
        return hit.getSourceAsMap().get(fieldName);
    }

    /**
     * A missing or unconvertible value becomes 0, so an absent id and an id of 0 look the same to
     * convert.
     */
    public long getLongField(SearchHit hit, final String fieldName) {
        Object value = fetchValue(hit, fieldName);
        return Configuration.toLong(value, 0l);
    }

    /**
     * A missing field becomes the empty string, which convert checks with isEmpty to decide
     * whether to set optional values.
     */
    public String getStringField(SearchHit hit, final String fieldName) {
        Object value = fetchValue(hit, fieldName);
        return value == null ? "" : value.toString();
    }

    /**
     * Blank gives -1; otherwise the stored enum name is turned back into its ordinal, and an
     * unknown name makes valueOf throw.
     */
    public int getStatusField(SearchHit hit, final String fieldName) {
        String value = getStringField(hit, fieldName);
        return StringUtils.isBlank(value) ? -1 : ProcessStatus.valueOf(value).ordinal();
    }

    public int getIntField(SearchHit hit, final String fieldName) {
        Object value = fetchValue(hit, fieldName);
        return Configuration.toInteger(value, 0);
    }

    /**
     * Returns null for a missing field, but a value that cannot be parsed throws ParseException to
     * the caller.
     */
    public Date getDateField(SearchHit hit, final String fieldName) throws ParseException {
        Object value = fetchValue(hit, fieldName);
        return value == null ? null : WfsEsParameters.getUTCFormat(value.toString(), TimeZone.getTimeZone("UTC")).parse(value.toString());
    }

    /**
     * A missing or unconvertible value becomes false.
     */
    public boolean getBooleanField(SearchHit hit, final String fieldName) {
        Object value = fetchValue(hit, fieldName);
        return Configuration.toBoolean(value, false);
    }

    /*
     * Builds search object out of search hit:
     */
    public WFSearchResult convert(SearchHit hit, final long totalCount) {
        // A null hit fails immediately with Spring's IllegalArgumentException, before any field is
        // read.
        Assert.notNull(hit, "SearchHit is null");

        WFSearchResult result = new WFSearchResult();

        result.setProcessId(getLongField(hit, "id"));

        // Named priorities map to fixed numbers, for example "high" in any case gives 15. Other
        // names go through ProcessPriority.valueOf on the string exactly as stored, and an unknown
        // name throws out of convert.
        if (!getStringField(hit, "priority").isEmpty()) {
            String priority = getStringField(hit, "priority");
            switch (priority.toUpperCase()) {
                case "LOWEST":
                    result.setPriority(0);
                    break;
                case "LOW":
                    result.setPriority(5);
                    break;
                case "NORMAL":
                    result.setPriority(10);
                    break;
                case "HIGH":
                    result.setPriority(15);
                    break;
                case "HIGHEST":
                    result.setPriority(19);
                    break;
                default:
                    ProcessPriority prioryType = ProcessPriority.valueOf(priority);
                    if (prioryType != null) {
                        result.setPriority(prioryType.ordinal());
                    }
                    break;
            }
        }

        String note = getStringField(hit, "note");
        if (!note.isEmpty()) {
            result.setNote(note);
        }

        String creatId = getStringField(hit, "createId");
        if (!creatId.isEmpty()) {
            result.setCreateId(creatId);
        }

        String superProcessToken = getStringField(hit, "superProcessTokenId");

        // The super-process token id is set only when the stored value is not empty; an explicit
        // null in the document comes back as an absent value.
        if (!superProcessToken.isEmpty()) {
            result.setSuperProcessTokenId(getLongField(hit, "superProcessTokenId"));
        }

        boolean hasFailedBranch = getBooleanField(hit, "hasFailedBranch");
        result.setHasFailedBranch(hasFailedBranch);

        WFToken rootToken = new WFToken();
        rootToken.setTokenId(getLongField(hit, "rootTokenId"));
        rootToken.setProcessId(result.getProcessId());
        // Status fields missing from the hit become -1, which keeps them apart from ordinal 0.
        rootToken.setAdministrativeStatus(getStatusField(hit, "adminStatus"));
        rootToken.setOperationalStatus(getStatusField(hit, "status"));
        rootToken.setNodeName(getStringField(hit, "currentTask"));

        // All date and error fields share one try block, so a failure in an earlier field leaves
        // the later fields of this block unset, and only a warning is logged.
        try {
            rootToken.setStartTime(getDateField(hit, "startTime"));
            rootToken.setEndTime(getDateField(hit, "endTime"));
            rootToken.setErrorTime(getDateField(hit, "errorTime"));
            rootToken.setErrorComment(getStringField(hit, "errorComment"));
            if (!getStringField(hit, "errorType").isEmpty()) {
                rootToken.setErrorType(ErrorCategory.valueOf(getStringField(hit, "errorType")).ordinal());
            }
        } catch (Exception e) {
            LOGGER.warn("Unknown error to update token status", e);
        }

        result.setToken(rootToken);
        // titleId, titleBrief, isActive, templateId and providerId are always added as variables,
        // holding the empty string when the field is missing from the hit.
        WFVariable titleId = new WFVariable();
        titleId.setName("titleId");
        titleId.addValue(getStringField(hit, "titleId"));
        result.addVariable(titleId);

        WFVariable titleBrief = new WFVariable();
        titleBrief.setName("titleBrief");
        titleBrief.addValue(getStringField(hit, "titleBrief"));
        result.addVariable(titleBrief);

        String selectorKey = getStringField(hit, "ingestTemplate");
        if (selectorKey != null && !selectorKey.isEmpty()) {
            WFVariable ingestTemplate = new WFVariable();
            ingestTemplate.setName("ingestTemplate");
            ingestTemplate.addValue(selectorKey);
            result.addVariable(ingestTemplate);
        }

        WFVariable isActive = new WFVariable();
        isActive.setName("isActive");
        String isActiveStr = getStringField(hit, "isActive");
        isActive.addValue(isActiveStr);
        result.addVariable(isActive);
        // isActive is kept both as a variable and as the result's own string property, both with
        // the same raw text.
        result.setIsActive(isActiveStr);

        WFVariable templateId = new WFVariable();
        templateId.setName("templateId");
        templateId.addValue(getStringField(hit, "templateId"));
        result.addVariable(templateId);

        // Each licence date is exposed under three variable names, licenseStart,
        // licensingWindowStart and license_start, all holding the same UTC text.
        try {
            Date licenseStartDate = getDateField(hit, "licenseStart");
            if (licenseStartDate != null) {
                // Re-reads and re-parses the hit field through getFormatedDateField, while the end
                // date below formats the date already parsed; both give the same pattern.
                String licenseStartStr = getFormatedDateField(hit, "licenseStart");
                WFVariable licenseStart = new WFVariable();
                licenseStart.setName("licenseStart");
                licenseStart.addValue(licenseStartStr);
                result.addVariable(licenseStart);
                // add backward compatibility
                WFVariable licenseStart1 = new WFVariable();
                licenseStart1.setName(LICENSING_WINDOW_START);
                licenseStart1.addValue(licenseStartStr);
                result.addVariable(licenseStart1);

                // support for older jBPM calls
                WFVariable licenseStart2 = new WFVariable();
                licenseStart2.setName(LICENSE_START_LEGACY_KEY);
                licenseStart2.addValue(licenseStartStr);
                result.addVariable(licenseStart2);
            }
        } catch (Exception e) {
            LOGGER.warn("Could not parse license start date", e);
        }

        try {
            // A separate try block, so an unparseable end date does not discard a start date that
            // was already added.
            Date licenseEndDate = getDateField(hit, "licenseEnd");
            if (licenseEndDate != null) {
                String licenseEndStr = getFormatedDate(licenseEndDate);
                WFVariable licenseEnd = new WFVariable();
                licenseEnd.setName("licenseEnd");
                licenseEnd.addValue(licenseEndStr);
                result.addVariable(licenseEnd);
                // add backward compatibility
                WFVariable licenseEnd1 = new WFVariable();
                licenseEnd1.setName(LICENSING_WINDOW_END);
                licenseEnd1.addValue(licenseEndStr);
                result.addVariable(licenseEnd1);

                // support for older jBPM calls
                WFVariable licenseEnd2 = new WFVariable();
                licenseEnd2.setName(LICENSE_END_LEGACY_KEY);
                licenseEnd2.addValue(licenseEndStr);
                result.addVariable(licenseEnd2);
            }
        } catch (Exception e) {
            LOGGER.warn("Could not parse license end date", e);
        }

        WFVariable providerId = new WFVariable();
        providerId.setName("providerId");
        providerId.addValue(getStringField(hit, "providerId"));
        result.addVariable(providerId);

        // The index stores only a flag, so placeholder children are created to make child checks
        // on the result work. The loop adds empty tokens until the token reports more than one
        // child; starting from none, it adds two.
        if (getBooleanField(hit, "hasChildren")) {
            result.addChild(new WFSearchResult());
            while (result.getToken().getAllChildren().size() <= 1) {
                result.getToken().addChild(new WFToken());
            }
        }

        // Must be set before setNodeName below, which looks the template up by this name.
        result.setProcessDefinitionName(getStringField(hit, "templateName"));

        WFVariable lastAllocatedResource = new WFVariable();
        lastAllocatedResource.setName(LAST_ALLOCATED_RESOURCE_VARIABLE);
        lastAllocatedResource.addValue(getStringField(hit, LAST_ALLOCATED_RESOURCE_VARIABLE));
        result.addVariable(lastAllocatedResource);

        WFVariable hostAddress = new WFVariable();
        hostAddress.setName(HOST_ADDRESS_VARIABLE);
        hostAddress.addValue(getStringField(hit, HOST_ADDRESS_VARIABLE));
        result.addVariable(hostAddress);

        // Add the Custom Mapping Fields.
        for (String field : customMappingFields) {
            WFVariable variable = new WFVariable();
            variable.setName(field);
            variable.addValue(getStringField(hit, field));
            result.addVariable(variable);
        }
        result.setSearchResultCount(totalCount);
        // Runs after the token's node name has been filled, because it may replace that name with
        // the name of the enclosing super state.
        setNodeName(result.getProcessDefinitionName(), result.getToken());
        result.setParentProcessId(getLongField(hit, "parentProcessId"));
        return result;
    }

    private String getFormatedDateField(SearchHit hit, final String key) throws ParseException {
        return getFormatedDate(getDateField(hit, key));
    }

    private String getFormatedDate(Date date) throws ParseException {
        // A new SimpleDateFormat on every call, since instances of that class are not thread-safe
        // and this singleton is shared. Output has millisecond precision in UTC with a literal Z
        // suffix.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Replaces the token's node name with the name of the enclosing super
     * state, looked up from the template.
     *
     * @param templateName
     * @param token
     */
    private void setNodeName(String templateName, final WFToken token) {
        // The template service comes from the default ServiceRegistry; a template name with no
        // match leaves the token's node name unchanged.
        ITemplateService templateService = ServiceRegistry.getDefault().lookup(ITemplateService.class);
        WorkflowTemplate template = templateService.getTemplateByFullName(templateName);
        if (template == null) {
            return;
        }

        template.breadthFirstTraversal(new NodeVisitor() {

            @Override
            public void visit(Node node) {
                // The name is updated inside the visitor, so super states visited later are
                // checked against the new name rather than the original task name.
                if (node instanceof SuperState) {
                    Node currentNode = ((SuperState) node).getNode(token.getNodeName());
                    if (currentNode != null) {
                        token.setNodeName(node.getName());
                    }
                }
            }
        });
    }

    /**
     * Loads default fields first and then custom ones. Because addMappingFields checks both lists,
     * a custom field that repeats a default name is skipped with a warning.
     */
    private void initializeMappingFields() {
        InputStream defaultMappingInputStream = null;
        try {
            defaultMappingInputStream = this.getClass().getClassLoader().getResourceAsStream(DEFAULT_MAPPING_FILE);
            addMappingFields(defaultMappingInputStream, defaultMappingFields);
        } finally {
            IOUtils.closeQuietly(defaultMappingInputStream);
        }

        InputStream customMappingInputStream = null;
        String file = ConfFolder.getWFConfFolder() + "/" + CUSTOM_MAPPING_FILE;
        try {
            // A missing custom file is expected and logged only at debug level;
            // customMappingFields then stays empty.
            customMappingInputStream = new FileInputStream(file);
            addMappingFields(customMappingInputStream, customMappingFields);

        } catch (FileNotFoundException e) {
            LOGGER.debug(file + " is not found." + e.getMessage());
        } finally {
            IOUtils.closeQuietly(customMappingInputStream);
        }
    }

    private void addMappingFields(InputStream is, List<String> mappingFields) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode root = objectMapper.readTree(is);
            // Takes the field names of the first "properties" object found anywhere in the JSON
            // tree; if there is none, Jackson's missing node yields no names and nothing is added.
            Iterator<String> nodeIterator = root.findPath("properties").fieldNames();
            while (nodeIterator.hasNext()) {
                String field = nodeIterator.next();
                // Skips names already present in either list, including repeats within the same
                // file, so each field name appears at most once across both lists.
                if (!defaultMappingFields.contains(field) && !customMappingFields.contains(field)) {
                    mappingFields.add(field);
                    LOGGER.debug("Added fieldName: " + field);
                } else {
                    LOGGER.warn("The fieldName: " + field + " already exist.");
                }

            }
        } catch (JsonProcessingException jpe) {
            // Malformed JSON or a read error is logged, and the list keeps whatever fields were
            // added before the failure.
            LOGGER.error("Error occurred while processing " + is, jpe);
        } catch (IOException ioe) {
            LOGGER.error("Error occurred reading " + is, ioe);
        }

    }

    /**
     * Blocks cloning so that the eagerly created instance stays the only one.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Singleton class does not allow cloning!");
    }
}
