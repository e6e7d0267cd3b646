/*
 * Keeps the dispatcher settings for one message UID as string parameters in a concurrent map,
 * together with the class loader passed in at construction. Lookups by DispatcherParameter use
 * toString(), so they read the same entries as the string-keyed methods.
 */
package com.sysavio.workflow.adaptor.conf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DispatcherConfigurationImpl implements IDispatcherConfiguration
{
  private String messageUID;
  private ClassLoader classLoader;
  private Map<String,Object> params;
  public static final String CONFIG_PATH = "adaptor/";
  
  public DispatcherConfigurationImpl(String uid,ClassLoader loader)
  {
    messageUID = uid;
    classLoader = loader;
    params = new ConcurrentHashMap<String,Object>();
  }
  
  public String getClassName()
  {
    String result = getParameterValue(DispatcherParameter.CLASS_NAME);
    return result;
  }

  @Override
  public List<String> getParameterNames()
  {
    // Builds a new list from the key set, so changing the returned list does not touch the stored
    // parameters.
    List<String> names = new ArrayList<String>();
    for(String name:params.keySet())
      names.add(name);
    return names;
  }

  @Override
  public String getParameterValue(String parameterName)
  {
    // Only addParameter(String,String) fills the map, so the cast holds, and an absent name
    // returns null.
    return (String)params.get(parameterName);
  }

  @Override
  public void addParameter(String name,String value)
  {
    params.put(name,value);  
  }
  public String getParameterValue(DispatcherParameter param)
  {
    return getParameterValue(param.toString());
  }

  @Override
  public boolean isStateful()
  {
    String tmp = getParameterValue(DispatcherParameter.STATEFUL.toString());
    // parseBoolean gives false for a missing value or for any text other than a case-insensitive
    // "true".
    return Boolean.parseBoolean(tmp);
  }

  @Override
  public ClassLoader getClassLoader()
  {
    return classLoader;
  }

  @Override
  public String getMessageUID()
  {
    return messageUID;
  }

  @Override
  public String getDefaultConfigPath()
  {
    // For UID "X" this gives "adaptor/X/".
    return CONFIG_PATH + getMessageUID() + "/";
  }
}
