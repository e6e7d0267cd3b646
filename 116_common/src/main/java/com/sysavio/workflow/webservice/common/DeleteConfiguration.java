package com.sysavio.workflow.webservice.common;

import com.sysavio.workflow.webservice.common.util.NeptuneSettingUtils;

import java.util.Map;

import org.apache.log4j.Logger;

/** Provide the safe delete setting of the file operations from filemanager */
public class DeleteConfiguration {
  private static final Logger log = Logger.getLogger(DeleteConfiguration.class);
  private static final String SETTINGS_PATH = "com.ericsson.cms.filemanager.delete";
  private static final String SAFE_DELETE_FILE_FILTER_REGEX = "safeDeleteFileFilterRegex";
  private static DeleteConfiguration instance = new DeleteConfiguration();

  private DeleteConfiguration() {
  }

  public static DeleteConfiguration getInstance() {
    return instance;
  }

  /**
   * Get the file name regex of the safe delete mode from the Neptune Setting; the settings client
   * caches the settings. Null (safe delete off) when it is not set or the settings cannot be read.
   */
  public String getSafeDeleteFileFilterRegex() {
    Map<String, String> deleteSettings;
    try {
      deleteSettings = NeptuneSettingUtils.getNeptuneSettings(SETTINGS_PATH);
    } catch (Exception e) {
      log.error("Failed to get filesubsystem delete neptune settings", e);
      return null;
    }
    return deleteSettings == null ? null : deleteSettings.get(SAFE_DELETE_FILE_FILTER_REGEX);
  }
}
