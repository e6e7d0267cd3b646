/*
 * Turns a Jersey client response into an EnvivioResponse holding a success flag and a body string.
 */
package com.sysavio.workflow.device.envivio.utility;

import com.sun.jersey.api.client.ClientResponse;
import com.sysavio.workflow.device.envivio.client.EnvivioResponse;

import org.apache.log4j.Logger;

public class EnvivioApiResponseConvertor {
	
	public static final Logger logger = Logger.getLogger(EnvivioApiResponseConvertor.class);


	public static EnvivioResponse buildEnvivioResponse(ClientResponse response) {
		logger.debug(response.toString());
		Boolean result=isSucessfulResponse(response.getStatus());
		// A 204 response carries no entity, so this fixed text is kept as the body.
		String body = "Get sucessful Response from EOD";
		if (response.getStatus() != ClientResponse.Status.NO_CONTENT.getStatusCode()) {
			body = response.getEntity(String.class);
			logger.debug("Response body received: " + body);
			
		} 

		return new EnvivioResponse(result, body);

	}
	
	public static Boolean isSucessfulResponse(int statusCode) {
		// Integer division keeps the hundreds digit: 204 / 100 = 2 gives true, while 302 / 100 = 3
		// gives false.
		return ((2 == (statusCode / 100)) ? true : false);
	}

}
