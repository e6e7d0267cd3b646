package com.sysavio.workflow.core.licensing;

import java.util.Map;

/**
 * The values of a license, as read by an ILicenseReader, by license parameter name.
 */
public class LicenseKey
{
    private Map<String, String> licenseMap;

    public Map<String, String> getLicenseMap()
    {
        return licenseMap;
    }

    public void setLicenseMap(Map<String, String> licenseMap)
    {
        this.licenseMap = licenseMap;
    }
}
