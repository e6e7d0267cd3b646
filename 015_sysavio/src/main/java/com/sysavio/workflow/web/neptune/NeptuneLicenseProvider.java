/*
 * Fetches license data from a remote configuration service through NeptuneClient, either the whole
 * set as Properties or one value by key. Both methods use the same loop. An IOException counts as
 * transient and is retried after a pause. Any other exception, or a failure past the retry limit,
 * ends the call with a fallback value instead of throwing.
 */
package com.sysavio.workflow.web.neptune;

import com.ericsson.neptune.configuration.settings.client.NeptuneClient;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.driver.boot.ILicenseProvider;

import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class NeptuneLicenseProvider implements ILicenseProvider {
	
	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(NeptuneLicenseProvider.class));
	
	/**
	 * Retries allowed after the first attempt, so each method makes at most two calls: count
	 * reaches 1 after the first failure and 2 after the second, which exceeds the limit.
	 */
	private static final int RETRIES = 1;
	/**
	 * Pause between attempts in seconds, multiplied by 1000 for Thread.sleep, which gives 10,000
	 * ms.
	 */
	private static final int RETRY_INTERVAL = 10;
	
	@Override
	public Properties getProperties() throws Exception {
		NeptuneClient<Properties> request = new NeptuneClient<Properties>(NeptuneClient.Route.LICENSE_DETAILS);
		int count = 0;
        while (true) {
            try {
            	return request.invoke(Properties.class, null);
            } catch (Exception e) {
                 // When retries are spent or the failure is not an IOException, an empty
                 // Properties is returned, so callers see no values rather than an exception.
                 if (++count > RETRIES || !isTransient(e)) return new Properties();
                 try {
                	 logger.warn("Failed to get license values, retrying attempt " + count + " out of total " + RETRIES, e);
                	 Thread.sleep(RETRY_INTERVAL * 1000);
                 } catch (InterruptedException e1) {
                     // Ignore
                 }
            }
        }
	}

	@Override
	public String getProperty(String key) throws Exception {
		NeptuneClient<String> request = new NeptuneClient<String>(NeptuneClient.Route.LICENSE_PROPERTY, new String[] { key });
		int count = 0;
        while (true) {
            try {
            	return request.invoke(String.class, null);
            } catch (Exception e) {
                 // Same retry rule as getProperties, but the fallback here is null.
                 if (++count > RETRIES || !isTransient(e)) return null;
                 try {
                	 logger.warn("Failed to get license value for " + key + ", retrying attempt " + count + " out of total " + RETRIES, e);
                	 Thread.sleep(RETRY_INTERVAL * 1000);
                 } catch (InterruptedException e1) {
                     // Ignore
                 }
            }
        }
	}
	
	/**
     * Test whether the specified {@link Exception} is a transient failure that could be retried.
     * @param ex the exception to check
     * @return	boolean
     */
    private boolean isTransient(Exception ex) {
        return ex instanceof IOException;
    }
}
