package com.sysavio.workflow.license;

import java.util.Properties;

/**
 * A license provider that loads product properties from the license.
 */
public interface ILicenseProvider
{
  /**
   * Retrieve a particular property from the license.
   *
   * @param propertyName the name of the property.
   * @return the value of the property.
   * @throws Exception if there was a problem retrieving the property.
   */
  public String getProperty(final String propertyName) throws Exception;

  /**
   * Retrieve all properties from the license.
   *
   * @return a Properties object with all properties.
   * @throws Exception if there was a problem retrieving the properties.
   */
  public Properties getProperties() throws Exception;

  /**
   * The name of the property that contains the license expiration date.
   */
  static final String EXPIRATION_DATE_KEY = "expirationDate";
}
