/*
 * Looks up one named setting in the settings group given by path and returns it in an ack under
 * value. Both parameters must be present as strings; any failure is logged and rethrown so the
 * base dispatcher answers with a nack instead.
 */
package com.sysavio.workflow.device.utilities;

import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.web.neptune.NeptuneSettingsProvider;

import java.util.Map;

import org.apache.log4j.Logger;

public class GetSetting extends AbstractMessageDispatcher {

	private static final String PATH = "path";
	private static final String NAME = "name";
	private static final String VALUE = "value";
	
	private static final Logger logger = Logger.getLogger(GetSetting.class);
	
	public GetSetting(IDispatcherConfiguration conf, IDestination destination) {
		super(conf, destination);
	}
	
	@Override
	protected WorkflowMessage send() throws Exception{
		WorkflowMessage response = null; 
		try {
			response = createAckResponse();
			String name = getParameter(NAME);
			String path = getParameter(PATH);
			logger.debug("path " + path + ", name " + name);
			response.putValue(VALUE, getSetting(path, name));
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
		return response;
	}
	
	private String getSetting(String path, String name) {
		String result = "";
		NeptuneSettingsProvider settingProvider = new NeptuneSettingsProvider();
		Map<String, String> setting =  settingProvider.getProperties(path);
		// A null group map leaves the empty string; otherwise Map.get yields null when the name is
		// absent from the group.
		if (setting != null) {
			result = setting.get(name);
		}
		return result;
	}
	
}
