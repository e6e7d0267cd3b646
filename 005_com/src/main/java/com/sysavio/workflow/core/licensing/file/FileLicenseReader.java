/*
 * Reads the license from an encrypted XML properties file named licensekey.lic, in the directory
 * given by the application's WorkflowApp.ConfigPath property. The password decrypts the stream.
 * Only the parameter names listed in LicenseKeyConstants are copied into the license map.
 */
package com.sysavio.workflow.core.licensing.file;

import com.sysavio.workflow.core.licensing.ILicenseReader;
import com.sysavio.workflow.core.licensing.InvalidLicenseException;
import com.sysavio.workflow.core.licensing.LicenseKey;
import com.sysavio.workflow.core.licensing.LicenseKeyConstants;
import com.sysavio.workflow.util.ApplicationProperties;
import com.sysavio.workflow.util.encryption.EncryptionUtil;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class FileLicenseReader implements ILicenseReader {
	private static final String ENCRYPTED_FILE_NAME = "licensekey.lic";
	private static Logger logger = Logger.getLogger(FileLicenseReader.class);
	
	private String getConfigPath() throws InvalidLicenseException {
		String configPath = null;
		try {
			ApplicationProperties properties = ApplicationProperties.getInstance();
			configPath = properties.getProperty("WorkflowApp.ConfigPath");
		} catch (Exception e) {
			throw new InvalidLicenseException("Problems getting WorkflowApp.ConfigPath from application.properties file", e);
		}
		// A null or whitespace-only path is rejected. Otherwise the path is trimmed before the
		// file name is appended with the platform separator.
		if (configPath == null || configPath.trim().length() == 0) {
			throw new InvalidLicenseException("WorkflowApp.ConfigPath not specified in application.properties file");
		}
		return configPath;
	}

	public LicenseKey getLicense(String password) throws InvalidLicenseException {
		String encrLicenseFilePath = getConfigPath().trim() + File.separator + ENCRYPTED_FILE_NAME;
		// get the license key values
		LicenseKey licenseKey = new LicenseKey();
		EncryptionUtil encUtil = new EncryptionUtil();
		// Failures while opening the stream are not wrapped here; only reading the properties is.
		InputStream cis = encUtil.getEncryptedInputStream(password, encrLicenseFilePath);
		Map<String, String> licenseMap = new HashMap<String, String>();
		Properties prop = new Properties();
		try {
			prop.loadFromXML(cis);
		} catch (Exception e) {
			throw new InvalidLicenseException("Could not read properties from the encrypted input stream", e);
		}
		// A listed parameter that is absent from the file is still put in the map with a null
		// value, so every listed key is present.
		for (String param: LicenseKeyConstants.licenseParams) {
			String value = prop.getProperty(param);
			licenseMap.put(param, value);
			logger.debug(param + "-" + value);
		}
		licenseKey.setLicenseMap(licenseMap);
		return licenseKey;
	}

}
