/*
 * Reads every setting in the group named by path and returns them in an ack as two parallel lists,
 * names and values, where index i of each belongs to the same entry. Errors are logged and
 * rethrown for the base dispatcher to turn into a nack.
 */
package com.sysavio.workflow.device.utilities;

import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.web.neptune.NeptuneSettingsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class GetSettings extends AbstractMessageDispatcher {

	private static final String PATH = "path";
	private static final String VALUES = "values";
	private static final String NAMES = "names";

	
	private static final Logger logger = Logger.getLogger(GetSettings.class);
	
	public GetSettings(IDispatcherConfiguration conf, IDestination destination) {
		super(conf, destination);
	}

	@Override
	protected WorkflowMessage send() throws Exception{
		WorkflowMessage response = null;
		try {
			response = createAckResponse();
			String path = getParameter(PATH);
			List <String> names = new ArrayList<String>();
			List <String> values = new ArrayList<String>();
			logger.debug("path (aka groupPath) " + path);
			String[][] responses = getSettings(path);
			// Row 0 holds keys and row 1 their values; for a group {a=1, b=2} this yields names
			// [a, b] and values [1, 2], in whatever order the map iterates.
			for (int i = 0; i < responses[0].length; i++) {
				names.add(responses[0][i]);
				values.add(responses[1][i]);
			}
			response.putValue(NAMES, names);
			response.putValue(VALUES, values);
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
		return response;
	}
	
	
	private String[][] getSettings(String path) {
	    NeptuneSettingsProvider settingProvider = new NeptuneSettingsProvider();
	    Map<String, String> workflowSetting = settingProvider.getProperties(path);
	    // Both rows are sized to the entry count, and counter fills them in the same keySet pass,
	    // which keeps each key and its value at one index.
	    String [][] responses = new String [2][workflowSetting.size()];
	    Set<String> keys = workflowSetting.keySet();
	    int counter = 0;
	    for (String key : keys) {
	        responses [0] [counter] = key;
	        responses [1] [counter] = workflowSetting.get(key);
	        counter++;
	    }
	    return responses;
	}
	
}
