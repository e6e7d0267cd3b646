/*
 * Reads license values through a pluggable reader whose class name comes from an XML properties
 * resource on the classpath. Each getObject call reloads that resource and instantiates the reader
 * into a static field. It then asks the reader for the license with a fixed password and looks the
 * key up in the returned map. isExpirationDateValid builds on getObject to compare the license's
 * expiration date with the current time.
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
	 * Static and overwritten on every init call, so all instances share the reader that was
	 * created last.
	 */
	private static ILicenseReader licenseReader;
	private static final String CONFIG_PROPERTIES_FILE_PATH = "com/sysavio/workflow/core/licensing/license-config.properties";
	private static final String CLASS_NAME = "className";
	private static final String PASSWORD = "LICENSE_PASSWORD_PLACEHOLDER";
	private static final String EXPIRATION_DATE = "expirationDate";	
	private static Logger logger = Logger.getLogger(LicenseManager.class);
	/**
	 * getInstance()
	 * 
	 * Description: static getInstance method to create new 
	 * LicenseManager object
	 */
	public static LicenseManager getInstance() {
		LicenseManager licManager = new LicenseManager();
		return licManager;
	}

	private LicenseManager() {
	}

	@SuppressWarnings("unchecked")
	private void init() throws InvalidLicenseException {
		InputStream inStream =
			this.getClass().getClassLoader().getResourceAsStream(CONFIG_PROPERTIES_FILE_PATH);
		Properties prop = new Properties();
		try {
			prop.loadFromXML(inStream);
			String className = prop.getProperty(CLASS_NAME);
			// A missing or blank class name is thrown here but rewrapped below as an
			// InvalidLicenseException.
			if (className == null || className.trim().length() == 0) {
				throw new RuntimeException("The name of the license manager reader class file is not specified in "
						+ CONFIG_PROPERTIES_FILE_PATH);
			}

			Class clazz = Class.forName(className);
			licenseReader = (ILicenseReader) clazz.newInstance();
		} catch (Exception e) {
			throw new InvalidLicenseException("Exception during initialization ", e);
		}
	}

	private LicenseKey getLicenseKey() throws InvalidLicenseException {
		LicenseKey licenseKey = null;
		licenseKey = licenseReader.getLicense(PASSWORD );
		return licenseKey;
	}
	/**
	 * getObject()
	 * 
	 * Description: returns the required licensing information
	 * 
	 * @param keyValue
	 *            identifies which part of the license to return
	 * @return the license value for the key, or null if there is none
	 * @throws InvalidLicenseException 
	 *             if the license could not be read
	 */
	public String getObject(String keyValue) throws InvalidLicenseException {
		// init must run first, because getLicenseKey uses the reader that it sets.
		init(); // initialize the license manager 
		LicenseKey licenseKey = getLicenseKey();
		String result = null;
		if (licenseKey != null) {
			Map<String, String> licenseMap = licenseKey.getLicenseMap();
			result = licenseMap.get(keyValue);
		}
		return result;
	}
	
	public boolean isExpirationDateValid() {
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
		    // A missing or empty date leaves licenseDate null, which counts as valid. A parsed
		    // date means midnight at the start of that day in local time, so the license already
		    // fails during its expiration day.
		    if (licenseDate != null && (currentDate.after(licenseDate))) {
		    	throw new InvalidLicenseException("License date has expired on " + licenseDate);
		    }
		} catch (Exception e) {
			logger.error("Exception while checking the license: ", e);
			return false;
		}
		result = true;
		return result;
	}
}
