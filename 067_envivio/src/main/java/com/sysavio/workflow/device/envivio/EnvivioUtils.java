package com.sysavio.workflow.device.envivio;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Options;

/**
 * Builds the SOAP client of a 4Balancer device.
 */
public class EnvivioUtils {

	/** Time-out of the SOAP calls, in milliseconds. */
	private static final long TIMEOUT = 60 * 1000L;

	private EnvivioUtils() {
	}

	public static Envivio_4Balancer_ServiceStub getEnvivio4BalancerServiceStub(String url) throws AxisFault {
		Envivio_4Balancer_ServiceStub stub = new Envivio_4Balancer_ServiceStub(url);
		Options options = stub._getServiceClient().getOptions();
		options.setTimeOutInMilliSeconds(TIMEOUT);
		return stub;
	}
}
