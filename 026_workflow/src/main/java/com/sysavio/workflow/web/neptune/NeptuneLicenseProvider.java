/*
 * Fetches license values through NeptuneClient and retries once, after a ten-second pause, when
 * the failure is an IOException. Both methods run the same loop. A failed call increments a
 * counter, and once the counter passes RETRIES or the error is not transient, the method gives up.
 * It then returns an empty Properties or null instead of throwing.
 */
package com.sysavio.workflow.web.neptune;

import com.sysavio.workflow.web.neptune.NeptuneClient;
import com.sysavio.workflow.driver.boot.ILicenseProvider;

import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class NeptuneLicenseProvider implements ILicenseProvider {

    private static final Logger logger = Logger.getLogger(NeptuneLicenseProvider.class);

    /**
     * With RETRIES at 1, a call is tried at most twice. The first failure makes count 1, which
     * does not exceed 1, so one retry runs. The second failure makes count 2 and ends the loop.
     */
    private static final int RETRIES = 1;
    private static final int RETRY_INTERVAL = 10;

    @Override
    public Properties getProperties() throws Exception {

        NeptuneClient<Properties> request = new NeptuneClient<>(NeptuneClient.Route.LICENSE_DETAILS);

        int count = 0;

        while (true) {
            try {
                return request.invoke(Properties.class, null);
            } catch (Exception e) {
                // Callers get an empty Properties instead of an exception, so an unreachable
                // source looks the same as a license with no values.
                if (++count > RETRIES || !isTransient(e)) {
                    return new Properties();
                }

                try {
                    logger.warn("Failed to get license values, retrying attempt " + count + " out of total " + RETRIES, e);
                    // Waits ten seconds before the next attempt. An interrupt only ends the wait
                    // early.
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e1) {
                    // retry regardless
                }
            }
        }
    }

    @Override
    public String getProperty(String key) throws Exception {

        NeptuneClient<String> request = new NeptuneClient<>(NeptuneClient.Route.LICENSE_PROPERTY, key);

        int count = 0;

        while (true) {
            try {
                return request.invoke(String.class, null);
            } catch (Exception e) {
                if (++count > RETRIES || !isTransient(e)) {
                    // Returns null once the retry is used up or on a non-IOException, so callers
                    // must handle a null value.
                    return null;
                }

                try {
                    logger.warn("Failed to get license value for " + key + ", retrying attempt " + count + " out of total " + RETRIES, e);
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e1) {
                    // retry regardless
                }
            }
        }
    }

    /**
     * Only IOException and its subclasses count as transient and earn a retry. Any other exception
     * ends the call at once.
     */
    private boolean isTransient(Exception ex) {
        return ex instanceof IOException;
    }
}
