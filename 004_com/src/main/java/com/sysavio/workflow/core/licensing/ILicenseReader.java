/*
 * Contract for sources that produce a LicenseKey from a password.
 */
package com.sysavio.workflow.core.licensing;

public interface ILicenseReader
{
    public LicenseKey getLicense(String password) throws InvalidLicenseException;
}
