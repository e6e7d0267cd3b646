/*
 * Saves one setting value to the configuration service. The "settingspath" parameter names the
 * group, and "name" and "value" give the entry. The entry is sent to saveSettings as a map with
 * one element, and the response is a plain acknowledgement with no values.
 */
package com.sysavio.workflow.device.utilities;

import com.sysavio.neptune.configuration.service.IConfigurationService;
import com.sysavio.neptune.util.InjectionUtil;
import com.sysavio.neptune.validation.SettingValidationException;
import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.WorkflowMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class UpdateSetting extends AbstractMessageDispatcher {
  private static final String SETTINGS_PATH = "settingspath";
  private static final String NAME = "name";
  private static final String VALUE = "value";

  private static final Logger logger = Logger.getLogger( UpdateSetting.class );

  public UpdateSetting( IDispatcherConfiguration conf, IDestination destination ) {
    super( conf, destination );
  }

  @Override
  protected WorkflowMessage send( ) throws Exception {
    // The acknowledgement is created before the save. If saveSettings throws a
    // SettingValidationException, the exception leaves send and this response is never returned.
    WorkflowMessage response = createAckResponse( );
    String name = getParameter( NAME );
    String settingsPath = getParameter( SETTINGS_PATH );
    String value = getParameter( VALUE );
    logger.debug( "SettingPath (aka SettingGroup) " + settingsPath + ", name (aka path) " + name + ", value (aka setting value) " + value );
    updateSetting( settingsPath, name, value );
    return response;
  }

  private void updateSetting( String settingGroup, String settingName, String settingValue )
    throws SettingValidationException {
    IConfigurationService configService = (IConfigurationService) InjectionUtil.injectInstance( "cms/ConfigurationService/local", IConfigurationService.class );
    // The map holds only the one name and value given in the request, so saveSettings receives a
    // single setting for the group.
    Map< String, String > settings = new HashMap<>( );
    settings.put( settingName, settingValue );
    configService.saveSettings( settingGroup, settings );
  }

}
