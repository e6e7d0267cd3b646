/*
 * Reads a license from a file named licensekey.lic in the directory given by the
 * WorkflowApp.ConfigPath application property. getLicense builds that path and opens it through
 * EncryptionUtil with the caller's password. It then parses the stream as an XML properties
 * document and copies the parameters named in LicenseKeyConstants into a map on a new LicenseKey.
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

public class FileLicenseReader implements ILicenseReader
{
    private static final String ENCRYPTED_FILE_NAME = "licensekey.lic";
    private static Logger logger = Logger.getLogger(FileLicenseReader.class);

    /**
     * Any failure reading the property, and a null or blank value, surface as
     * InvalidLicenseException. The value is returned untrimmed.
     */
    private String getConfigPath() throws InvalidLicenseException {
        String configPath = null;

        try
        {
            final ApplicationProperties properties =
                    ApplicationProperties.getInstance();
            configPath = properties.getProperty("WorkflowApp.ConfigPath");
        } catch (Exception e) {
            throw new InvalidLicenseException("Problems getting WorkflowApp.ConfigPath" +
                    " from application.properties file", e);
        }
        
        if (configPath == null
                || configPath.trim().length() == 0)
        {
            throw new InvalidLicenseException("WorkflowApp.ConfigPath not specified" +
                    " in application.properties file");
        }
        
        return configPath;
    }

    public LicenseKey getLicense(String password) throws InvalidLicenseException
    {
        // The path is trimmed before joining, so a configured value of " /opt/wf " yields
        // /opt/wf/licensekey.lic on a system whose separator is a slash.
        String encrLicenseFilePath = getConfigPath().trim()
                + File.separator + ENCRYPTED_FILE_NAME;
        LicenseKey licenseKey = new LicenseKey();
        EncryptionUtil encUtil = new EncryptionUtil();
        InputStream cis = encUtil.getEncryptedInputStream(password, encrLicenseFilePath);
        Map<String, String> licenseMap = new HashMap<String, String>();
        Properties prop = new Properties();
        try {
            prop.loadFromXML(cis);
        } catch (Exception e) {
            throw new InvalidLicenseException("Could not read properties from the encrypted input stream", e);
        }

        // Each of the seven listed names gets an entry, with null when the file lacks it.
        for (String param : LicenseKeyConstants.licenseParams) {
            String value = prop.getProperty(param);
            licenseMap.put(param, value);
            logger.debug(param + "-" + value); 
        }
        licenseKey.setLicenseMap(licenseMap);
        return licenseKey;
    }
}
