/*
 * Names the XML elements, attributes and capacity unit strings that SANConfigurationReader looks
 * up when it turns the drive configuration into SANDrive objects.
 */
package com.sysavio.workflow.sanmanager.config;

/**
 * Defines constants used in parsing the XMl SAN Drive configuration.
 * 
 *
 */
public final class SANConfigurationConstants {

  public static final String SAN_CONFIGURATION_ELEMENT = "SANConfiguration";
  public static final String WEBSERVICE_URL_ELEMENT = "WebServiceURL";
  
  /**
   * The reader takes the first SAN-Drives element in the configuration namespace and parses each
   * SAN-Drive beneath it, in document order.
   */
  public static final String DRIVE_LIST_ELEMENT = "SAN-Drives";
  public static final String DRIVE_ELEMENT = "SAN-Drive";
  public static final String DRIVE_NAME_ATTRIBUTE = "name";
  public static final String DRIVE_ID_ATTRIBUTE = "id";
  
  public static final String STORAGE_CAPACITY_ELEMENT = "StorageCapacity";
  public static final String STORAGE_CAPACITY_UNIT_ATTRIBUTE = "unit";
  
  public static final String PATH_ELEMENT = "Path";
  public static final String WARNING_THRESHOLD_ELEMENT = "WarningStatusThreshold";
  public static final String ERROR_THRESHOLD_ELEMENT = "ErrorStatusThreshold";
  
  /**
   * Unit strings are compared exactly after trimming, so case matters; an unmatched unit gives a
   * null DriveCapacityUnit.
   */
  public static final String BYTE_UNIT_VALUE = "Byte";
  public static final String KILOBYTE_UNIT_VALUE = "KB";
  public static final String MEGABYTE_UNIT_VALUE = "MB";
  public static final String GIGABYTE_UNIT_VALUE = "GB";
  public static final String TERABYTE_UNIT_VALUE = "TB";
  
  
  /**
   * Private so the class is never instantiated.
   */
  private SANConfigurationConstants() {}
  
}
