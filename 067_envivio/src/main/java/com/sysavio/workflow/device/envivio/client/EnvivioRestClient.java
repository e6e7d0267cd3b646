/*
 * Sends encoding jobs to the server over a Jersey WebResource rooted at the connection string.
 * Each call builds a JSON request, sends it, and turns the ClientResponse into an EnvivioResponse
 * through EnvivioApiResponseConvertor. On a true result the message body is parsed with Jackson;
 * on a false result the message is thrown as a RuntimeException. launchjob posts a Job built from
 * the request parameters and returns an id taken from the reply map. getJobStatus fetches the job
 * by id and maps its state, completion and message into a JobStatus.
 */
package com.sysavio.workflow.device.envivio.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.WebResource.Builder;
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

import org.apache.log4j.Logger;

public class EnvivioRestClient extends EnvivioHttpClient {

	private static final Logger logger = Logger.getLogger(EnvivioRestClient.class);
	protected WebResource webResource;
	private static final String PATH_LAUNCH_JOB = "/api/od_encoding_jobs";
	private static final String PATH_GET_JOB_STATUS = "/api/od_encoding_jobs/%s";
	public static final String JOB_STATE_DONE = "done";

	/** Connect and read timeout of the heartbeat request, in milliseconds. */
	private static final int HEARTBEAT_TIMEOUT_MILLIS = 30000;

	protected EnvivioRestClient(String connString) {
		logger.debug("connection string = " + connString);

		// The base resource is built once per client, and every request path is appended to it.
		webResource = Client.create().resource(connString);
	}

	@Override
	public String launchjob(JobRequestParam jobRequestParam) throws Exception {
		logger.debug("rest launchjob");

		String jobId = null;

		Job createJobRequest = new Job(jobRequestParam.getJobName(),
				jobRequestParam.getPresetId(),
				jobRequestParam.getInputFileName(),
				jobRequestParam.getOutputFileName());

		String bodyJson = JsonUtil.objectToJson(createJobRequest);
		Builder builder = createRequest(PATH_LAUNCH_JOB);
		ClientResponse response = builder.post(ClientResponse.class, bodyJson);
		EnvivioResponse eResponse = EnvivioApiResponseConvertor.buildEnvivioResponse(response);
		boolean result = eResponse.getResult();
		if (result) {
			logger.debug("JsonBody from EOD = " + eResponse.getMessage());

			ObjectMapper mapper = new ObjectMapper();
			Map<String, String> jsonMap = mapper.readValue(eResponse.getMessage(), Map.class);

			// the job id is the key whose value contains it
			Iterator<Map.Entry<String, String>> itorator = jsonMap.entrySet().iterator();
			// The entry matching the rule above is kept. For example, {"42":
			// "/api/od_encoding_jobs/42"} yields "42". If several entries match, the last one
			// visited wins; if none match, null is returned.
			while (itorator.hasNext()) {
				Map.Entry<String, String> map = itorator.next();
				if (map.getValue().contains(map.getKey())) {
					jobId = map.getKey();
					logger.debug("jobId = " + jobId);
				}
			}

		} else {
			// A failure reported by the converter surfaces as an unchecked exception carrying the
			// server's message.
			throw new RuntimeException(eResponse.getMessage());
		}

		return jobId;
	}

	protected Builder createRequest(String path) throws Exception {
		logger.debug("Path:" + path);

		// Accept and Content-Type are both JSON; the GET in getJobStatus also carries this
		// Content-Type header.
		return webResource.path(path).accept(MediaType.APPLICATION_JSON).type(MediaType.APPLICATION_JSON);
	}

	protected Builder createRequest(String path, MultivaluedMap<String, String> queryParams) throws Exception {
		logger.debug("Path:" + path);

		// Same headers as the single-argument form, with the given query parameters added to the
		// path.
		return webResource.path(path).queryParams(queryParams).accept(MediaType.APPLICATION_JSON).type(MediaType.APPLICATION_JSON);
	}

	@Override
	public JobStatus getJobStatus(String jobId) throws Exception {
		// For example, job id 42 gives the path /api/od_encoding_jobs/42.
		String getJobStatusUrl = String.format(PATH_GET_JOB_STATUS, jobId);

		Builder builder = createRequest(getJobStatusUrl);
		ClientResponse response = builder.get(ClientResponse.class);

		String state = null;

		EnvivioResponse eResponse = EnvivioApiResponseConvertor.buildEnvivioResponse(response);
		boolean result = eResponse.getResult();

		if (result) {
			logger.debug("JsonBody from EOD = " + eResponse.getMessage());

			ObjectMapper mapper = new ObjectMapper();
			Job getJobStatusResponse = mapper.readValue(eResponse.getMessage(), Job.class);

			state = getJobStatusResponse.getState();

			logger.info("EOD Transcode Status for job # " + jobId + ": " + state);

			// Completion and message are passed on exactly as parsed, with none of the state-based
			// 100% overrides that the SOAP client applies.
			return new JobStatus(state, getJobStatusResponse.getCompletion(), getJobStatusResponse.getMessage());
		} else {
			throw new RuntimeException(eResponse.getMessage());
		}
	}

	/**
	 * Succeeds only if the URL opens and its body is read within the 30 s connect and 30 s read
	 * limits. Any failure propagates as an exception, so whenever this method returns, it returns
	 * true.
	 */
	public static boolean checkAlive(String hearbeatString) throws Exception {
		logger.debug("EOD heartbeat string: " + hearbeatString);
		URL url = new URL(hearbeatString);
		URLConnection connection = url.openConnection();
		connection.setConnectTimeout(HEARTBEAT_TIMEOUT_MILLIS);
		connection.setReadTimeout(HEARTBEAT_TIMEOUT_MILLIS);
		readFromStream(connection.getInputStream());
		return true;
	}

	/**
	 * Joins lines with the platform line separator and adds none after the last line, so "a\nb\n"
	 * reads as "a", separator, "b". Bytes are decoded with the default charset. Closing the reader
	 * in finally also closes the stream.
	 */
	protected static String readFromStream(InputStream stream) throws IOException {
		StringBuilder buf = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(stream));
			String line = null;
			boolean firstLine = true;
			while ((line = reader.readLine()) != null) {
				if (firstLine) {
					firstLine = false;
				} else {
					buf.append(System.getProperty("line.separator"));
				}
				buf.append(line);
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return buf.toString();
	}
}
