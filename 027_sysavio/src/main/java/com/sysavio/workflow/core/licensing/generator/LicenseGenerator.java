/*
 * Builds a license generator from the classpath resource named in CONFIG_PROPERTIES_FILE_PATH and
 * runs it. The constructor reads the class name from that resource and creates an instance of it
 * by reflection. When the instance is a FileLicenseGenerator, it also receives the configured file
 * name. generateAndSave then hands the fixed PASSWORD constant to that instance, and main runs
 * construction followed by generateAndSave.
 */
package com.sysavio.workflow.core.licensing.generator;

import java.io.InputStream;
import java.util.Properties;

/**
 * This class generates an encrypted file containing a
 * license key. It generates the key based on the
 * implementation specified in license-config.properties file
 */
public class LicenseGenerator {

	private ILicenseGenerator licenseGenerator;

	private static final String CONFIG_PROPERTIES_FILE_PATH = "com/sysavio/workflow/core/licensing/generator/license-config.properties";
	
	private static final String FILE_NAME = "fileName";
	private static final String CLASS_NAME = "className";
	
	private static final String PASSWORD = "PASSWORD_PLACEHOLDER";
	
	/**
	 * Loads the concrete implementation specified and initiates it
	 * @throws LicenseNotGeneratedException
	 */
	public LicenseGenerator() throws LicenseNotGeneratedException {
		
		// A ClassLoader resolves the path from the classpath root, so the path must not start with
		// a slash.
		ClassLoader loader = getClass().getClassLoader(); 
		InputStream inStream = loader.getResourceAsStream(CONFIG_PROPERTIES_FILE_PATH);
		
		Properties prop = new Properties();
		try {
			// loadFromXML expects the java.util.Properties XML format, even though the file name
			// ends in .properties.
			prop.loadFromXML(inStream);
			
			String className = prop.getProperty(CLASS_NAME);
			if (className == null || className.trim().length() == 0) {
				throw new LicenseNotGeneratedException("The name of the license generator class file is not specified in " + CONFIG_PROPERTIES_FILE_PATH);
			}
			
			// The cast is unchecked, so a named class that does not implement ILicenseGenerator
			// fails only at the assignment below, with a ClassCastException.
			@SuppressWarnings("unchecked")
			Class<ILicenseGenerator> clazz = (Class<ILicenseGenerator>) Class.forName(className);
			// newInstance needs a public no-argument constructor on the named class.
			licenseGenerator = clazz.newInstance();

			// Only the file-based generator reads the fileName key, so other implementations need
			// only className.
			if (licenseGenerator instanceof FileLicenseGenerator) {
				String fileName = prop.getProperty(FILE_NAME);
				if (fileName == null || fileName.trim().length() == 0) {
					throw new LicenseNotGeneratedException("The name of the license file is not specified in " + CONFIG_PROPERTIES_FILE_PATH);
				}
				
				((FileLicenseGenerator)licenseGenerator).setFileName(fileName);
			}
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Generates and saves the license using the configured implementation
	 * @throws LicenseNotGeneratedException
	 */
	public void generateAndSave() throws LicenseNotGeneratedException {
		licenseGenerator.generateAndSave(PASSWORD);
	}
	
	public static void main(String[] args) {
		try {
			LicenseGenerator generator = new LicenseGenerator();
			generator.generateAndSave();
			System.out.println("License successfully generated");
		} catch (LicenseNotGeneratedException e) {
			e.printStackTrace();
		} 
	}
	
}
