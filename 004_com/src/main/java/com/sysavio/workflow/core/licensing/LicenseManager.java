/*
 * Answers license queries by instantiating a reader class named in a classpath configuration file
 * and asking it for a LicenseKey with a fixed password. getObject runs init and the reader on
 * every call, so each query reloads both the configuration and the license. isExpirationDateValid
 * builds on getObject.
 */
package com.sysavio.workflow.core.licensing;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class LicenseManager {

    /**
     * Static, so shared by every instance and replaced on each init call.
     */
    private static ILicenseReader licenseReader = null;

    private static final String CONFIG_PROPERTIES_FILE_PATH = "com/sysavio/workflow/core/licensing/license-config.properties";
    private static final String CLASS_NAME = "className";
    private static final String PASSWORD = "LICENSE_PASSWORD_PLACEHOLDER";
    private static final String EXPIRATION_DATE = "expirationDate";
    private static Logger logger = Logger.getLogger(LicenseManager.class);

    /**
     * Returns a new instance on each call; all state lives in static fields.
     */
    public static LicenseManager getInstance()
    {
        LicenseManager licManager = new LicenseManager();
        return licManager;
    }

    private LicenseManager()
    {

    }

    /**
     * Any failure is wrapped as InvalidLicenseException. This includes a missing resource, bad
     * XML, a blank className, or a class that cannot be loaded, created or cast to ILicenseReader.
     */
    private void init() throws InvalidLicenseException
    {
        //Read the license config file to get the reader class name
        InputStream inStream = this.getClass().getClassLoader().getResourceAsStream(CONFIG_PROPERTIES_FILE_PATH);
        Properties prop = new Properties();
        try {
            prop.loadFromXML(inStream);
            String className = prop.getProperty(CLASS_NAME);
            if (className == null || className.trim().length() == 0)
            {
                throw new RuntimeException("The name of the license manager reader class file is not specified in " + CONFIG_PROPERTIES_FILE_PATH);
            }
            Class clazz = Class.forName(className);
            licenseReader = (ILicenseReader) clazz.newInstance();
        } catch (Exception e) {
            throw new InvalidLicenseException("Exception during initialization ", e);
        }
    }

    private LicenseKey getLicenseKey() throws InvalidLicenseException
    {
        LicenseKey licenseKey = null;
        licenseKey = licenseReader.getLicense(PASSWORD);
        return licenseKey;
    }
    
    /**
     * Returns null when the key is not in the license map or the reader returns no key.
     */
    public String getObject(String keyValue) throws InvalidLicenseException
    {
        init();
        LicenseKey licenseKey = getLicenseKey();
        String result = null;
        if (licenseKey != null)
        {
            Map<String, String> licenseMap = licenseKey.getLicenseMap();
            result = licenseMap.get(keyValue);
        }
        return result;
    }

    /**
     * Returns false on any exception, including init or read failures, an unparsable date and the
     * expiry thrown below. A missing or empty date counts as valid. A yyyy-MM-dd value parses to
     * local midnight starting that day, so the license counts as expired from the start of that
     * day.
     */
    public boolean isExpirationDateValid()
    {
        boolean result = false;
        try {
            String dateString = getObject(EXPIRATION_DATE);
            SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd");
            Date licenseDate = null;
            if (dateString != null && dateString.length() > 0) {
                licenseDate = dfDate.parse(dateString);
                logger.debug("License date: " + licenseDate);
            }
            Date currentDate = new Date();
            if (licenseDate != null) { 
                if (currentDate.after(licenseDate)) {
                    throw new InvalidLicenseException("License date has expired on " + licenseDate);
                }
            }
        } catch (Exception e) {
            logger.error("Exception while checking the license: ", e);
            return false;
        }
        result = true;
        return result;
    }
}
