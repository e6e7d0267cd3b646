/*
 * Returns every setting in a configuration group as two parallel lists in an acknowledgement
 * response. getSettings reads the group's properties map from the configuration service and copies
 * it into a two-row array. send then turns the array into a "names" list and a "values" list that
 * line up by index.
 */
package com.sysavio.workflow.device.utilities;

import com.sysavio.neptune.configuration.service.IConfigurationService;
import com.sysavio.neptune.util.InjectionUtil;
import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.WorkflowMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class GetSettings extends AbstractMessageDispatcher
{
  private static final String PATH = "path";
  private static final String VALUES = "values";
  private static final String NAMES = "names";
  private static final Logger logger = Logger.getLogger(GetSettings.class);

  public GetSettings(IDispatcherConfiguration conf, IDestination destination)
  {
    super(conf, destination);
  }

  @Override
  protected WorkflowMessage send() throws Exception
  {
    WorkflowMessage response = createAckResponse();
    String path = getParameter(PATH);
    List<String> names = new ArrayList<>();
    List<String> values = new ArrayList<>();
    logger.debug("path (aka groupPath) " + path);
    String[][] responses = getSettings(path);
    // Row 0 holds names and row 1 holds values, so index i of each list is one setting. An empty
    // group gives rows of length zero and two empty lists.
    for (int i = 0; i < responses[0].length; i++) {
      names.add(responses[0][i]);
      values.add(responses[1][i]);
    }
    response.putValue(NAMES, names);
    response.putValue(VALUES, values);
    return response;
  }

  private String[][] getSettings(String path) {
    IConfigurationService configService = (IConfigurationService) InjectionUtil.injectInstance("cms/ConfigurationService/local", IConfigurationService.class);
    Map<String, String> values = configService.getProperties(path);
    // Both rows are sized to the map, so each key fills exactly one slot. For example, {a=1, b=2}
    // gives rows [a, b] and [1, 2], in the key set's iteration order.
    String[][] responses = new String[2][values.size()];
    Set<String> keys = values.keySet();
    int counter = 0;
    for (String key : keys) {
      responses[0][counter] = key;
      responses[1][counter] = values.get(key);
      counter++;
    }
    return responses;
  }
}
