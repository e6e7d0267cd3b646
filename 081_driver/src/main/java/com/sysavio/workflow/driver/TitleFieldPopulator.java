/*
 * Fills the titleBrief, licensingWindowStart and licensingWindowEnd process variables of a
 * workflow token by asking the content management service for the title's brief and licensing
 * window. The one static method reads these variables from the token's process context. It builds
 * a 01CM90 control message and sends it over HTTP through a routing service. It then writes the
 * three returned values back into the same context. The lookup is skipped when the title id is
 * blank or all three values are already present.
 */
package com.sysavio.workflow.driver;

import com.google.common.collect.Lists;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.routing.IRoutingService;
import com.sysavio.workflow.comm.routing.RoutingServiceFactory;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.graph.exe.ExecutionContext;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;

/**
 * Class checks and populate title level fields.
 *
 */
public class TitleFieldPopulator {
	private TitleFieldPopulator(){}
	private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(TitleFieldPopulator.class));
	private static final String TITLE_ID = "titleId";
	private static final String TITLE_BRIEF = "titleBrief";
	private static final String LICENSE_START = "licensingWindowStart";
	private static final String LICENSE_END = "licensingWindowEnd";
	private static final String CMS_TITLE_BRIEF_ALIAS = "Title_Brief";
	private static final String CMS_LICENSE_START_ALIAS = "Licensing_Window_Start";
	private static final String CMS_LICENSE_END_ALIAS = "Licensing_Window_End";
	/**
	 * Marker stored as the brief when the lookup throws; a brief equal to it counts as not
	 * populated, so the next call retries the lookup.
	 */
	private static final String ERROR_PLACEHOLDER = "-NA-";
	private static final String CM_URL = "https://app:8443/cms/resource/services/CMAdaptorService";
	private static final String RES_01CM90 = "01CM90";

	/**
	 * <p>Populate title brief from CMS</p>
	 * 
	 * @param token input token to check and populate variables
	 */
	public static void populateTitleBrief(CustomToken token) {
		ContextInstance contextInstance = token.getProcessInstance().getContextInstance();
		try {

			Object titleIdObject = contextInstance.getVariable(TITLE_ID);
			// The title id may be stored as a number or another object, so it is turned into a
			// string; a missing id stays null and skips the lookup.
			String titleId = (titleIdObject == null) ? null : titleIdObject.toString();
			String titleBrief = (String)contextInstance.getVariable(TITLE_BRIEF);
			Object licenseStart = contextInstance.getVariable(LICENSE_START);
			Object licenseEnd = contextInstance.getVariable(LICENSE_END);

			//Check if already populated
			boolean briefPopulated = !StringUtils.isBlank(titleBrief) && licenseStart != null && licenseEnd != null && !ERROR_PLACEHOLDER.equals(titleBrief) ;
			// The lookup runs only when a title id exists and the brief is blank, equals the
			// marker, or either licensing date is missing; for example, brief "Movie" with a null
			// end date still triggers it.
			if (!StringUtils.isBlank(titleId) && !briefPopulated) {
				//Execute 01CM90 command
				WorkflowMessage request = WorkflowMessageFactory.createControlMessage(RES_01CM90, new ExecutionContext(token));
				request.putValue("titleId", titleId);
				request.putValue("assetType", "TITLE");
				// The response's value1, value2 and value3 are read below as brief, start and end,
				// in the same order as field1 to field3 here.
				request.putValue("field1", CMS_TITLE_BRIEF_ALIAS);
				request.putValue("field2", CMS_LICENSE_START_ALIAS);
				request.putValue("field3", CMS_LICENSE_END_ALIAS);

				//Send HTTP request to CMS
				IDestination dest = new HTTPDevice(CM_URL, "");
				IRoutingService busRoute = RoutingServiceFactory.newInstance().createRoutingService();
				WorkflowMessage response = busRoute.send(request, Lists.<IDestination>newArrayList(dest));

				// An error reported by the service is only logged and leaves the existing
				// variables untouched; the marker is set only when an exception is thrown.
				String errorMsg = (String)response.getParameterValue("error-message");
				if(StringUtils.isBlank(errorMsg)){
					//get the brief name
					contextInstance.setVariable(TITLE_BRIEF, response.getParameterValue("value1"));
					//set license dates
					contextInstance.setVariable(LICENSE_START, response.getParameterValue("value2"));
					contextInstance.setVariable(LICENSE_END, response.getParameterValue("value3"));
				}
				else {
					LOGGER.warn("Populate title brief error:"+errorMsg);
				}
			}
		}catch(Exception e){
			// Any exception, including a failed send or a non-String brief variable, stores the
			// marker as the brief, so the populated check fails on the next call.
			contextInstance.setVariable(TITLE_BRIEF, ERROR_PLACEHOLDER);
			LOGGER.warn("Populate title brief error", e);
		}

	}
}
