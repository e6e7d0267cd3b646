package com.sysavio.workflow.web.actions;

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
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Controller for plugin operations
 */
public class PluginDispatchAction extends BaseDispatchAction {
	
	// Initialized variables
	private static final String DEFAULT_SORTING_COLUMN = "pluginsTable.columnname.PluginName";
	/**
	 * Request attribute naming the category shown, so the shared "plugins" page knows which list
	 * it is rendering.
	 */
	private static final String PLUGINS_CATEGORY_VAR = "pluginsCategory";
	private static final String PLUGINS_CATEGORY_RESOURCE_TYPE = "resourceType";
	private static final String PLUGINS_CATEGORY_RESOURCE_GROUP = "resourceGroup";
	
	
	/** Logger variable for the class */
	private static final Logger logger = Logger.getLogger(PluginDispatchAction.class);

	// Comparator object for utility
	private PluginDTOComparator dtoComparator = new PluginDTOComparator();
	
	
	// Containers
	private volatile List<PluginDTO> resourceTypePlugins;
	/**
	 * The get handlers fill these and the sort handlers reuse them, so a sort reorders whatever
	 * list the matching get last loaded.
	 */
	private volatile List<PluginDTO> resourceGroupPlugins;

	
	/**
	 * Get ResourceType plugins
	 * 
	 * @throws Exception
	 */
	public ActionForward getResourceTypePlugins(ActionMapping mapping, ActionForm form, HttpServletRequest request,
				HttpServletResponse response) throws Exception {
		
		// Get the resource type plugins
		resourceTypePlugins = PluginInfoHelper.getResourceTypePlugins();
		
		// Add into request the attribute naming the category of plugins shown
		request.setAttribute(PLUGINS_CATEGORY_VAR, PLUGINS_CATEGORY_RESOURCE_TYPE);
		
		return processGetPlugins(resourceTypePlugins, mapping, form, request, response);
	}
	
	
	/**
	 * Get ResourceGroup plugins
	 * 
	 * @throws Exception
	 */
	public ActionForward getResourceGroupPlugins(ActionMapping mapping, ActionForm form, HttpServletRequest request,
				HttpServletResponse response) throws Exception {
		
		// Get the resource group plugins
		resourceGroupPlugins = PluginInfoHelper.getResourceGroupPlugins();
		
		// Add into request the attribute naming the category of plugins shown
		request.setAttribute(PLUGINS_CATEGORY_VAR, PLUGINS_CATEGORY_RESOURCE_GROUP);
		
		return processGetPlugins(resourceGroupPlugins, mapping, form, request, response);
	}
	
	
	/**
	 * Sort resource type plugins
	 * 
	 * @throws Exception
	 */
	public ActionForward sortResourceTypePlugins(ActionMapping mapping, ActionForm form, HttpServletRequest request,
				HttpServletResponse response) throws Exception {
		
		// Add into request the attribute naming the category of plugins shown
		request.setAttribute(PLUGINS_CATEGORY_VAR, PLUGINS_CATEGORY_RESOURCE_TYPE);
		
		// Nothing loaded yet: load the list in the default order
		if (resourceTypePlugins == null) {
			return getResourceTypePlugins(mapping, form, request, response);
		}
		return processSortPlugins(resourceTypePlugins, mapping, form, request, response);
	}
	
	
	/**
	 * Sort resource group plugins
	 * 
	 * @throws Exception
	 */
	public ActionForward sortResourceGroupPlugins(ActionMapping mapping, ActionForm form, HttpServletRequest request,
				HttpServletResponse response) throws Exception {
		
		// Add into request the attribute naming the category of plugins shown
		request.setAttribute(PLUGINS_CATEGORY_VAR, PLUGINS_CATEGORY_RESOURCE_GROUP);
		
		// Nothing loaded yet: load the list in the default order
		if (resourceGroupPlugins == null) {
			return getResourceGroupPlugins(mapping, form, request, response);
		}
		return processSortPlugins(resourceGroupPlugins, mapping, form, request, response);
	}
	

	/**
	 * Get the plugin DTOs. Makes sure a plugin with an error summary has at least one error message
	 * 
	 * @throws Exception
	 */
	private ActionForward processGetPlugins(List<PluginDTO> plugins, ActionMapping mapping, ActionForm form, HttpServletRequest request,
											HttpServletResponse response) throws Exception {
		
		// Initialized variables
		PluginForm pluginForm = (PluginForm)form;
		
		// The ErrorMessages column sorts on the first message. A plugin with only a summary gets
		// the summary copied in so it takes part in that sort.
		for (PluginDTO plugin : plugins) {
			
			// Make sure there is at least one error message when an error summary exists
			if (plugin.getErrorMessages().size() == 0) {
				if (plugin.getErrorSummary() != null) {
					plugin.getErrorMessages().add(plugin.getErrorSummary());
				}
			}
		}
		
		synchronized (dtoComparator) {
			// Set the sorting properties to default
			pluginForm.setSortingColumnName(dtoComparator.getProperty(DEFAULT_SORTING_COLUMN));
			// Every get resets the sort to ascending by plugin name, dropping any sort chosen earlier.
			// The form keeps the resolved display text, not the key, because the comparator matches
			// against that text.
			pluginForm.setSortingOrder(SortingOrder.ASCENDING.toString());
			
			// Default sort plugins
			dtoComparator.setColumnName(pluginForm.getSortingColumnName());
			// The list is sorted in place, so the list held in the field keeps this order for later
			// sorts.
			Collections.sort(plugins, dtoComparator);
		}
		
		pluginForm.setPlugins(plugins);
			
		return mapping.findForward("plugins");
	}
	
	
	/**
	 * Sorts the plugins by the form's sorting column and order
	 * 
	 * @throws Exception
	 */
	private ActionForward processSortPlugins(List<PluginDTO> plugins, ActionMapping mapping, ActionForm form, HttpServletRequest request,
													HttpServletResponse response) throws Exception {
		
		// Initialized variables
		PluginForm pluginForm = (PluginForm)form;
		String sortColumn = pluginForm.getSortingColumnName();
		
		synchronized (dtoComparator) {
			// Sort a copy, so the list held in the field is not reordered under another request
			plugins = new ArrayList<PluginDTO>(plugins);
			
			// Set the column name for the sort
			dtoComparator.setColumnName(sortColumn);
			
			
			// Any value other than the ascending string sorts descending.
			if (pluginForm.getSortingOrder().equals(SortingOrder.ASCENDING.toString())) {
				Collections.sort(plugins, dtoComparator);
			} else {
				Collections.sort(plugins, Collections.reverseOrder(dtoComparator));
			}
		}
		
		pluginForm.setPlugins(plugins);
		
		return mapping.findForward("plugins");
	}
	

	/**
	 * Nested class for PluginDTO comparator
	 * Allows for sorting the table
	 */
	class PluginDTOComparator implements Comparator<Object> {
		
		// Default name of the common messages properties file
		private static final String MESSAGE_RESOURCES_FILE = "/WorkFlowMessageResources.properties";
			
		// Properties instance
		private Properties PROPERTIES;
		
		// String for column name
		String columnName;
		
		/**
		 * Default constructor
		 */
		public PluginDTOComparator() {
			
		}

		
		/**
		 * Compares the objects based on the selected column
		 */
		@Override
		public int compare(Object o1, Object o2) {

			// Initialized objects
			PluginDTO p1 = (PluginDTO)o1;
			PluginDTO p2 = (PluginDTO)o2;
			
			// columnName holds the display text read from the properties file, not the key. A name
			// that matches no entry falls through to 0.
			if (columnName.equals(getProperty("pluginsTable.columnname.PluginName"))) { //PluginName
				return p1.getPluginName().compareTo(p2.getPluginName());
			}
			
			if (columnName.equals(getProperty("pluginsTable.columnname.SystemID"))) { //SystemID
				return p1.getSystemId().compareTo(p2.getSystemId());
			}
			
			if (columnName.equals(getProperty("pluginsTable.columnname.Status"))) { //Status
				return p1.getStatus().compareTo(p2.getStatus());
			}
			
			if (columnName.equals(getProperty("pluginsTable.columnname.ErrorMessages"))) { //Last error
				
				// Only the first message is compared. A plugin without messages counts as the
				// empty string, so in ascending order it comes before any plugin with a nonempty
				// message.
				if (p1.getErrorMessages().size() > 0 && p2.getErrorMessages().size() > 0) {
					return p1.getErrorMessages().get(0).compareTo(p2.getErrorMessages().get(0));
				} else if (p1.getErrorMessages().size() > 0) { //p2 doesnt have an error summary where as p1 does. p1 should be greater
					return p1.getErrorMessages().get(0).compareTo("");
				} else if (p2.getErrorMessages().size() > 0) { //p1 doesnt have an error summary where as p2 does. p2 should be greater
					return "".compareTo(p2.getErrorMessages().get(0));
				}
			}

			// An unknown column, or two plugins with no messages, compare as equal.
			// Collections.sort is stable, so such plugins keep their prior relative order.
			return 0;
		}
		
		/**
		 * Method which retrieves keys from properties file.
		 * 
		 * @param key
		 * @return String value 
		 */
		public String getProperty(String key) {
			// The properties load once per comparator, on first use, and the comparator lives as
			// long as this action instance.
			if(PROPERTIES == null) {
				try {
					PROPERTIES = new Properties();
					// If loading fails after the instance is created, PROPERTIES stays empty but
					// non-null. No later call retries, and every lookup returns null.
					InputStream in = getClass().getResourceAsStream(MESSAGE_RESOURCES_FILE);
					try {
						PROPERTIES.load(in);
					} finally {
						if (in != null) {
							in.close();
						}
					}
					
				} catch (FileNotFoundException e) {
					// FileNotFoundException must come before IOException, its superclass, or this
					// catch would not compile.
					logger.error("Could not find properties file " + MESSAGE_RESOURCES_FILE, e);
				} catch (IOException e) {
					logger.error("Error reading from " + MESSAGE_RESOURCES_FILE, e);
				}	
			}
			return PROPERTIES.getProperty(key);
		}
		
		public void setColumnName(String columnName) {
			this.columnName = columnName;
		}
	}

}
