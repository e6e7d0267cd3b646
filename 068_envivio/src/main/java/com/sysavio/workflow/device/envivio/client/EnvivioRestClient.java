package com.sysavio.workflow.device.envivio.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sysavio.workflow.device.envivio.JobStatus;
import com.sysavio.workflow.device.envivio.entity.Job;
import com.sysavio.workflow.device.envivio.entity.JobRequestParam;
import com.sysavio.workflow.device.envivio.utility.EnvivioApiResponseConvertor;
import com.sysavio.workflow.device.envivio.utility.JsonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Envivio REST client.
 */
public class EnvivioRestClient extends EnvivioHttpClient {

    private static final Logger logger = Logger.getLogger(EnvivioRestClient.class);

    protected WebResource webResource;

	private static final String PATH_LAUNCH_JOB = "/api/od_encoding_jobs";
	private static final String PATH_GET_JOB_STATUS = "/api/od_encoding_jobs/%s";
	public static final String JOB_STATE_DONE = "done";

	/** Connect and read timeout of the heartbeat request, in milliseconds. */
	private static final int HEARTBEAT_TIMEOUT_MILLIS = 30000;

	protected EnvivioRestClient(String connectionString) {
		logger.debug("connection string = " + connectionString);
		this.webResource = Client.create().resource(connectionString);
	}
	
	@Override
	public String launchjob(JobRequestParam jobRequestParam) throws Exception {
		logger.debug("rest launchjob");
		String jobId = null;
		Job createJobRequest = new Job(jobRequestParam.getJobName(), jobRequestParam.getPresetId(),
				jobRequestParam.getInputFileName(), jobRequestParam.getOutputFileName(),
				jobRequestParam.getProvider());
		// Convert the job to a map so the dynamic variable properties can be added.
		String jobJson = JsonUtil.objectToJson(createJobRequest);
		// Round-tripping the Job through JSON yields a mutable map whose keys are the serialized
		// field names, so extra variables can be added beside them.
		@SuppressWarnings("unchecked")
		Map<String, Object> requestParam = new ObjectMapper().readValue(
				jobJson, Map.class);
		// A variable is sent only when its value is non-empty. Its name is put as-is, so a name
		// equal to an existing field replaces that field's value.
		if (!StringUtils.isEmpty(jobRequestParam.getVarValue1())) {
			requestParam.put(jobRequestParam.getVarName1(),
                    transformValue(jobRequestParam.getVarValue1()));
		}
		if (!StringUtils.isEmpty(jobRequestParam.getVarValue2())) {
			requestParam.put(jobRequestParam.getVarName2(),
                    transformValue(jobRequestParam.getVarValue2()));
		}
		if (!StringUtils.isEmpty(jobRequestParam.getVarValue3())) {
			requestParam.put(jobRequestParam.getVarName3(),
                    transformValue(jobRequestParam.getVarValue3()));
		}

		String bodyJson = JsonUtil.objectToJson(requestParam);
		logger.info("The request body of launching job by REST:"+ bodyJson);
		WebResource.Builder builder = createRequest(PATH_LAUNCH_JOB);
		ClientResponse response = builder.post(ClientResponse.class, bodyJson);
		EnvivioResponse eResponse = EnvivioApiResponseConvertor.buildEnvivioResponse(response);
		boolean result = eResponse.getResult();
		if (result) {

			logger.debug("JsonBody from EOD = " + eResponse.getMessage());
			ObjectMapper mapper = new ObjectMapper();
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Map jsonMap = mapper.readValue(
					eResponse.getMessage(), Map.class);

			// The job id is the key whose value contains it
			for (@SuppressWarnings("rawtypes")
			Iterator itorator = jsonMap.entrySet().iterator(); itorator
					.hasNext();) {
				@SuppressWarnings("rawtypes")
				Map.Entry map = (Map.Entry) itorator.next();
				// The job id is taken from the response key whose String value contains that key.
				// A non-String value throws ClassCastException. If several entries match, the last
				// one iterated wins; if none match, null is returned.
				if (((String) map.getValue()).contains((String) map.getKey())) {
					jobId = (String) map.getKey();
					logger.debug("jobId = " + jobId);
				}
			}

			return jobId;
		} else {
			// Any unsuccessful response becomes an unchecked exception carrying the server
			// message, so callers never see a null id for a failed launch.
			throw new RuntimeException(eResponse.getMessage());
		}
	}

    /**
     * Digit-only strings become Integers so they serialize as JSON numbers, e.g. "42" becomes 42.
     * "-5" and "3.5" stay strings. Digit strings beyond the int range, or with leading zeros,
     * also stay strings.
     */
    public Object transformValue(String value) {
        // tries to return numeric
        if (StringUtils.isNumeric(value)) {
            try {
                Integer number = Integer.valueOf(value);
                if (number.toString().equals(value)) {
                    return number;
                }
            } catch (NumberFormatException e) {
                // out of int range: keep the original string
            }
        }
        return value;
    }

    /**
     * Create a basic HTTP request
     *
     * @param path the resource path
     * @return the request builder
     * @throws Exception
     */
    protected WebResource.Builder createRequest(String path) throws Exception {
        logger.debug("Path:"+path);
        // The path is appended to the connection string, and both Accept and Content-Type are
        // JSON.
        return webResource.path(path).accept(MediaType.APPLICATION_JSON).type(MediaType.APPLICATION_JSON);
    }

    /**
     * Create a basic HTTP request
     *
     * @param path the resource path
     * @param queryParams the query parameters
     * @return the request builder
     * @throws Exception
     */
    protected WebResource.Builder createRequest(String path, MultivaluedMap<String, String> queryParams) throws Exception {
        logger.debug("Path:"+path);
        return webResource.path(path).queryParams(queryParams).accept(MediaType.APPLICATION_JSON).type(MediaType.APPLICATION_JSON);
    }

    /**
     * Gets the status of a job on the EOD server.
     * @throws Exception
     */
    @Override
    public JobStatus getJobStatus(String jobId) throws Exception {
        // set the target URL
        String getJobStatusUrl = String.format(PATH_GET_JOB_STATUS, jobId);
        // The job id is inserted unencoded, e.g. "abc" gives "/api/od_encoding_jobs/abc".
        WebResource.Builder builder = createRequest(getJobStatusUrl);
        ClientResponse response =  builder.get(ClientResponse.class);
        EnvivioResponse eResponse = EnvivioApiResponseConvertor.buildEnvivioResponse(response);
        boolean result = eResponse.getResult();
        String state = null;
        if (result) {
            logger.debug("JsonBody from EOD = " + eResponse.getMessage());
            ObjectMapper mapper = new ObjectMapper();
            Job getJobStatusResponse = mapper.readValue(eResponse.getMessage(), Job.class);

            state = getJobStatusResponse.getState();
            logger.info("EOD Transcode Status for job # " + jobId + ": " + state);
            return new JobStatus(state, getJobStatusResponse.getCompletion(), getJobStatusResponse.getMessage());
        } else {
            // A failed status query throws instead of returning a JobStatus.
            throw new RuntimeException(eResponse.getMessage());
        }
    }

    /**
     * Method to ping EOD
     *
     * @param hearbeatString the heartbeat URL
     * @return true if the heartbeat URL could be read
     * @throws Exception
     */
    public static boolean checkAlive(String hearbeatString) throws Exception {
        logger.debug("EOD heartbeat string: " + hearbeatString);
        URL url = new URL(hearbeatString);
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(HEARTBEAT_TIMEOUT_MILLIS);
        connection.setReadTimeout(HEARTBEAT_TIMEOUT_MILLIS);
        // The body is read and discarded. Any connection or read failure propagates as an
        // exception, so this never returns false.
        readFromStream(connection.getInputStream());
        return true;
    }

    /**
     * Utility method. Reads the whole stream into a string.
     * @param inputStream the stream to read
     * @return the lines of the stream joined by the line separator
     * @throws IOException
     */
    protected static String readFromStream(InputStream inputStream) throws IOException {

        StringBuilder buf = new StringBuilder();

        BufferedReader reader = null;
        try {
            // Bytes are decoded with the platform default charset.
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            boolean firstLine = true;
            // The platform separator goes only between lines, never at the end. For example,
            // "a\r\nb\n" becomes "a" + separator + "b".
            while ((line = reader.readLine()) != null) {
                if (firstLine) {
                    firstLine = false;
                } else {
                    buf.append(System.getProperty("line.separator"));
                }
                buf.append(line);
            }

        } finally {
            // Closing the reader also closes the supplied stream.
            if (reader != null) {
                reader.close();
            }
        }
        return buf.toString();
    }
}
