/*
 * Builds a license key file path from the WorkflowApp.ConfigPath application property and encrypts
 * that file with a password into licensekey.lic in the same config directory. setFileName must run
 * before generateAndSave, because the encryption reads the path that setFileName stores.
 */
package com.sysavio.workflow.core.licensing.generator;

import com.sysavio.workflow.util.ApplicationProperties;
import com.sysavio.workflow.util.encryption.EncryptionUtil;

import java.io.File;

public class FileLicenseGenerator implements ILicenseGenerator {

	private  String licenseKeyFilePath;
	private static final String ENCRYPTED_FILE_NAME = "licensekey.lic";
	
	/**
	 * Throws when the property lookup fails or when the value is null or blank; a valid value is
	 * returned untrimmed, so callers trim it.
	 */
	private String getConfigPath() throws LicenseNotGeneratedException {
		
		String configPath = null;
		try {

			ApplicationProperties properties = ApplicationProperties.getInstance();
			configPath = properties.getProperty("WorkflowApp.ConfigPath");

		} catch (Exception e) {
			throw new LicenseNotGeneratedException("Problems getting WorkflowApp.ConfigPath from application.properties file", e);
		}
		if(configPath != null && configPath.trim().length() != 0)
			return configPath;
		else
			throw new LicenseNotGeneratedException("WorkflowApp.ConfigPath not specified in application.properties file");
		
	}
	
	public FileLicenseGenerator(){
		
	}
	
	public void setFileName(String fileName) throws LicenseNotGeneratedException {
		String filePath = null;
		
		String configPath = this.getConfigPath();;
		
	
		// For example, a config path of " /etc/wf " and a name of "key.txt" give "/etc/wf/key.txt"
		// on Unix.
		filePath = configPath.trim() + File.separator +fileName.trim();
		this.licenseKeyFilePath = filePath;
		
	}
	
	public void generateAndSave(String password) 
	throws LicenseNotGeneratedException {
		
		
		EncryptionUtil encUtil = new EncryptionUtil();
		
		//get the path to the config files
		String configPath = this.getConfigPath();
		
		// The output name is fixed, so it does not depend on the name given to setFileName.
		String encrFilePath = configPath.trim() + File.separator +ENCRYPTED_FILE_NAME;
		
		encUtil.encryptToFile(password, licenseKeyFilePath, encrFilePath);

		
	}
	

}
