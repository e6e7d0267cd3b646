/*
 * Struts dispatch action that lists resource-type and resource-group plugins in a PluginForm. The
 * get handlers load a fresh list into an instance field, fill in error messages, sort by plugin
 * name ascending and put the list on the form. Resource-group plugins also get their IDs from the
 * resource manager by matching names. The sort handlers re-sort a copy of the cached list by the
 * form's column and order. One comparator holds the current sort column as mutable state, so every
 * sort locks on it.
 */
package com.sysavio.workflow.web.actions;

import com.google.common.collect.Maps;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.internal.IResourceManagementInternal;
import com.sysavio.workflow.util.SortingOrder;
import com.sysavio.workflow.web.entities.PluginDTO;
import com.sysavio.workflow.web.formbeans.PluginForm;
import com.sysavio.workflow.web.util.PluginInfoHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class PluginDispatchAction extends BaseDispatchAction {

  /**
   * This is a message key, not a column label. getProperty resolves it to the label text, and that
   * text is what the form and the comparator compare.
   */
  private static final String DEFAULT_SORTING_COLUMN = "pluginsTable.columnname.PluginName";
  private static final String PLUGINS_CATEGORY_VAR = "pluginsCategory";
  private static final String PLUGINS_CATEGORY_RESOURCE_TYPE = "resourceType";
  private static final String PLUGINS_CATEGORY_RESOURCE_GROUP = "resourceGroup";

  private static final Logger logger = Logger.getLogger(PluginDispatchAction.class);

  /**
   * A single comparator serves every request to this action instance. Its columnName is set before
   * each sort, so each set-and-sort pair runs under synchronized(dtoComparator).
   */
  private PluginDTOComparator dtoComparator = new PluginDTOComparator();
  /**
   * These lists live on the action instance, not the request. A sort call reorders whatever list
   * the last matching get call loaded; if no get call has run yet, the sort call loads the list.
   */
  private volatile List<PluginDTO> resourceTypePlugins;
  private volatile List<PluginDTO> resourceGroupPlugins;

  public ActionForward getResourceTypePlugins(ActionMapping mapping, ActionForm form, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    // Each call replaces the cached list that later sortResourceTypePlugins calls reorder.
    resourceTypePlugins = PluginInfoHelper.getResourceTypePlugins();
    request.setAttribute(PLUGINS_CATEGORY_VAR, PLUGINS_CATEGORY_RESOURCE_TYPE);

    return processGetPlugins(resourceTypePlugins, mapping, form, request, response);
  }

  public ActionForward getResourceGroupPlugins(ActionMapping mapping, ActionForm form, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    resourceGroupPlugins = PluginInfoHelper.getResourceGroupPlugins();
    // IDs are attached before sorting and before the list is cached, so later sorts see them as
    // well.
    addGroupId(resourceGroupPlugins);
    request.setAttribute(PLUGINS_CATEGORY_VAR, PLUGINS_CATEGORY_RESOURCE_GROUP);


    return processGetPlugins(resourceGroupPlugins, mapping, form, request, response);
  }
  
  private void addGroupId(final List<PluginDTO> resourceGroupPlugins) {
	  final List<ResourceGroup> resourceGroups = getResourceManager().getAllResourceGroups();
	  final HashMap<String, Long> rgIdMap = Maps.newHashMap();
	  for (final ResourceGroup group : resourceGroups) {
		  // When group names repeat, the last group's ID wins. Plugins with a blank name or no
		  // matching group keep their current ID.
		  rgIdMap.put(group.getName(), group.getId());
	  }
	  for (final PluginDTO pluginDTO : resourceGroupPlugins) {
		  if (StringUtils.isNotBlank(pluginDTO.getPluginName()) &&
				rgIdMap.containsKey(pluginDTO.getPluginName())) {
				pluginDTO.setId(rgIdMap.get(pluginDTO.getPluginName()));
		  }
	  }
  }

  public ActionForward sortResourceTypePlugins(ActionMapping mapping, ActionForm form, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    request.setAttribute(PLUGINS_CATEGORY_VAR, PLUGINS_CATEGORY_RESOURCE_TYPE);

    // The list is null only until the first get call on this instance, so the first sort call
    // loads it and shows it sorted by name.
    if (resourceTypePlugins == null) {
      return getResourceTypePlugins(mapping, form, request, response);
    }
    return processSortPlugins(resourceTypePlugins, mapping, form, request, response);
  }

  public ActionForward sortResourceGroupPlugins(ActionMapping mapping, ActionForm form, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    request.setAttribute(PLUGINS_CATEGORY_VAR, PLUGINS_CATEGORY_RESOURCE_GROUP);

    if (resourceGroupPlugins == null) {
      return getResourceGroupPlugins(mapping, form, request, response);
    }
    return processSortPlugins(resourceGroupPlugins, mapping, form, request, response);
  }

  private ActionForward processGetPlugins(List<PluginDTO> plugins, ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    PluginForm pluginForm = (PluginForm) form;

    for (PluginDTO plugin : plugins) {
      // The summary is copied into the message list only when that list is empty, so a second pass
      // over the same DTO adds nothing. This also lets the ErrorMessages column sort see the
      // summary.
      if (plugin.getErrorMessages().size() == 0 && plugin.getErrorSummary() != null) {
        plugin.getErrorMessages().add(plugin.getErrorSummary());
      }
    }

    synchronized (dtoComparator) {
      // Get calls always reset the form to plugin name, ascending, regardless of any sort the user
      // chose earlier.
      pluginForm.setSortingColumnName(dtoComparator.getProperty(DEFAULT_SORTING_COLUMN));
      pluginForm.setSortingOrder(SortingOrder.ASCENDING.toString());

      dtoComparator.setColumnName(pluginForm.getSortingColumnName());
      // This sorts the list passed in, which is the list held in the field.
      Collections.sort(plugins, dtoComparator);
    }
    pluginForm.setPlugins(plugins);

    return mapping.findForward("plugins");
  }

  private ActionForward processSortPlugins(List<PluginDTO> plugins, ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    PluginForm pluginForm = (PluginForm) form;

    String sortColumn = pluginForm.getSortingColumnName();
    synchronized (dtoComparator) {
      // Sort a copy, so the list held in the field is not reordered under another request
      plugins = new ArrayList<PluginDTO>(plugins);
      dtoComparator.setColumnName(sortColumn);

      // Any order value other than the exact ascending string sorts in reverse.
      if(pluginForm.getSortingOrder().equals(SortingOrder.ASCENDING.toString()) ){
        Collections.sort(plugins, dtoComparator);
      } else {
        Collections.sort(plugins, Collections.reverseOrder(dtoComparator));
      }
    }

    pluginForm.setPlugins(plugins);

    return mapping.findForward("plugins");
  }

  protected IResourceManagementInternal getResourceManager() {
    // The service is looked up on every call rather than cached.
    IResourceManagementInternal resourceManager =
      (IResourceManagementInternal)ServiceRegistry.getDefault()
        .lookup(IResourceManagementInternal.class);
    return resourceManager;
  }
  
  /**
   * The comparator matches columnName against resolved label text, not keys. An unrecognised
   * column returns 0 for every pair, and because Collections.sort is stable, the list order is
   * left as it was.
   */
  class PluginDTOComparator implements Comparator<Object>{
    private static final String MESSAGE_RESOURCES_FILE = "/WorkFlowMessageResources.properties";

    /**
     * Loaded once from the classpath on the first getProperty call and reused afterwards.
     */
    private Properties PROPERTIES;
    String columnName;

    public PluginDTOComparator(){

    }

    public int compare(Object obj1, Object obj2) {
      PluginDTO p1 = (PluginDTO) obj1;
      PluginDTO p2 = (PluginDTO) obj2;

      if(columnName.equals(getProperty("pluginsTable.columnname.PluginName"))){
        return p1.getPluginName().compareTo(p2.getPluginName());
      } else if(columnName.equals(getProperty("pluginsTable.columnname.SystemID"))){
        return p1.getSystemId().compareTo(p2.getSystemId());
      } else if(columnName.equals(getProperty("pluginsTable.columnname.Status"))){
        return p1.getStatus().compareTo(p2.getStatus());
      } else if(columnName.equals(getProperty("pluginsTable.columnname.ErrorMessages"))){
        // The first error message of each plugin is compared, with "" standing in for a plugin
        // that has none. Example: ["Timeout"] against [] gives "Timeout".compareTo("") > 0, so the
        // plugin with messages sorts after. Two plugins with no messages compare as 0.
        int result = 0;

        if(p1.getErrorMessages().size() > 0 && p2.getErrorMessages().size() > 0){
          result = ((String) p1.getErrorMessages().get(0)).compareTo((String) p2.getErrorMessages().get(0));
        } else if(p1.getErrorMessages().size() > 0){
          result = ((String) p1.getErrorMessages().get(0)).compareTo("");
        } else if(p2.getErrorMessages().size() > 0){
          result = "".compareTo((String) p2.getErrorMessages().get(0));
        }

        return result;
      }

      return 0;
    }

    public String getProperty(String key){
      if (PROPERTIES == null) {
        try {
          // PROPERTIES is assigned before loading, so after a read error later calls reuse the
          // empty or partial set and return null for absent keys.
          PROPERTIES = new Properties();
          InputStream in = getClass().getResourceAsStream(MESSAGE_RESOURCES_FILE);
          try {
            PROPERTIES.load(in);
          } finally {
            if (in != null) {
              in.close();
            }
          }
        } catch (FileNotFoundException e) {
          logger.error("Could not find properties file /WorkFlowMessageResources.properties", e);
        } catch (IOException e) {
          logger.error("Error reading from /WorkFlowMessageResources.properties", e);
        }
      }

      return PROPERTIES.getProperty(key);
    }

    public void setColumnName(String columnName){
      // Set just before each sort, inside the caller's synchronized block on this comparator.
      this.columnName = columnName;
    }
  }
}
