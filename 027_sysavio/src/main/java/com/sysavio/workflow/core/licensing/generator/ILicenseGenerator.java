package com.sysavio.workflow.core.licensing.generator;

/**
 * Generates a license key and stores it where the license readers look for it. LicenseGenerator
 * creates implementations reflectively, so each needs a public no-argument constructor.
 */
public interface ILicenseGenerator {

	/**
	 * Generates the license key and saves it, encrypted with the given password.
	 * @param password
	 * @throws LicenseNotGeneratedException
	 */
	public void generateAndSave(String password) throws LicenseNotGeneratedException;
}
