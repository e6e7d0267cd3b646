package com.sysavio.workflow.webservice.common.util;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads the asset folder locations from the settings service on first use and caches them. Later
 * changes to the settings are not seen by this instance.
 */
public class ConfiguredAssetFolderHelper {

    private static final String PMM_SETTINGS_GROUP = "com.ericsson.cms.pmm.pmm";

    /**
     * The setting name used for locating the unmappedAssets directory
     */
    private static final String UNMAPPED_FILES_DIR = "unmappedAssets";
    /**
     * The setting name used for locating the mappedAssets directory
     */
    private static final String MAPPED_FILES_DIR = "mappedAssets";

    /**
     * The setting name used for locating the derivedAssets directory
     */
    private static final String DERIVED_FILES_DIR = "derivedAssets";

    /**
     * The setting name used for locating the uploadedAssets directory
     */
    private static final String UPLOAD_FILES_DIR = "uploadedAssets";

    private static final Path ROOT_PATH = Paths.get("/");

    private static ConfiguredAssetFolderHelper instance = null;

    private final static Logger logger = Logger.getLogger(ConfiguredAssetFolderHelper.class);

    private String unmappedFilesDirectory;

    private String mappedFilesDirectory;

    private String derivedFilesDirectory;

    private Path mappedAssetsDir;

    private Path unmappedAssetsDir;

    private Path derivedAssetsDir;

    private Path uploadedAssetsDir;

    private List<Path> rootAssetsFolders;

    /**
     * Created on the first call. Every later call returns the same instance, so the cached folders
     * last for the life of the process.
     */
    public static ConfiguredAssetFolderHelper getInstance() {
        if (instance == null) {
            instance = new ConfiguredAssetFolderHelper();

        }
        return instance;
    }

    /**
     * Returns the configured directory to hold unmapped assets as specified in the 'unmappedAssets' setting of the PMM settings group
     *
     * @return the file directory
     */
    public String getUnmappedFilesDirectory() {
        // The setting is fetched and checked only while the field is null. After that the cached
        // value is returned without another lookup.
        if (unmappedFilesDirectory == null) {
            unmappedFilesDirectory = NeptuneSettingUtils.getNeptuneSettingValue(PMM_SETTINGS_GROUP, UNMAPPED_FILES_DIR);
            validateConfigurationDirectory(unmappedFilesDirectory, UNMAPPED_FILES_DIR);
        }
        return unmappedFilesDirectory;
    }

    /**
     * Returns the configured directory to hold mapped assets as specified in the 'mappedAssets' setting of the PMM settings group
     *
     * @return the file directory
     */
    public String getMappedFilesDirectory() {
        if (mappedFilesDirectory == null) {
            mappedFilesDirectory = NeptuneSettingUtils.getNeptuneSettingValue(PMM_SETTINGS_GROUP, MAPPED_FILES_DIR);
            validateConfigurationDirectory(mappedFilesDirectory, MAPPED_FILES_DIR);
        }
        return mappedFilesDirectory;
    }

    /**
     * Returns the configured directory to hold derived assets as specified in the 'derivedAssets' setting of the PMM settings group
     *
     * @return the file directory
     */
    public String getDerivedFilesDirectory() {
        if (derivedFilesDirectory == null) {
            derivedFilesDirectory = NeptuneSettingUtils.getNeptuneSettingValue(PMM_SETTINGS_GROUP, DERIVED_FILES_DIR);
            validateConfigurationDirectory(derivedFilesDirectory, DERIVED_FILES_DIR);
        }
        return derivedFilesDirectory;
    }

    /**
     * Logs a configuration error if the configured folder is not an existing directory
     *
     * @param path
     *            the configured folder path
     * @param configName
     *            the setting name of the folder
     */
    private void validateConfigurationDirectory(String path, String configName) {
        // A missing or non-directory folder is only logged, never thrown. The caller still gets
        // the configured path.
        File file = new File(path);
        if (!file.isDirectory()) {
            logger.error("[Configuration Error] " + configName + " and path : " + path + " does not exist");
        }
    }

    /**
     * Returns the configured directory to hold mapped assets as specified in the 'mappedAssets' setting of the PMM settings group
     *
     * @return the file directory
     */
    public Path getMappedAssetsDir() {

        // Built from getMappedFilesDirectory so that the directory check runs on first use.
        if (mappedAssetsDir == null) {
            mappedAssetsDir = Paths.get(getMappedFilesDirectory());
        }

        return mappedAssetsDir;

    }

    /**
     * Returns the configured directory to hold unmapped assets as specified in the 'unmappedAssets' setting of the PMM settings group
     *
     * @return the file directory
     */
    public Path getUnmappedAssetsDir() {

        if (unmappedAssetsDir == null) {
            unmappedAssetsDir = Paths.get(getUnmappedFilesDirectory());

        }
        return unmappedAssetsDir;

    }

    /**
     * Returns the configured directory to hold derived assets as specified in the 'derivedAssets' setting of the PMM settings group
     *
     * @return the file directory
     */
    public Path getDerivedAssetsDir() {

        if (derivedAssetsDir == null) {
            derivedAssetsDir = Paths.get(getDerivedFilesDirectory());

        }
        return derivedAssetsDir;
    }

    /**
     * Returns the configured directory to hold uploaded assets as specified in the 'uploadedAssets' setting of the PMM settings group
     *
     * @return the file directory
     */
    public Path getUploadedAssetsDir() {

        if (uploadedAssetsDir == null) {
            // Unlike the other three folders, the uploaded folder is read directly and is not
            // checked for existence.
            uploadedAssetsDir = Paths.get(NeptuneSettingUtils.getNeptuneSettingValue(PMM_SETTINGS_GROUP, UPLOAD_FILES_DIR));

        }
        return uploadedAssetsDir;
    }

    public List<Path> getRootAssetsFolders() {

        // The order matters: getRootPath returns the first folder that prefixes a path. If one
        // folder is nested in another, the earlier entry in this list wins.
        if (rootAssetsFolders == null) {
            rootAssetsFolders = new ArrayList<>();
            rootAssetsFolders.add(getMappedAssetsDir());
            rootAssetsFolders.add(getUnmappedAssetsDir());
            rootAssetsFolders.add(getDerivedAssetsDir());
            rootAssetsFolders.add(getUploadedAssetsDir());
        }
        return rootAssetsFolders;
    }

    /**
     * Given a configured directory, converts the location path to be suitable for inclusion as File search parameter
     *
     * @param path
     *            the location path
     * @param rootPath
     *            the root configured directory
     * @return the path relative to the root configured directory
     */
    public Path getSubPath(Path path, Path rootPath) {

        // Lexical only. For example, root /data/mapped and path /data/mapped/a/b.mxf give a/b.mxf.
        // A path outside the root gives ".." elements. Paths that are not both absolute or both
        // relative throw IllegalArgumentException.
        Path subPath = rootPath.relativize(path);
        return subPath;
    }

    /**
     * Path.startsWith compares whole name elements, so /data/mapped2/x does not match
     * /data/mapped. When nothing matches, "/" is returned, and getSubPath then yields the path
     * relative to "/".
     */
    public Path getRootPath(Path path) {

        for (Path assetFolderPath : getRootAssetsFolders()) {
            if (path.startsWith(assetFolderPath)) {
                return assetFolderPath;
            }
        }
        return ROOT_PATH;
    }

}
