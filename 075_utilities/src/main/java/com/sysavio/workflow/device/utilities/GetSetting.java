/*
 * Reads one setting from the configuration service and returns it in an acknowledgement response
 * under "value". The "path" parameter selects the group of properties, and "name" selects one
 * entry in that group.
 */
package com.sysavio.workflow.device.utilities;

import com.sysavio.neptune.configuration.service.IConfigurationService;
import com.sysavio.neptune.util.InjectionUtil;
import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.WorkflowMessage;

import java.util.Map;

import org.apache.log4j.Logger;

public class GetSetting extends AbstractMessageDispatcher
{
  private static final String PATH = "path";
  private static final String NAME = "name";
  private static final String VALUE = "value";
  private static final Logger logger = Logger.getLogger( GetSetting.class );

  public GetSetting( IDispatcherConfiguration conf, IDestination destination )
  {
    super( conf, destination );
  }

  @Override
  protected WorkflowMessage send() throws Exception
  {
    WorkflowMessage response = createAckResponse();
    String name = getParameter(NAME);
    String path = getParameter(PATH);
    logger.debug("name " + name + ", path " + path);
    response.putValue(VALUE, getSetting(path, name));
    return response;
  }

  private String getSetting(String path, String name) {
    // The configuration service is looked up again on every request, not kept in a field.
    IConfigurationService configService = (IConfigurationService) InjectionUtil.injectInstance("cms/ConfigurationService/local", IConfigurationService.class);
    Map<String, String> setting = configService.getProperties(path);
    // If the group has no entry for name, the value put in the response is null.
    String settingValue = setting.get(name);
    return settingValue;
  }

}
