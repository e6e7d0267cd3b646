package com.sysavio.workflow.core.licensing.generator;

import com.sysavio.workflow.util.encryption.EncryptionUtil;

import java.io.File;

/**
 * This is the concrete implementation of ILicenseGenerator. This class
 * generates and stores the license key in a file in an encrypted format
 */
public class FileLicenseGenerator implements ILicenseGenerator {

	/**
	 * Stays null until setFileName is called. generateAndSave passes it unchanged as the source
	 * file to encrypt.
	 */
	private String licenseKeyFilePath;
	
	// encrypted file name
	private static final String ENCRYPTED_FILE_NAME = "licensekey.lic";
	
	/**
	 * Returns the config directory path
	 * @return
	 * @throws LicenseNotGeneratedException
	 */
	private String getConfigPath() throws LicenseNotGeneratedException {
		// The product directory comes only from this system property. Null, empty or blank values
		// are rejected before any path is built.
		String root = System.getProperty("com.sysavio.cms.product.dir");   
        if (root == null || root.trim().length() == 0) {
        	throw new LicenseNotGeneratedException("com.sysavio.cms.product.dir not specified in VM arguments");
        }
        
        // With root /opt/cms on Unix this gives /opt/cms/conf/workflow.
        String configPath = root + File.separator  + "conf" + File.separator + "workflow";
        
        return configPath;
	}

	/**
	 * Sets the path of the license file to be generated
	 * @param fileName
	 * @throws LicenseNotGeneratedException
	 */
	public void setFileName(String fileName) throws LicenseNotGeneratedException{
		String configPath = getConfigPath();
		String filePath = null;

		// Both parts are trimmed, so whitespace around the configured name is dropped. The source
		// file always sits in the same directory as the encrypted output.
		filePath = configPath.trim() + File.separator + fileName.trim();

		this.licenseKeyFilePath = filePath;
	}

	/**
	 * Encrypts the contents of the license key file and writes
	 * them to the encrypted license file in the config directory.
	 */
	@Override
	public void generateAndSave(String password) throws LicenseNotGeneratedException {

		EncryptionUtil encUtil = new EncryptionUtil();
		
		String configPath = getConfigPath();
		// add the file name to the config Path
		String encrFilePath = configPath.trim() + File.separator + ENCRYPTED_FILE_NAME;
		
		// encrypt the license key file contents
		encUtil.encryptToFile(password, this.licenseKeyFilePath, encrFilePath);
	}
	
}
