/*
 * Resolves configuration files inside a conf folder under the install directory named by a system
 * property. start must run before either getFile method, because it sets the absolute conf path
 * they both build on; until then that path is null.
 */
package com.sysavio.neptune.configuration.ejb;

import com.sysavio.neptune.configuration.service.IConfigurationService;
import com.sysavio.neptune.configuration.service.ILifecycleConfigurationService;

import java.io.File;

import javax.annotation.security.PermitAll;

import org.apache.log4j.Logger;
import org.jboss.ejb3.annotation.Service;

/**
 * The implementation of the ILifecycleConfigurationService interface
 * that provides a standard way for the application modules to locate
 * the corresponding configuration files.
 */
@PermitAll
@Service
public class ConfigurationService implements IConfigurationService, ILifecycleConfigurationService {

    private String confFolderLocation;
    
    private static final String INSTALL_FOLDER_PROPERTY = "com.sysavio.cms.product.dir";
    
    private static final String CONFIG_FOLDER_RELATIVE_PATH = "conf";

    private static final Logger logger = Logger.getLogger(ConfigurationService.class);
    
    /** {@inheritDoc} */
    public void start() throws Exception {
        // If the property is unset, File ignores the null parent, so the folder resolves to conf
        // under the working directory.
        File configFolder = new File(System.getProperty(INSTALL_FOLDER_PROPERTY), CONFIG_FOLDER_RELATIVE_PATH);
        confFolderLocation = configFolder.getAbsolutePath();
        logger.debug("confFolderLocation=" + confFolderLocation);
    }

    /** {@inheritDoc} */
    public File getFile(String relativeFolderPath, String filename) {
        // A null or empty subfolder puts the file straight in the conf folder, e.g. getFile("",
        // "a.xml") gives conf/a.xml.
        if ((relativeFolderPath == null) || relativeFolderPath.equals("")) {
            return new File(confFolderLocation, filename);
        }
        File folderLocation = new File(confFolderLocation, relativeFolderPath);
        logger.debug("final folderLocation=" + folderLocation.getAbsolutePath());
        return new File(folderLocation, filename);
    }

    /**
     * {@inheritDoc}
     */
    public String getInstallDirectory() {
        // Returns the raw property, not made absolute, and null when unset.
        return System.getProperty(INSTALL_FOLDER_PROPERTY);
    }

    /** {@inheritDoc} */
    public File getFile(String relativeFilePath) {
        return new File(confFolderLocation, relativeFilePath);
    }

}
