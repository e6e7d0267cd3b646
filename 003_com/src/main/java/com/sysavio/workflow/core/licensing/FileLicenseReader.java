/*
 * Reads license parameters from an encrypted XML properties file named licensekey.lic in the
 * configured directory. getLicense resolves the directory through getConfigPath, opens the file
 * through EncryptionUtil with the given password, loads it as XML properties and copies the listed
 * parameters into a new LicenseKey.
 */
package com.sysavio.workflow.core.licensing;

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

	
	/**
	 * Utility function to get Config File Path
	 */
	private String getConfigPath() throws InvalidLicenseException{

		String configPath = null;
		try {
			ApplicationProperties properties = ApplicationProperties.getInstance();
			configPath = properties.getProperty("WorkflowApp.ConfigPath");
		
		} catch (Exception e) {
			throw new InvalidLicenseException(
					"Problems getting WorkflowApp.ConfigPath from application.properties file", e);
		}
		
		// A missing or blank setting is rejected here, so getLicense never builds the file path
		// from an empty directory.
		if(configPath==null || configPath.trim().length()==0)
		{
			throw new InvalidLicenseException(
					"WorkflowApp.ConfigPath not specified in application.properties file");
			
		}
		return configPath;
		
	}
	
	public LicenseKey getLicense(String password) throws InvalidLicenseException{
		String encrLicenseFilePath = getConfigPath().trim()+File.separator+ENCRYPTED_FILE_NAME;
		
		LicenseKey licenseKey = new LicenseKey();

		EncryptionUtil encUtil = new EncryptionUtil();
		InputStream cis = encUtil.getEncryptedInputStream(
				password, encrLicenseFilePath);		

		String param, value;

		Map<String, String> licenseMap = new HashMap<String, String>();

		Properties prop = new Properties();
		try{
			// Any failure while reading or parsing the stream is reported as
			// InvalidLicenseException.
			prop.loadFromXML(cis);
		}
		catch(Exception e){
			throw new InvalidLicenseException("Could not read properties from the encrypted input stream", e);
		}
		// Only the names in licenseParams are copied, and other properties are ignored. Each of
		// the seven keys goes into the map even when the file lacks it, with a null value.
		for(int i=0;i<LicenseKeyConstants.licenseParams.length;i++){
			param = LicenseKeyConstants.licenseParams[i];
			value = prop.getProperty(param);
			licenseMap.put(param, value);
			logger.debug(param+"-"+value);
		}
		licenseKey.setLicenseMap(licenseMap);

		return licenseKey;		
	}
}
