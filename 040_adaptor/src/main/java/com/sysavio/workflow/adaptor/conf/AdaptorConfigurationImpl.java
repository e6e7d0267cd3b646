/*
 * Holds adaptor settings in a name-to-object map. Parameters given as
 * AdaptorConfigurationParameter are stored under their toString() text, so the enum and string
 * overloads of addParameter and getParameterValue read and write the same entries.
 */
package com.sysavio.workflow.adaptor.conf;

import java.util.HashMap;
import java.util.Map;

public class AdaptorConfigurationImpl implements IAdaptorConfiguration
{

  private Map<String,Object> parameters = new HashMap<String,Object>();
  
  public AdaptorConfigurationImpl()
  {

  }
  /**
   * Copies each entry of the given map, and a null map leaves the configuration empty.
   */
  public AdaptorConfigurationImpl(Map<String,?> properties)
  {
    this();
    if(properties != null)
    {
        for(String key:properties.keySet())
        {
          addParameter(key,properties.get(key));
        }
    }
  }
  
  public void addParameter(String name,Object value)
  {
    parameters.put(name,value);
  }
  public Object getParameterValue(String name)
  {
    return parameters.get(name);
  }
  public Object getParameterValue(AdaptorConfigurationParameter parameter,Object defaultValue)
  {
    String key = parameter.toString();
    // Checks containsKey instead of testing for null, so a parameter stored with a null value
    // returns null, not the default.
    return parameters.containsKey(key) ? parameters.get(key) : defaultValue;
  }
  public void addParameter(AdaptorConfigurationParameter parameter,Object value)
  {
    parameters.put(parameter.toString(),value);
  }
}
