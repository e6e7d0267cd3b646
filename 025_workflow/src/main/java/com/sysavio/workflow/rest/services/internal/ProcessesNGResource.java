/*
 * Exposes plugin-provided API endpoints and their swagger description. The constructor reads a
 * base swagger JSON text once per instance. createProcess reads the request body and picks the one
 * extension of the "create" point of "api-endpoint" whose path parameter matches. It then
 * instantiates that extension's ApiProcessor through the plugin class loader and returns the
 * processor's result as JSON. getApiDescriptions parses the base text anew on each call and merges
 * each extension's "paths" and "definitions" into it, so merged entries never persist between
 * requests. Both public methods turn every failure into an HTTP error response instead of
 * throwing.
 */
package com.sysavio.workflow.rest.services.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sysavio.workflow.adaptor.rest.ApiProcessor;
import com.sysavio.workflow.adaptor.rest.BadRequestException;
import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.rest.services.IProcessesNGResource;
import com.sysavio.workflow.rest.util.RestExceptionUtil;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginDescriptor;

public class ProcessesNGResource implements IProcessesNGResource {

    private static final Logger logger = Logger.getLogger(ProcessesNGResource.class);
    private static final ObjectMapper jsonMapper = new ObjectMapper();
    public static final String ERROR_OCCURRED_WHILE_PROCESSING_THE_REQUEST = "Error occurred while processing the request.";

    @Context
    UriInfo uri;

    /**
     * Together with PLUGIN_ID, this names the extension point whose extensions are the endpoint
     * handlers read by getExtension.
     */
    private static final String EXTENSION_POINT = "create";

    private static final String PLUGIN_ID = "api-endpoint";

    /**
     * These are the parameter ids read from each extension: path is matched against the request
     * sub-path, class holds the ApiProcessor implementation name, and description holds a
     * classpath resource with swagger JSON.
     */
    private static final String PARAMETER_PATH = "path";
    private static final String CLASS_PARAMETER = "class";
    protected static final String PARAMETER_DESCRIPTION_PATH = "description";

    /**
     * This holds the raw base swagger text, not a parsed map, so each description request starts
     * from an unmodified copy.
     */
    private String docContent;
    private static final String ERROR_MESSAGE_NO_PLUGIN_FOUND = "Can not find any api-endpoint plugin matching the path: ";

    private static final String ERROR_MESSAGE_DUPLICATED_FOUND = "There's more than 1 api-endpoint plugin that configured this path: ";

    private static final String ERROR_MESSAGE_BAD_REQUEST = "Invalid request body.";

    private static final String ERROR_MESSAGE_MISS_PARAMETER = "class parameter is miss or blank in the plugin.xml.";


    /**
     * Any failure to read the bundled description is rethrown as IllegalStateException, so no
     * instance exists without docContent.
     */
    public ProcessesNGResource() {
        try (InputStream docInput = this.getClass().getResourceAsStream("/ProcessesNGResource.json")) {
            docContent = IOUtils.toString(docInput, StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.error("instate the ProcessesNGResource instance error.", e);
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Response createProcess(
            HttpServletRequest servletRequest, Request request,
            String subPath) {

        try {
            // The body is read fully as UTF-8 before any lookup and is handed to the processor as
            // a plain string.
            String requestBody = IOUtils.toString(servletRequest.getInputStream(), StandardCharsets.UTF_8);
            Collection<Extension> extensions = getExtension();
            logger.debug("extensions size:" + extensions.size());
            // The match ignores case, so a sub-path "Orders" selects an extension configured with
            // path "orders".
            List<Extension> matchedExtension = extensions.stream()
                    .filter(e -> subPath.equalsIgnoreCase(e.getParameter(PARAMETER_PATH).rawValue()))
                    .collect(Collectors.toList());

            // Zero matches is the caller's problem, giving 400. More than one match is a
            // configuration conflict, giving 500. Only exactly one match is dispatched.
            if (matchedExtension.isEmpty()) {
                return RestExceptionUtil.createBadRequestResponse(
                        ERROR_MESSAGE_NO_PLUGIN_FOUND + subPath);
            } else if (matchedExtension.size() > 1) {
                return RestExceptionUtil.createInternalServerErrorResponse(
                        ERROR_MESSAGE_DUPLICATED_FOUND + subPath);
            }
            return createProcess(matchedExtension.get(0), requestBody);

        } catch (Exception e) {
            logger.error(ERROR_OCCURRED_WHILE_PROCESSING_THE_REQUEST, e);
            return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
        }
    }


    @Override
    public Response getApiDescriptions(
            HttpServletRequest servletRequest, Request request) {

        try {
            Map<String, Object> swaggerDoc = jsonMapper.readValue(docContent, HashMap.class);
            // The base document must contain both keys as objects. If either is missing, the
            // putAll calls below fail and the request ends in the outer 500.
            Map<String, Object> paths = (Map<String, Object>) swaggerDoc.get("paths");
            Map<String, Object> definitions = (Map<String, Object>) swaggerDoc.get("definitions");
            Collection<Extension> extensions = getExtension();
            logger.debug("extensions size:" + extensions.size());
            // This counts how many extensions name each description resource. For example, two
            // extensions both pointing at "doc.json" give a count of 2. Such conflicts are only
            // logged, and processing continues.
            Map<String, Long> swaggerDocMap = extensions.stream()
                    .map(e -> e.getParameter(PARAMETER_DESCRIPTION_PATH))
                    .filter(Objects::nonNull)
                    .map(Extension.Parameter::rawValue)
                    .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));

            Set<String> duplicateDocs = swaggerDocMap.entrySet().stream()
                    .filter(e -> e.getValue() > 1).map(Map.Entry::getKey).collect(Collectors.toSet());
            if (!duplicateDocs.isEmpty()) {
                logger.error("The api description path is conflicted: " + duplicateDocs);
            }

            for (Extension extension : extensions) {
                // One extension without a class parameter aborts the whole description with 400,
                // even if all the others are complete.
                if (Objects.isNull(extension.getParameter(CLASS_PARAMETER))) {
                    logger.error(ERROR_MESSAGE_MISS_PARAMETER);
                    return RestExceptionUtil.createBadRequestResponse(ERROR_MESSAGE_MISS_PARAMETER);
                }

                // All parameters are flattened to id to raw value for the processor. If an id
                // repeats, the last value wins.
                Map<String, String> extensionParameter = new HashMap<>();
                for (Extension.Parameter parameter : extension.getParameters()) {
                    extensionParameter.put(parameter.getId(), parameter.rawValue());
                }
                logger.debug("The plugin extension parameter is " + extensionParameter);
                // If the processor can't be created, the IllegalArgumentException from
                // createApiProcessor reaches the outer catch, so here it yields 500, not the 400
                // that createProcess returns.
                ApiProcessor apiProcessor = createApiProcessor(extension);
                String result = apiProcessor.getApiDescription(extensionParameter);

                // The processor's own description is preferred. The description resource file is
                // read only when the processor returns null or an empty string.
                result = StringUtils.isEmpty(result) ? getApiDescription(extension) : result;
                if (!StringUtils.isEmpty(result)) {
                    Map<String, Object> docForApiProcessor = jsonMapper.readValue(result, HashMap.class);
                    Map<String, Object> pathsForApiProcessor = (Map<String, Object>) docForApiProcessor.get("paths");
                    Map<String, Object> definitionsForApiProcessor = (Map<String, Object>) docForApiProcessor.get("definitions");

                    // Entries are merged in extension order, so when two extensions define the
                    // same path key, the later one replaces the earlier.
                    if (pathsForApiProcessor != null) {
                        paths.putAll(pathsForApiProcessor);
                    }
                    if (definitionsForApiProcessor != null) {
                        definitions.putAll(definitionsForApiProcessor);
                    }
                }
            }

            return Response.ok(jsonMapper.writeValueAsString(swaggerDoc), "application/json").build();

        } catch (Exception e) {
            logger.error(ERROR_OCCURRED_WHILE_PROCESSING_THE_REQUEST, e);
            return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
        }
    }

    /**
     * Any failure to find or read the extension point gives an empty list. createProcess then
     * answers 400 "no plugin found", and getApiDescriptions returns the base document unchanged.
     */
    private Collection<Extension> getExtension() {
        PluginManager pm = Platform.getPlatform().getPluginManager();

        ExtensionPoint point = null;
        try {
            point = pm.getRegistry().getExtensionPoint(PLUGIN_ID, EXTENSION_POINT);
            return point.getAvailableExtensions();
        } catch (IllegalArgumentException e) {
            logger.error("Can not find any extension point for plugin: " + PLUGIN_ID, e);
            return Collections.emptyList();
        } catch (Exception e) {
            logger.error("Error loading plugin: ", e);
            return Collections.emptyList();
        }
    }

    /**
     * The extension has already been matched by path. Error mapping: BadRequestException gives 400
     * with a fixed message (the exception text is dropped). IllegalArgumentException gives 400
     * with its message, which is null when it comes from createApiProcessor. Anything else is
     * logged and gives 500.
     */
    private Response createProcess(Extension extension, String requestBody) {
        try {
            if (Objects.isNull(extension.getParameter(CLASS_PARAMETER))) {
                logger.error(ERROR_MESSAGE_MISS_PARAMETER);
                return RestExceptionUtil.createBadRequestResponse(ERROR_MESSAGE_MISS_PARAMETER);
            }

            Map<String, String> extensionParameter = new HashMap<>();
            for (Extension.Parameter parameter : extension.getParameters()) {
                extensionParameter.put(parameter.getId(), parameter.rawValue());
            }
            logger.debug("The plugin extension parameter is " + extensionParameter);
            ApiProcessor apiProcessor = createApiProcessor(extension);
            // The processor gets the flattened parameters and the raw body. Its map result is
            // serialized to JSON as the 200 body.
            Map<String, Object> result = apiProcessor.process(extensionParameter, requestBody);
            return Response.ok(jsonMapper.writeValueAsString(result), "application/json").build();

        } catch (BadRequestException e) {
            return RestExceptionUtil.createBadRequestResponse(ERROR_MESSAGE_BAD_REQUEST);
        } catch (IllegalArgumentException e) {
            return RestExceptionUtil.createBadRequestResponse(e.getMessage());
        } catch (Exception e) {
            logger.error(ERROR_OCCURRED_WHILE_PROCESSING_THE_REQUEST, e);
            return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
        }
    }

    /**
     * The class is loaded through the declaring plugin's class loader, so classes packaged inside
     * that plugin resolve. The class needs a public no-argument constructor and must implement
     * ApiProcessor. Every failure, including a missing class parameter, is logged and rethrown as
     * an IllegalArgumentException with no message.
     */
    private ApiProcessor createApiProcessor(Extension extension) {
        ApiProcessor apiProcessor = null;
        try {
            String className = extension.getParameter(CLASS_PARAMETER).rawValue();

            PluginDescriptor desc = extension.getDeclaringPluginDescriptor();
            PluginManager pm = Platform.getPlatform().getPluginManager();

            Class<?> clazz = pm.getPluginClassLoader(desc).loadClass(className);
            Constructor<?> ctor = clazz.getConstructor();
            apiProcessor = (ApiProcessor) ctor.newInstance();
            return apiProcessor;
        } catch (Exception e) {
            logger.error("Failed to create ApiProcessor Object :", e);
            throw new IllegalArgumentException();
        }
    }

    /**
     * The fallback description comes from the extension's description resource. It returns null
     * when the parameter is absent, when its path is empty, or when the content isn't valid JSON.
     * Other failures are logged and return whatever was read, which is null if reading itself
     * failed.
     */
    private String getApiDescription(Extension extension) {

        PluginManager pm = Platform.getPlatform().getPluginManager();
        String configedDocContent = null;
        if (Objects.isNull(extension.getParameter(PARAMETER_DESCRIPTION_PATH))) {
            logger.debug("The extension " + extension.getId() + "have no description value");
            return null;
        }

        String path = extension.getParameter(PARAMETER_DESCRIPTION_PATH).rawValue();
        PluginDescriptor desc = extension.getDeclaringPluginDescriptor();
        try {
            if (!StringUtils.isEmpty(path)) {
                // The resource is resolved by the plugin's own class loader, so the path is
                // relative to that plugin's classpath.
                try (InputStream docInput = pm.getPluginClassLoader(desc).getResourceAsStream(path)) {
                    configedDocContent = IOUtils.toString(docInput, StandardCharsets.UTF_8);
                }
                logger.info(String.format("Read the swagger doc file %s with classloader %s content: %s",
                        path, pm.getPluginClassLoader(desc).getClass().getName(), configedDocContent));
                //verify the content is valid JSON.
                jsonMapper.readValue(configedDocContent, HashMap.class);
            }
        } catch (JsonProcessingException e) {
            configedDocContent = null;
            logger.error(String.format("Read the swagger doc file %s with classloader %s error, " +
                    "it must be json format.", path, pm.getPluginClassLoader(desc).getClass().getName()), e);
        } catch (Exception e) {
            logger.error(String.format("Read the swagger doc file %s with classloader %s error.",
                    path, pm.getPluginClassLoader(desc).getClass().getName()), e);
        }

        return configedDocContent;
    }
}
