/*
 * Saves one setting value under a name within a settings group, all three taken from the request
 * as strings, and answers with a bare ack. The ack is created before the save, but if the save or
 * a parameter lookup throws, the error is logged and rethrown, so the base dispatcher replaces it
 * with a nack.
 */
package com.sysavio.workflow.device.utilities;

import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.web.neptune.NeptuneSettingsProvider;

import org.apache.log4j.Logger;

public class UpdateSetting extends AbstractMessageDispatcher {

	private static final String SETTINGS_PATH = "settingspath";
	private static final String NAME = "name";
	private static final String VALUE = "value";
	
	private static final Logger logger = Logger.getLogger(UpdateSetting.class);
	
	public UpdateSetting(IDispatcherConfiguration conf, IDestination destination) {
		super(conf, destination);
	}
	
	@Override
	protected WorkflowMessage send() throws Exception{
		WorkflowMessage response = null;
		try {
			response = createAckResponse();
			String name = getParameter(NAME);
			String settingsPath = getParameter(SETTINGS_PATH);
			String value = getParameter(VALUE);
			logger.debug("SettingPath (aka SettingGroup) " + settingsPath + ", name (aka path) " + name + ", value (aka setting value) " + value);
			
			updateSetting(settingsPath, name, value);
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
		return response;
		
	}
	
	private void updateSetting(String settingGroup, String name, String value) throws Exception {
	    NeptuneSettingsProvider settingProvider = new NeptuneSettingsProvider();
	    // A fresh provider is built per call, so nothing is held between requests.
	    settingProvider.saveSingleSetting(settingGroup, name, value);
	}
	
}
