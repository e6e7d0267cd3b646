/*
 * Chooses and caches one job client for an encoding server. getEnvivioClient returns the cached
 * client when it is asked again with an equal connection string. Otherwise it probes the SOAP
 * service and falls back to the REST client when that probe returns false or throws. Both
 * subclasses implement launchjob and getJobStatus, and the SOAP subclass reads some of the static
 * keys declared here.
 */
package com.sysavio.workflow.device.envivio.client;

import com.sysavio.workflow.device.envivio.JobStatus;
import com.sysavio.workflow.device.envivio.entity.JobRequestParam;

import org.apache.log4j.Logger;

public abstract class EnvivioHttpClient {
	public static final String PRESETID = "presetId";
	public static final String JobName="JobName";
	public static final String JOBID="JobId";
	public static final String STATUS="Status";
	public static final String PERCENT="percent";
	public static final String COMPLETION="Completion";
	public static final String INPUTFILENAME="inputFilename";
	public static final String OUTPUTFILENAME="outputFilename";
	public static final String VAR_NAME1 = "varName1";
	public static final String VAR_NAME2 = "varName2";
	public static final String VAR_NAME3 = "varName3";
	public static final String VAR_VALUE1 =  "varValue1";
	public static final String VAR_VALUE2 =  "varValue2";
	public static final String VAR_VALUE3 =  "varValue3";

	private static final Logger logger = Logger.getLogger(EnvivioHttpClient.class);
	/**
	 * A single client shared by every caller, replaced whenever a different connection string is
	 * requested.
	 */
	private static EnvivioHttpClient envivioHttpClient;
	private static String connectionString;

	public static void setConnectionString(String connString) {
		connectionString = connString;
	};

	/**
	 * Synchronized so two callers cannot build clients at the same time. A cache hit needs a
	 * non-null client and an equal string, so two calls with the same URL get the same instance.
	 */
	public static synchronized EnvivioHttpClient getEnvivioClient(String connString) {
		if(null != envivioHttpClient && null != connectionString && connectionString.equals(connString)) {
			return envivioHttpClient;
		}

		setConnectionString(connString);

		try {
			if (EnvivioSoapClient.checkAlive(connString)) {
				envivioHttpClient = new EnvivioSoapClient(connString);
				return envivioHttpClient;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.warn("Soap Connection failed" , e);
		}
		// Reached when checkAlive returns false or throws.
		envivioHttpClient = new EnvivioRestClient(connString);
		return envivioHttpClient;
	}

	public abstract String launchjob(JobRequestParam jobRequestParam) throws Exception;
	public abstract JobStatus getJobStatus(String jobId) throws Exception;
}
