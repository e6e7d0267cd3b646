package com.sysavio.workflow.device.mkio.client;

import com.mediakind.cms.device.cache.credential.CredentialsManager;
import com.mediakind.cms.device.utilities.CommonHttpClientConstant;
import com.mediakind.neptune.common.http.CommonHttpClient;
import com.mediakind.neptune.common.http.ResponseEntity;

import com.mediakind.neptune.common.http.retry.SimpleRetryPolicy;
import com.mediakind.neptune.common.http.util.HttpMethod;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.device.mkio.entity.GetJobResponse;
import com.sysavio.workflow.device.mkio.entity.PutAssetFilterRequest;
import com.sysavio.workflow.device.mkio.entity.PutAssetFilterResponse;
import com.sysavio.workflow.device.mkio.entity.PutAssetRequest;
import com.sysavio.workflow.device.mkio.entity.PutAssetResponse;
import com.sysavio.workflow.device.mkio.entity.PutJobRequest;
import com.sysavio.workflow.device.mkio.entity.PutJobResponse;
import com.sysavio.workflow.device.mkio.entity.PutStreamingLocatorRequest;
import com.sysavio.workflow.device.mkio.entity.PutStreamingLocatorResponse;
import com.sysavio.workflow.device.mkio.entity.PutTransformRequest;
import com.sysavio.workflow.device.mkio.entity.PutTransformResponse;
import com.sysavio.workflow.device.mkio.utility.JsonUtil;
import com.sysavio.workflow.device.mkio.utility.MkioProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MkioHttpClient {
    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(MkioHttpClient.class));
    private static final String DEFAULT_RESOURCE_NAME = "prepack-mkio";
    private static final String TOKEN_HEADER_KEY = "x-mkio-token";
    private static final String MKIO_TOKEN_SECRET_KEY = ".token";
    public static final String JOBID = "JobId";
    public static final String STATUS = "Status";
    public static final String RESULT = "Result";
    public static final String PERCENT = "percent";
    public static final String COMPLETION = "Completion";
    public static final String PROJECTNAME = "ProjectName";
    public static final String ASSETNAME = "AssetName";
    public static final String CONTAINERNAME = "ContainerName";
    public static final String STORAGEACCOUNTNAME = "StorageAccountName";
    public static final String PRESETID = "presetId";
    public static final String INPUTFILENAME = "inputFilename";
    public static final String LOCATORNAME = "LocatorName";
    public static final String STREAMINGPOLICYNAME = "StreamingPolicyName";
    public static final String STREAMINGLOCATORID = "StreamingLocatorId";
    public static final String CONTENTID = "ContentId";
    public static final String STREAMINGLOCATORFILTERS = "StreamingLocatorFilters";
    public static final String DEFAULTMANIFESTFILENAME = "DefaultManifestFilename";
    public static final String SUBPATHNAME = "SubPathName";
    public static final String ASSETFILTERNAME = "AssetFilterName";
    public static final String STARTTIME = "StartTime";
    public static final String ENDTIME = "EndTime";
    public static final String CONTAINER_DELETION_POLICY = "Delete";

    private static final String PATH_ASSET = "/api/v1/projects/%s/media/assets/%s";
    private static final String PATH_TRANSFORM = "/api/v1/projects/%s/media/transforms/%s";
    /**
     * Extends PATH_TRANSFORM, so it takes three arguments in order: project, transform, job.
     */
    private static final String PATH_JOB = PATH_TRANSFORM + "/jobs/%s";
    /**
     * Takes the same three arguments as PATH_JOB. The cancel is sent as a POST to this sub-path.
     */
    private static final String PATH_CANCEL_JOB = PATH_JOB + "/cancelJob";
    private static final String PATH_STREAMING_LOCATOR = "/api/v1/projects/%s/media/streamingLocators/%s";
    /**
     * Takes three arguments: project, asset, filter name.
     */
    private static final String PATH_ASSET_FILTER = "/api/v1/projects/%s/media/assets/%s/assetFilters/%s";

    private String connectionString;
    private String resourceName;
    /**
     * Defaults to false, so requests use the configured retry policy until setIsHeartBeat(true) is
     * called.
     */
    private boolean isHeartBeat = false;
    /**
     * Shared by every request made through this instance; getHttpClient fills it in again before
     * each call.
     */
    private Map<String, String> headers = new HashMap<String, String>();

    public MkioHttpClient(String resourceName, String connectionString) {
        // The connection string is written to the debug log as given.
        logger.debug(String.format("resource name: %s, connection string: %s", resourceName, connectionString));
        // An empty or null resource name falls back to the default. The resolved name then selects
        // both the credential entry for the token and the retry properties.
        this.resourceName = StringUtils.isEmpty(resourceName) ? DEFAULT_RESOURCE_NAME : resourceName;
        this.connectionString = connectionString;
    }

    /**
     * Unboxing a null Boolean throws NullPointerException. The flag changes the retry behaviour of
     * every later request made through this instance, not only heartbeat calls.
     */
    public void setIsHeartBeat(Boolean isHeartBeat) {
        this.isHeartBeat = isHeartBeat;
    }

    /**
     * create or update asset
     *
     * @param projectName project name in mkio
     * @param assetName   generated asset name
     * @param storageAccountName Storage account associated with the asset
     * @param containerName Blob container name associated with that asset
     *
     * @return id of the created or updated asset
     *
     * @throws IOException throws when failed to create asset
     */
    public String createOrUpdateAsset(String projectName, String assetName, String storageAccountName, String containerName) throws IOException{
        // Passes a null sub-path, so the request carries no sub-path name.
        return createOrUpdateAsset(projectName, assetName, storageAccountName, containerName, null);
    }
    /**
     * create or update asset
     *
     * @param projectName project name in mkio
     * @param assetName   generated asset name
     * @param storageAccountName Storage account associated with the asset
     * @param containerName Blob container name associated with that asset
     * @param subPathName the asset associated path name
     *
     * @return id of the created or updated asset
     *
     * @throws IOException throws when failed to create asset
     */
    public String createOrUpdateAsset(String projectName, String assetName, String storageAccountName, String containerName, String subPathName) throws IOException {
        // Names go into the path exactly as given, with no URL escaping, so callers must pass
        // names that are already valid path segments.
        String url = String.format(PATH_ASSET, projectName, assetName);
        logger.info("createOrUpdateAsset() with " + url);
        // Every asset is sent with the "Delete" container deletion policy; callers cannot choose
        // another.
        String bodyJson = JsonUtil.objectToJson(new PutAssetRequest(storageAccountName, containerName, subPathName, CONTAINER_DELETION_POLICY));
        logger.debug("The CreateOrUpdateAsset request body : " + bodyJson);

        // The connection string is joined directly to a path that starts with "/", so it should
        // not end with a slash or the URL gets a double slash. Non-2xx answers raise
        // IllegalStateException, not IOException.
        ResponseEntity responseEntity = getHttpClient().sendHttpRequest(connectionString.concat(url), bodyJson, HttpMethod.PUT, headers);

        if (!isSucessfulResponse(responseEntity)) {
            String errorMsg = String.format("Error occur in CreateOrUpdateAsset. error message: %s", getBody(responseEntity));
            logger.error(errorMsg);
            throw new IllegalStateException(errorMsg);
        }

        // The body is parsed only after the status check, so a failing response never reaches the
        // JSON parser.
        PutAssetResponse response = JsonUtil.jsonToObject(getBody(responseEntity), PutAssetResponse.class);
        return response.getId();
    }

    /**
     * delete asset
     *
     * @param projectName project name in mkio
     * @param assetName   generated asset name
     *
     * @return empty string if the asset is successfully deleted, otherwise the error message
     *
     * @throws IOException throws when failed to delete asset
     */
    public String deleteAsset(String projectName, String assetName) throws IOException {
        String url = String.format(PATH_ASSET, projectName, assetName);
        logger.info("deleteAsset() with " + url);
        ResponseEntity responseEntity = getHttpClient().sendHttpRequest(connectionString.concat(url), null, HttpMethod.DELETE, headers);
        logger.debug(String.format("Receive response status=%s, body=%s", responseEntity.getStatusCode(), responseEntity.getBody()));
        String errorMsg = "";
        // Unlike the other calls, a 204 counts as a failure here, even though isSucessfulResponse
        // accepts it. Any error is returned as text rather than thrown, so an empty string is the
        // only sign of success and callers must check it.
        if (!isSucessfulResponse(responseEntity) || isNoContentResponse(responseEntity)) {
            // A 204 has no body to report, so the asset name is put in the message instead.
            if (responseEntity.getStatusCode() == Response.Status.NO_CONTENT.getStatusCode())
                errorMsg = String.format("Error occur in deleteAsset. error message: No content found with name %s", assetName);
            else
                errorMsg = String.format("Error occur in deleteAsset. error message: %s", getBody(responseEntity));
            logger.error("Error msg is " + errorMsg);
        } else {
            logger.info("delete is successful");
        }
        return errorMsg;
    }
    /**
     * @param projectName   project name in mkio
     * @param transformName The transform name.
     * @return id of the created transform.
     * @throws IOException thrown when failed to create or update transform
     */
    public String createOrUpdateTransform(String projectName, String transformName) throws IOException {
        String url = String.format(PATH_TRANSFORM, projectName, transformName);
        logger.info("createOrUpdateTransform() with " + url);
        String bodyJson = JsonUtil.objectToJson(new PutTransformRequest(transformName));
        logger.debug("The createOrUpdateTransform request body : " + bodyJson);

        ResponseEntity responseEntity = getHttpClient().sendHttpRequest(connectionString.concat(url), bodyJson, HttpMethod.PUT, headers);

        if (!isSucessfulResponse(responseEntity)) {
            String errorMsg = String.format("Error occur in CreateTransformRequest. error message: %s", getBody(responseEntity));
            logger.error(errorMsg);
            throw new IllegalStateException(errorMsg);
        }

        PutTransformResponse response = JsonUtil.jsonToObject(getBody(responseEntity), PutTransformResponse.class);
        return response.getId();
    }

    /**
     * Creates a Media Services job.
     *
     * @param projectName project name in mkio
     * @param transformName    The transform name.
     * @param jobName     The job name.
     * @param assetName  The input asset name.
     * @param inputFile The input file name.
     * @return name of the created job.
     * @throws IOException thrown when failed to create job
     */
    public String createJob(String projectName,
                            String transformName,
                            String jobName,
                            String assetName,
                            String inputFile
    ) throws IOException {

        String url = String.format(PATH_JOB, projectName, transformName, jobName);
        logger.info("createJob() with " + url);
        String bodyJson = JsonUtil.objectToJson(new PutJobRequest(assetName, inputFile));
        logger.debug("The createJob request body : " + bodyJson);

        ResponseEntity responseEntity = getHttpClient().sendHttpRequest(connectionString.concat(url), bodyJson, HttpMethod.PUT, headers);

        if (!isSucessfulResponse(responseEntity)) {
            String errorMsg = String.format("Error occur in createJob. error message: %s", getBody(responseEntity));
            logger.error(errorMsg);
            throw new IllegalStateException(errorMsg);
        }

        PutJobResponse response = JsonUtil.jsonToObject(getBody(responseEntity), PutJobResponse.class);
        // Returns the job name from the response, not an id, unlike the other create calls.
        return response.getName();
    }

    /**
     * get job
     *
     * @param projectName project name in mkio
     * @param transformName    The transform name.
     * @param jobName     The job name.
     * @return the job
     * @throws IOException thrown when failed to get job
     */
    public GetJobResponse getJob(String projectName, String transformName, String jobName) throws IOException {

        String url = String.format(PATH_JOB, projectName, transformName, jobName);
        logger.info("getJob() with " + url);

        ResponseEntity responseEntity = getHttpClient().sendHttpRequest(connectionString.concat(url), null, HttpMethod.GET, headers);

        if (!isSucessfulResponse(responseEntity)) {
            String errorMsg = String.format("Error occur in getJob. error message: %s", getBody(responseEntity));
            logger.error(errorMsg);
            throw new IllegalStateException(errorMsg);
        }

        // The whole parsed job is returned; the caller reads its state from the returned object.
        return JsonUtil.jsonToObject(getBody(responseEntity), GetJobResponse.class);
    }

    /**
     * cancel job
     *
     * @param projectName project name in mkio
     * @param transformName    The transform name.
     * @param jobName     The job name.
     * @throws IOException thrown when failed to cancel job
     */
    public void cancelJob(String projectName, String transformName, String jobName) throws IOException {

        String url = String.format(PATH_CANCEL_JOB, projectName, transformName, jobName);
        logger.info("cancelJob() with " + url);

        ResponseEntity responseEntity = getHttpClient().sendHttpRequest(connectionString.concat(url), null, HttpMethod.POST, headers);

        if (!isSucessfulResponse(responseEntity)) {

            // A 404 is tolerated, so cancelling a job that no longer exists only logs a warning
            // and returns normally.
            if (!isNotFoundResponse(responseEntity)) {
                String errorMsg = String.format("Error occur in cancelJob. error message: %s", getBody(responseEntity));
                logger.error(errorMsg);
                throw new IllegalStateException(errorMsg);
            } else {
                logger.warn("Job " + jobName + " not found; cancel had no effect");
            }
        }
    }

    /**
     * delete job
     *
     * @param projectName project name in mkio
     * @param transformName    The transform name.
     * @param jobName     The job name.
     * @throws IOException thrown when failed to delete job
     */
    public void deleteJob(String projectName, String transformName, String jobName) throws IOException {

        String url = String.format(PATH_JOB, projectName, transformName, jobName);
        logger.info("deleteJob() with " + url);

        ResponseEntity responseEntity = getHttpClient().sendHttpRequest(connectionString.concat(url), null, HttpMethod.DELETE, headers);

        if (!isSucessfulResponse(responseEntity)) {

            // A 404 is tolerated, so deleting an already removed job only logs a warning and
            // returns normally; any other non-2xx throws.
            if (!isNotFoundResponse(responseEntity)) {
                String errorMsg = String.format("Error occur in deleteJob. error message: %s", getBody(responseEntity));
                logger.error(errorMsg);
                throw new IllegalStateException(errorMsg);
            } else {
                logger.warn("Job " + jobName + " not found; delete had no effect");
            }
        }
    }

    // A 2xx or 3xx answer on the connection string counts as alive
    public void isAlive() {
        logger.debug("EOD heartbeat string: " + connectionString);
        // The bare connection string is requested with no API path, using the same headers and
        // token as the other calls.
        ResponseEntity responseEntity = getHttpClient().sendHttpRequest(connectionString, null, HttpMethod.GET, headers);
        int statusCode = responseEntity.getStatusCode();
        // 3xx is accepted here even though the other calls treat only 2xx as success.
        if (statusCode / 100 == 2 || statusCode / 100 == 3) {
            return;
        }

        String errorMsg = String.format("Error occurred in MKIO heart beat check. Error message: %s", getBody(responseEntity));
        logger.error(errorMsg);
        throw new IllegalStateException(errorMsg);
    }

    /**
     * @param projectName        project name in mkio
     * @param locatorName        locator name in mkio
     * @param assetName          asset name in mkio
     * @param streamingPolicyName streaming policy name in mkio
     * @param streamingLocatorId streaming locator Id in mkio
     * @param contentId          content id
     * @param filters            streaming locator filters
     * @param defaultManifestFilename default manifest file name
     * @return streaming locator ID in mkio
     * @throws IOException thrown when failed to create streaming locator
     */
    public String createStreamingLocator(String projectName, String locatorName, String assetName, String streamingPolicyName, String streamingLocatorId, String contentId, ArrayList<String> filters, String defaultManifestFilename) throws IOException{
        String url = String.format(PATH_STREAMING_LOCATOR, projectName, locatorName);
        logger.info("createStreamingLocator() with " + url);
        // The filter list and the other values are placed into the request object as given; null
        // values are handed on as they are.
        String bodyJson = JsonUtil.objectToJson(
                new PutStreamingLocatorRequest(
                        assetName,
                        streamingPolicyName,
                        streamingLocatorId,
                        contentId,
                        filters,
                        defaultManifestFilename
                )
        );
        logger.debug("The createStreamingLocator request body : " + bodyJson);

        ResponseEntity responseEntity = getHttpClient().sendHttpRequest(connectionString.concat(url), bodyJson, HttpMethod.PUT, headers);

        if (!isSucessfulResponse(responseEntity)) {
            String errorMsg = String.format("Error occur in createStreamingLocator. error message: %s", getBody(responseEntity));
            logger.error(errorMsg);
            throw new IllegalStateException(errorMsg);
        }

        PutStreamingLocatorResponse response = JsonUtil.jsonToObject(getBody(responseEntity), PutStreamingLocatorResponse.class);
        return response.getId();
    }

    /**
     * @param projectName project name in mkio
     * @param assetName asset name in mkio
     * @param assetFilterName asset filter name to be created
     * @param startTime start time of asset approved time in mkio
     * @param endTime end time of asset approved time in mkio
     *
     * @return id of the asset filter in mkio
     *
     * @throws IOException throws when failed to create asset filter
     */
    public String createOrUpdateAssetFilter(String projectName, String assetName, String assetFilterName, String startTime, String endTime) throws IOException{
        String url = String.format(PATH_ASSET_FILTER, projectName, assetName, assetFilterName);
        logger.info("createOrUpdateAssetFilter() with " + url);
        // Start and end times are passed through as strings, unparsed; their format is whatever
        // the request object serializes.
        String bodyJson = JsonUtil.objectToJson(new PutAssetFilterRequest(startTime, endTime));
        logger.debug("The createOrUpdateAssetFilter request body : " + bodyJson);

        ResponseEntity responseEntity = getHttpClient().sendHttpRequest(connectionString.concat(url), bodyJson, HttpMethod.PUT, headers);
        if (!isSucessfulResponse(responseEntity)) {
            String errorMsg = String.format("Error occur in createOrUpdateAssetFilter. error message: %s", getBody(responseEntity));
            logger.error(errorMsg);
            throw new IllegalStateException(errorMsg);
        }

        PutAssetFilterResponse response = JsonUtil.jsonToObject(getBody(responseEntity), PutAssetFilterResponse.class);
        return response.getId();
    }

    /**
     * check if locator exists
     *
     * @param projectName project name in mkio
     * @param locatorName   generated locator name
     *
     * @return true if the locator is found, false if the locator is not found
     *
     * @throws IOException throws when failed check streaming locator
     */
    public boolean isStreamingLocatorExists(String projectName, String locatorName) throws IOException {
        String url = String.format(PATH_STREAMING_LOCATOR, projectName, locatorName);
        logger.info("isStreamingLocatorExists() with " + url);

        ResponseEntity responseEntity = getHttpClient().sendHttpRequest(connectionString.concat(url), null, HttpMethod.GET, headers);

        // The 404 check must come before the success check, because a 404 would otherwise fall
        // into the throwing branch. Only a 404 means absent; any other non-2xx still throws.
        if (Response.Status.NOT_FOUND.getStatusCode() == responseEntity.getStatusCode()) {
            return false;
        }

        if (!isSucessfulResponse(responseEntity)) {
            String errorMsg = String.format("Error occur in isStreamingLocatorExists, error message: %s", getBody(responseEntity));
            logger.error(errorMsg);
            throw new IllegalStateException(errorMsg);
        }

        return true;
    }

    /**
     * delete streaming locator
     *
     * @param projectName project name in mkio
     * @param locatorName streaming locator in mkio
     *
     * @throws IOException throws when failed to delete streaming locator
     */
    public void deleteStreamingLocator(String projectName, String locatorName) throws IOException {
        String url = String.format(PATH_STREAMING_LOCATOR, projectName, locatorName);
        logger.info("deleteStreamingLocator() with " + url);
        ResponseEntity responseEntity = getHttpClient().sendHttpRequest(connectionString.concat(url), null, HttpMethod.DELETE, headers);
        // Unlike the job calls, a 404 here is not tolerated and throws like any other non-2xx.
        if (!isSucessfulResponse(responseEntity)) {
            String errorMsg = String.format("Error occur in deleteStreamingLocator. error message: %s", getBody(responseEntity));
            logger.error(errorMsg);
            throw new IllegalStateException(errorMsg);
        }
    }

    /**
     * check if transform exists
     *
     * @param projectName  project name in mkio
     * @param transformName The transform name.
     *
     * @return true if the transform is found, false if the transform is not found
     *
     * @throws IOException thrown when failed to find transform
     */
    public boolean isTransformExists(String projectName, String transformName) throws IOException{
        String url = String.format(PATH_TRANSFORM, projectName, transformName);
        logger.info("isTransformExists() with " + url);

        ResponseEntity responseEntity = getHttpClient().sendHttpRequest(connectionString.concat(url), null, HttpMethod.GET, headers);

        // As in isStreamingLocatorExists, 404 is tested first so a missing transform returns false
        // while other failures throw.
        if (Response.Status.NOT_FOUND.getStatusCode() == responseEntity.getStatusCode()) {
            return false;
        }

        if (!isSucessfulResponse(responseEntity)) {
            String errorMsg = String.format("Error occur in isTransformExists, error message: %s", getBody(responseEntity));
            logger.error(errorMsg);
            throw new IllegalStateException(errorMsg);
        }

        return true;
    }

    /**
     * Builds a fresh client for every request and reads the token from the credential store each
     * time, so a rotated token takes effect on the next call without rebuilding this object. The
     * same headers map is overwritten in place on every call rather than copied.
     */
    private CommonHttpClient getHttpClient() {
        String token = CredentialsManager.getCredentialValue(resourceName, MKIO_TOKEN_SECRET_KEY);
        logger.debug("MkioHttpClient gets the token");
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        headers.put(TOKEN_HEADER_KEY, token);
        CommonHttpClient.CommonHttpClientBuilder clientBuilder = new CommonHttpClient.CommonHttpClientBuilder();
        if (!isHeartBeat) {
            // Retries apply only while isHeartBeat is false, so a heartbeat check fails on its
            // first bad answer instead of waiting through the retry cycle. The interval property
            // is in seconds and is turned into milliseconds here, e.g. 5 becomes 5000.
            clientBuilder.retryPolicy(new SimpleRetryPolicy(MkioProperties.getIntegerPropertyWithDefaultValue(resourceName, "client.retry.max", CommonHttpClientConstant.DEFAULT_RETRY_MAX),
                    MkioProperties.getIntegerPropertyWithDefaultValue(resourceName, "client.retry.interval.seconds", CommonHttpClientConstant.DEFAULT_RETRY_INTERVAL_SECONDS) * 1000));
        }
        return clientBuilder.build();
    }

    private static boolean isSucessfulResponse(ResponseEntity response) {
        // Integer division keeps only the status class, e.g. 204 / 100 = 2 and 301 / 100 = 3, so
        // exactly 200 to 299 count as success.
        return (2 == response.getStatusCode() / 100);
    }

    private static boolean isNotFoundResponse(ResponseEntity response) {
        return (404 == response.getStatusCode());
    }

    private static boolean isNoContentResponse(ResponseEntity response) {return (204 == response.getStatusCode());}

    private static String getBody(ResponseEntity response) {
        // A 204 always yields an empty string in place of whatever getBody returned, so error
        // messages and JSON parsing never see a 204 body.
        return response.getStatusCode() != Response.Status.NO_CONTENT.getStatusCode() ? response.getBody() : "";
    }
}
