/*
 * Runs encoding jobs through a SOAP service stub, which EnvivioUtils builds from the stored URL on
 * every call. launchjob packs the file names and up to three optional named variables into Params,
 * then launches them under the given preset with a random job name. getJobStatus reads the state
 * and the info list and derives a percentage and a reason from them. It then overrides both for
 * success, error and cancelled states. checkAlive is the probe EnvivioHttpClient uses to pick this
 * client over REST.
 */
package com.sysavio.workflow.device.envivio.client;

import com.sysavio.workflow.device.envivio.EnvivioUtils;
import com.sysavio.workflow.device.envivio.Envivio_4Balancer_ServiceStub;
import com.sysavio.workflow.device.envivio.Envivio_4Balancer_ServiceStub.GetJobStatus;
import com.sysavio.workflow.device.envivio.Envivio_4Balancer_ServiceStub.GetJobStatusResponse;
import com.sysavio.workflow.device.envivio.Envivio_4Balancer_ServiceStub.GetStatus;
import com.sysavio.workflow.device.envivio.Envivio_4Balancer_ServiceStub.GetStatusResponse;
import com.sysavio.workflow.device.envivio.Envivio_4Balancer_ServiceStub.Jobstatusinfo;
import com.sysavio.workflow.device.envivio.Envivio_4Balancer_ServiceStub.Jobstatusinfolist;
import com.sysavio.workflow.device.envivio.Envivio_4Balancer_ServiceStub.LaunchJob;
import com.sysavio.workflow.device.envivio.Envivio_4Balancer_ServiceStub.LaunchJobResponse;
import com.sysavio.workflow.device.envivio.JobStatus;
import com.sysavio.workflow.device.envivio.entity.JobRequestParam;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class EnvivioSoapClient extends EnvivioHttpClient {

	private static final Logger logger = Logger.getLogger(EnvivioSoapClient.class);
	/**
	 * The only instance state; a fresh stub is built from this URL for each request.
	 */
	private String url;

	protected EnvivioSoapClient(String connString) {
		url = connString;
	}

	@Override
	public String launchjob(JobRequestParam jobRequestParam) throws Exception {
		logger.info("soap launchjob");

		String jobId = null;

		// file name parameters are sent with lower case names; optional variables only when named
		Envivio_4Balancer_ServiceStub.Params params = new Envivio_4Balancer_ServiceStub.Params();
		Envivio_4Balancer_ServiceStub.Param param = new Envivio_4Balancer_ServiceStub.Param();
		param.setName(INPUTFILENAME.toLowerCase());
		param.setValue(jobRequestParam.getInputFileName());
		params.addParam(param);
		param = new Envivio_4Balancer_ServiceStub.Param();
		param.setName(OUTPUTFILENAME.toLowerCase());
		param.setValue(jobRequestParam.getOutputFileName());
		params.addParam(param);
		// A variable is sent only when its name is non-empty, with null and "" treated alike. Its
		// value is sent even when empty.
		if(!StringUtils.isEmpty(jobRequestParam.getVarName1())){
			param = new Envivio_4Balancer_ServiceStub.Param();
			param.setName(jobRequestParam.getVarName1());
			param.setValue(jobRequestParam.getVarValue1());
			params.addParam(param);
		}
		if(!StringUtils.isEmpty(jobRequestParam.getVarName2())){
			param = new Envivio_4Balancer_ServiceStub.Param();
			param.setName(jobRequestParam.getVarName2());
			param.setValue(jobRequestParam.getVarValue2());
			params.addParam(param);
		}
		if(!StringUtils.isEmpty(jobRequestParam.getVarName3())){
			param = new Envivio_4Balancer_ServiceStub.Param();
			param.setName(jobRequestParam.getVarName3());
			param.setValue(jobRequestParam.getVarValue3());
			params.addParam(param);
		}
		Envivio_4Balancer_ServiceStub envivioInt = EnvivioUtils.getEnvivio4BalancerServiceStub(url);

		LaunchJob lJRequest = new LaunchJob();
		lJRequest.setPresetid(jobRequestParam.getPresetId());
		// A random UUID with its four dashes removed gives a 32-character name, so each launch is
		// named independently of the request.
		lJRequest.setJobname(UUID.randomUUID().toString().replace("-", ""));
		lJRequest.setJobparams(params);

		LaunchJobResponse lJResponse = envivioInt.launchJob(lJRequest);
		jobId = lJResponse.getJobid();
		logger.debug(jobId);

		return jobId;
	}

	@Override
	public JobStatus getJobStatus(String jobId) throws Exception {
		logger.info("soap GetJobStatus");

		// Defaults are the literal string "null" and 0%; both are replaced by what the server
		// returns.
		String state = "null";
		Double percent = 0.0;
		String reason = null;
		Envivio_4Balancer_ServiceStub envivioInt = EnvivioUtils.getEnvivio4BalancerServiceStub(url);

		GetJobStatus jobStatusRequest = new GetJobStatus();
		jobStatusRequest.setJobid(jobId);
		GetJobStatusResponse jobStatusReposne = envivioInt.getJobStatus(jobStatusRequest);

		// The stub's transport is cleaned up right after the call; the response object is read
		// afterwards.
		envivioInt._getServiceClient().cleanupTransport();

		Jobstatusinfolist list = jobStatusReposne.getInfos();

		state = jobStatusReposne.getState();

		// In the loop, a completion entry sets the percent, and an error entry sets the reason and
		// stops the scan. Any other entry overwrites the reason, so the last such value wins
		// unless an error came first. An empty array and a null array each get their own fixed
		// reason.
		if (list.getInfo() != null) {
			if (list.getInfo().length > 0) {
				for (Jobstatusinfo j : list.getInfo()) {
					logger.debug("j.getName()" + j.getName());
					if (j.getName().equalsIgnoreCase(COMPLETION)) {
						logger.debug("JobStatusInfo[] has completion tag:" + j.getValue());
						// A non-numeric value throws NumberFormatException, which escapes
						// getJobStatus.
						percent = Double.parseDouble(j.getValue());
					} else if (j.getName().equalsIgnoreCase("error")) {
						reason = j.getValue();
						logger.debug("JobStatusInfo[] has error tag, reason =" + reason);
						break;
					} else {
						reason = j.getValue();
					}
				}
			} else {
				logger.debug("JobStatusInfo[] is empty");
				reason = "JobStatusInfo[] is empty";
			}
		} else {
			logger.debug("State is " + state + " and JobStatusInfo[] is NULL");
			reason = "No JobStatusInfo provided by Envivio System";
		}

		// Success states clear the reason and force 100. An error state forces 100 but keeps the
		// error reason found above. Cancelled states set their own reason and 100. Any other state
		// keeps the values computed from the info list.
		if (JobStatus.SUCCESS_STATUS_LIST.contains(state)) {
			percent = 100.0;
			reason = null;
		} else if ("error".equalsIgnoreCase(state)) {
			percent = 100.0;
		} else if (JobStatus.CANCELED_STATUS_LIST.contains(state)) {
			reason = "Transcoding job has been cancelled by the server";
			percent = 100.0;
		}

		logger.info("State: " + state + " percent: " + percent.intValue());

		// intValue truncates, so a completion of 99.9 is reported as 99.
		return new JobStatus(state, percent.intValue(), reason);
	}

	/**
	 * Returns true only when the reported status is Standby or Started, ignoring case. Any other
	 * status gives false, and a failed call throws, which getEnvivioClient treats the same as
	 * false.
	 */
	public static boolean checkAlive(String hearbeatString) throws Exception {
		logger.debug("Envivio heartbeat string: " + hearbeatString);

		Envivio_4Balancer_ServiceStub envivio = EnvivioUtils.getEnvivio4BalancerServiceStub(hearbeatString);
		GetStatus request = new GetStatus();
		GetStatusResponse response = envivio.getStatus(request);
		envivio._getServiceClient().cleanupTransport();

		logger.debug("Response : " + response.getStatus());
		if (null != response && (response.getStatus().equalsIgnoreCase("Standby")
				|| response.getStatus().equalsIgnoreCase("Started"))) {
			return true;
		} else {
			return false;
		}

	}
}
