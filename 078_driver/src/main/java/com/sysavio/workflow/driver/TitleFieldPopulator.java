/*
 * Fills a workflow process's title brief and licensing window variables from a content-management
 * service when they are missing. populateTitleBrief reads four process variables and, if a title
 * id is set but the brief or either window bound is blank or the brief holds the error
 * placeholder, builds a control message asking for three fields. It sends the message over HTTP
 * through a routing service and writes the returned values back, parsing the two window bounds
 * into dates. Any exception is treated as non-blocking: the brief is set to the placeholder and
 * the caller carries on.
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
import com.sysavio.workflow.core.util.DateFormatter;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageFactory;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;

public class TitleFieldPopulator {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private TitleFieldPopulator() {
    }

    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(TitleFieldPopulator.class));

    private static final String TITLE_ID = "titleId";
    private static final String TITLE_BRIEF = "titleBrief";
    private static final String LICENSE_START = "licensingWindowStart";
    private static final String LICENSE_END = "licensingWindowEnd";
    private static final String CMS_TITLE_BRIEF_ALIAS = "Title_Brief";
    private static final String CMS_LICENSE_START_ALIAS = "Licensing_Window_Start";
    private static final String CMS_LICENSE_END_ALIAS = "Licensing_Window_End";
    /**
     * Written into the brief when the lookup throws; because updateBrief treats it like a blank
     * brief, a later call fetches again instead of keeping it.
     */
    private static final String ERROR_PLACEHOLDER = "N/A";

    private static final String CM_URL = "https://app:8443/cms/resource/services/CMAdaptorService";
    private static final String RES_01CM90 = "01CM90";

    public static void populateTitleBrief(CustomToken token) {
        ContextInstance contextInstance = token.getProcessInstance().getContextInstance();

        try {
            String titleId = (String) contextInstance.getVariable(TITLE_ID);
            String brief = (String) contextInstance.getVariable(TITLE_BRIEF);
            String licenseStart = (String) contextInstance.getVariable(LICENSE_START);
            String licenseEnd = (String) contextInstance.getVariable(LICENSE_END);

            // True only when all three values are present and the brief is not the placeholder,
            // meaning nothing needs fetching; for example a brief of "N/A" with both bounds set
            // gives false and triggers a request.
            boolean updateBrief = !StringUtils.isBlank(brief) && !StringUtils.isBlank(licenseStart)
                    && !StringUtils.isBlank(licenseEnd) && !ERROR_PLACEHOLDER.equals(brief);

            // A blank title id skips the request entirely and leaves every variable as it was.
            if (!StringUtils.isBlank(titleId) && !updateBrief) {
                WorkflowMessage request = WorkflowMessageFactory.createControlMessage(RES_01CM90,
                        new ExecutionContext(token));

                request.putValue("titleId", titleId);
                request.putValue("assetType", "TITLE");
                // The three requested fields are read back in the same order as value1, value2 and
                // value3 below.
                request.putValue("field1", CMS_TITLE_BRIEF_ALIAS);
                request.putValue("field2", CMS_LICENSE_START_ALIAS);
                request.putValue("field3", CMS_LICENSE_END_ALIAS);

                HTTPDevice device = new HTTPDevice(CM_URL, "");
                IRoutingService messagingService = RoutingServiceFactory.newInstance().createRoutingService();
                // The message goes to one destination, and the reply is taken as that device's
                // answer.
                WorkflowMessage rspns = messagingService.send(request, Lists.<IDestination>newArrayList(device));

                // Assume the response has been reponded by expected device
                String errorMsg = (String) rspns.getParameterValue("error-message");

                if (StringUtils.isBlank(errorMsg)) {
                    // The brief is stored as returned, with no conversion, while the two bounds
                    // are parsed.
                    contextInstance.setVariable(TITLE_BRIEF, rspns.getParameterValue("value1"));
                    contextInstance.setVariable(LICENSE_START,
                            toLicenseDate((String) rspns.getParameterValue("value2")));
                    contextInstance.setVariable(LICENSE_END,
                            toLicenseDate((String) rspns.getParameterValue("value3")));
                } else {
                    // A reported error leaves the variables untouched, unlike the exception path,
                    // which writes the placeholder.
                    LOGGER.warn("Populate title brief error:" + errorMsg);
                }
            }
        } catch (Exception e) {
            // If it cannot get the title brief from CM, treat it as non-blocking failure
            contextInstance.setVariable(TITLE_BRIEF, ERROR_PLACEHOLDER);
            // This also covers a non-String variable, a failed send or a null reply, all of which
            // end with the placeholder brief.
            LOGGER.warn("Populate title brief error", e);
        }
    }

    /**
     * Parses text such as a value with date, 'T' and seconds but no zone or fractional part; other
     * formats depend on how DateFormatter handles a mismatch.
     */
    private static Date toLicenseDate(String date) {
        return DateFormatter.toDate(date, "yyyy-MM-dd'T'HH:mm:ss");
    }
}
