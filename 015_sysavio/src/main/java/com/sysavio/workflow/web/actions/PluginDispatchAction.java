/*
 * Serves the plugin pages through Struts dispatch methods for two plugin categories, resource
 * types and resource groups. A get method loads the category's list into a field, marks the
 * request with the category, and sorts the list ascending by the plugin-name column before putting
 * it into the form. A sort method re-sorts that cached list by the column and order the form
 * submitted, and loads it through the get path if nothing is cached yet. One comparator is shared
 * by all requests, so its column is set and used only inside blocks synchronized on it. Column
 * names are the display texts read from a message-resources file, not the property keys.
 */
package com.sysavio.workflow.web.actions;

import com.google.common.collect.Maps;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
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
	 * A property key, not a column label; getProperty turns it into the display text that the form
	 * stores and the comparator matches.
	 */
	private static final String DEFAULT_SORTING_COLUMN = "pluginsTable.columnname.PluginName";

	private static final String PLUGINS_CATEGORY_VAR = "pluginsCategory";
	private static final String PLUGINS_CATEGORY_RESOURCE_TYPE = "resourceType";
	private static final String PLUGINS_CATEGORY_RESOURCE_GROUP = "resourceGroup";
	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(PluginDispatchAction.class));

	/**
	 * Shared across requests with a mutable column, so every setColumnName and sort using it
	 * happens inside synchronized(dtoComparator).
	 */
	private PluginDTOComparator dtoComparator = new PluginDTOComparator();
	/**
	 * Filled by the get methods and reused by the matching sort methods, so a sort sorts whatever
	 * list the last get call in this action instance loaded; before any get, a sort loads the list.
	 */
	private volatile List<PluginDTO> resourceTypePlugins;
	private volatile List<PluginDTO> resourceGroupPlugins;

	public ActionForward getResourceTypePlugins(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		resourceTypePlugins = PluginInfoHelper.getResourceTypePlugins();
		request.setAttribute(PLUGINS_CATEGORY_VAR, PLUGINS_CATEGORY_RESOURCE_TYPE);
		return processGetPlugins(resourceTypePlugins, mapping, form, request, response);
	}

	public ActionForward getResourceGroupPlugins(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		resourceGroupPlugins = PluginInfoHelper.getResourceGroupPlugins();
		// Writes ids into the DTOs in place before they are sorted and shown.
		addGroupId(resourceGroupPlugins);
		request.setAttribute(PLUGINS_CATEGORY_VAR, PLUGINS_CATEGORY_RESOURCE_GROUP);
		return processGetPlugins(resourceGroupPlugins, mapping, form, request, response);
	}

	/**
	 * Builds a group-name to id map, then sets the id on each plugin whose non-blank name matches
	 * a group; if two groups share a name, the later one wins, and unmatched plugins keep their
	 * current id.
	 */
	private void addGroupId(List<PluginDTO> resourceGroupPlugins) {
		final List<ResourceGroup> resourceGroups = getResourceManager().getAllResourceGroups();
		final HashMap<String, Long> rgIdMap = Maps.newHashMap();

		for (ResourceGroup group: resourceGroups) {
			rgIdMap.put(group.getName(), group.getId());
		}

		for (PluginDTO pluginDTO: resourceGroupPlugins) {
			if (StringUtils.isNotBlank(pluginDTO.getPluginName())) {
				if (rgIdMap.containsKey(pluginDTO.getPluginName())) {
					pluginDTO.setId(rgIdMap.get(pluginDTO.getPluginName()));
				}
			}
		}
	}

	public ActionForward sortResourceTypePlugins(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		request.setAttribute(PLUGINS_CATEGORY_VAR, PLUGINS_CATEGORY_RESOURCE_TYPE);
		// The field stays null only until the first get, so the first sort falls back to a full
		// load sorted by the default column ascending, ignoring the requested column and order.
		if (resourceTypePlugins == null) {
			return getResourceTypePlugins(mapping, form, request, response);
		}
		return processSortPlugins(resourceTypePlugins, mapping, form, request, response);
	}

	public ActionForward sortResourceGroupPlugins(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		request.setAttribute(PLUGINS_CATEGORY_VAR, PLUGINS_CATEGORY_RESOURCE_GROUP);
		if (resourceGroupPlugins == null) {
			return getResourceGroupPlugins(mapping, form, request, response);
		}
		return processSortPlugins(resourceGroupPlugins, mapping, form, request, response);
	}

	private ActionForward processGetPlugins(List<PluginDTO> plugins, ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		PluginForm pluginForm = (PluginForm) form;
		
		// A plugin with no error messages but a summary gets the summary as its only message, so
		// the error-messages column has something to show and sort on.
		for (PluginDTO plugin : plugins) {
			if(plugin.getErrorMessages().size() == 0 && plugin.getErrorSummary() != null){
				plugin.getErrorMessages().add(plugin.getErrorSummary());
			}
		}
	
		// Each get resets the form to the default column and ascending order; the stored column
		// name is the resolved display text.
		synchronized (dtoComparator) {
			pluginForm.setSortingColumnName(dtoComparator.getProperty(DEFAULT_SORTING_COLUMN));
			pluginForm.setSortingOrder(SortingOrder.ASCENDING.toString());
			dtoComparator.setColumnName(pluginForm.getSortingColumnName());
			// Sorts in place the same list that is held in the field, unlike the sort path, which
			// sorts a copy.
			Collections.sort(plugins, dtoComparator);
		}
		pluginForm.setPlugins(plugins);
	
		return mapping.findForward("plugins");
	}

	private ActionForward processSortPlugins(List<PluginDTO> plugins, ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		PluginForm pluginForm = (PluginForm) form;
		
		//New sorting column name
		String sortColumn = pluginForm.getSortingColumnName();
		synchronized (dtoComparator) {
			// Sort a copy, so the list held in the field is not reordered under another request
			plugins = new ArrayList<PluginDTO>(plugins);
			dtoComparator.setColumnName(sortColumn);
			// Any order other than the ascending string uses the reversed comparator;
			// getSortingOrder() must be non-null, or equals throws NullPointerException.
			if (pluginForm.getSortingOrder().equals(SortingOrder.ASCENDING.toString())) {
				java.util.Collections.sort(plugins, dtoComparator);
			} else {
				java.util.Collections.sort(plugins, java.util.Collections.reverseOrder(dtoComparator));
			}
		}
		pluginForm.setPlugins(plugins);
	
		return mapping.findForward("plugins");
	}

	/**
	 * Looks the service up in the default registry on every call rather than caching it.
	 */
	protected IResourceManagementInternal getResourceManager() {
		return (IResourceManagementInternal) ServiceRegistry.getDefault().lookup(IResourceManagementInternal.class);
	}

	/**
	 * Typed on Object and casts each argument, so it must only sort lists of PluginDTO.
	 */
	class PluginDTOComparator implements Comparator<Object> {
	
		private static final String MESSAGE_RESOURCES_FILE = "/WorkFlowMessageResources.properties";
		private Properties PROPERTIES;
	
		String columnName;
	
		public PluginDTOComparator() {
		}
		
		@Override
		public int compare( Object o1, Object o2 ) {
			PluginDTO p1 = (PluginDTO) o1;
			PluginDTO p2 = (PluginDTO) o2;
	
			// Matches columnName against resolved property values; a column that matches no branch
			// yields 0 for every pair, and since Collections.sort is stable the list keeps its
			// order.
			if ( columnName.equals(getProperty("pluginsTable.columnname.PluginName")) ) {
				return p1.getPluginName().compareTo(p2.getPluginName());
			
			}
	
			if ( columnName.equals(getProperty("pluginsTable.columnname.SystemID")) ) {
				return p1.getSystemId().compareTo(p2.getSystemId());
			}
	
			if ( columnName.equals(getProperty("pluginsTable.columnname.Status")) ) {
				return p1.getStatus().compareTo(p2.getStatus());
			}
	
			// A plugin with no messages is compared as the empty string; for example, ["Timeout"]
			// against [] gives "Timeout".compareTo("") = 7, so the plugin with the message sorts
			// after the one without. Both empty falls through to 0.
			if ( columnName.equals(getProperty("pluginsTable.columnname.ErrorMessages")) ) {
				// Only compare the first error message!
				if (p1.getErrorMessages().size() > 0 && p2.getErrorMessages().size() > 0) {
					return p1.getErrorMessages().get(0).compareTo(p2.getErrorMessages().get(0));
				} else if (p1.getErrorMessages().size() > 0) {
					return p1.getErrorMessages().get(0).compareTo("");
				} else if (p2.getErrorMessages().size() > 0) {
					return "".compareTo(p2.getErrorMessages().get(0));
				}
			}
	
			return 0;
		}
	
		/**
		 * Loads the file lazily on first use; every shown caller runs inside a
		 * synchronized(dtoComparator) block. After a caught IOException the field keeps the empty
		 * or partly filled instance, so later calls don't retry and missing keys return null.
		 */
		public String getProperty(String key) {
			if (PROPERTIES == null) {
				try {
					PROPERTIES = new Properties();
	
					// The leading slash resolves the path from the classpath root, not this
					// class's package.
					InputStream in = this.getClass().getResourceAsStream(MESSAGE_RESOURCES_FILE);
					try {
						PROPERTIES.load(in);
					} finally {
						if (in != null) {
							in.close();
						}
					}
				}
				catch (FileNotFoundException e) {
					logger.error("Could not find properties file " + MESSAGE_RESOURCES_FILE, e);
				} catch (IOException e) {
					logger.error("Error reading from " + MESSAGE_RESOURCES_FILE , e);
				}
			}
			return PROPERTIES.getProperty(key);
		}
		/** Set the column name to compare */
		public void setColumnName( String columnName ) {
			this.columnName = columnName;
		}
	}
}
