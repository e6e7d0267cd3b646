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
 * Struts dispatch action that lists resource type and resource group plugins. The last fetched
 * lists are kept in fields so that the sort actions can reorder them without fetching again.
 */
public class PluginDispatchAction extends BaseDispatchAction {

    /**
     * This is a message resource key, not a column label. The comparator resolves it to the label
     * text before matching.
     */
    private static final String DEFAULT_SORTING_COLUMN = "pluginsTable.columnname.PluginName";
    private static final String PLUGINS_CATEGORY_VAR = "pluginsCategory";
    private static final String PLUGINS_CATEGORY_RESOURCE_TYPE = "resourceType";
    private static final String PLUGINS_CATEGORY_RESOURCE_GROUP = "resourceGroup";

    private static final Logger logger = Logger.getLogger(PluginDispatchAction.class);

    private PluginDTOComparator dtoComparator = new PluginDTOComparator();

    private volatile List<PluginDTO> resourceTypePlugins;

    private volatile List<PluginDTO> resourceGroupPlugins;

    /**
     * Gets the info of the available resource type plugins.
     * 
     * @param mapping the ActionMapping used to persist this request.
     * @param form the actionForm.
     * @param request the HTTP request.
     * @param response the HTTP response
     * 
     * @return the ActionForward instance describing where and how control should be forwarded.
     * @throws Exception
     */
    public ActionForward getResourceTypePlugins(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // Kept for sortResourceTypePlugins, which reorders this same list.
        this.resourceTypePlugins = PluginInfoHelper.getResourceTypePlugins();
        request.setAttribute(PLUGINS_CATEGORY_VAR, PLUGINS_CATEGORY_RESOURCE_TYPE);
        return processGetPlugins(this.resourceTypePlugins, mapping, form, request, response);
    }

    /**
     * Gets the info of the available resource group plugins.
     * 
     * @param mapping the ActionMapping used to persist this request.
     * @param form the actionForm.
     * @param request the HTTP request.
     * @param response the HTTP response
     * 
     * @return the ActionForward instance describing where and how control should be forwarded.
     * @throws Exception
     */
    public ActionForward getResourceGroupPlugins(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        this.resourceGroupPlugins = PluginInfoHelper.getResourceGroupPlugins();
        request.setAttribute(PLUGINS_CATEGORY_VAR, PLUGINS_CATEGORY_RESOURCE_GROUP);
        return processGetPlugins(this.resourceGroupPlugins, mapping, form, request, response);
    }

    /**
     * Sorts the available resource type plugins based on the currently set sorting column and ordering.
     * 
     * @param mapping the ActionMapping used to persist this request.
     * @param form the actionForm.
     * @param request the HTTP request.
     * @param response the HTTP response
     * 
     * @return the ActionForward instance describing where and how control should be forwarded.
     * @throws Exception
     */
    public ActionForward sortResourceTypePlugins(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        request.setAttribute(PLUGINS_CATEGORY_VAR, PLUGINS_CATEGORY_RESOURCE_TYPE);
        // Reorders the list kept by the last getResourceTypePlugins call. If none has run yet,
        // the list is fetched and shown in the default order.
        if (this.resourceTypePlugins == null) {
            return getResourceTypePlugins(mapping, form, request, response);
        }
        return processSortPlugins(this.resourceTypePlugins, mapping, form, request, response);
    }

    /**
     * Sorts the available resource group plugins based on the currently set sorting column and ordering.
     * 
     * @param mapping the ActionMapping used to persist this request.
     * @param form the actionForm.
     * @param request the HTTP request.
     * @param response the HTTP response
     * 
     * @return the ActionForward instance describing where and how control should be forwarded.
     * @throws Exception
     */
    public ActionForward sortResourceGroupPlugins(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        request.setAttribute(PLUGINS_CATEGORY_VAR, PLUGINS_CATEGORY_RESOURCE_GROUP);
        // Reorders the list kept by the last getResourceGroupPlugins call. If none has run yet,
        // the list is fetched and shown in the default order.
        if (this.resourceGroupPlugins == null) {
            return getResourceGroupPlugins(mapping, form, request, response);
        }
        return processSortPlugins(this.resourceGroupPlugins, mapping, form, request, response);
    }

    /**
     * Gets the info of the available plugins, sorted ascending by the default sorting column.
     * 
     * @param plugins the list of the available plugins in the system.
     * @param mapping the ActionMapping used to persist this request.
     * @param form the actionForm.
     * @param request the HTTP request.
     * @param response the HTTP response
     * 
     * @return the ActionForward instance describing where and how control should be forwarded.
     * @throws Exception
     */
    private ActionForward processGetPlugins(List<PluginDTO> plugins, ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

        PluginForm pluginForm = (PluginForm) form;

        // If there are no error messages, then add the errorSummary to the errorMessages List
        for (PluginDTO plugin : plugins) {
            // The summary is copied only when the list is empty, so calling this again on the same
            // DTOs does not add it twice. It also gives the ErrorMessages column a first entry to
            // sort by.
            if (plugin.getErrorMessages().size() == 0 && plugin.getErrorSummary() != null) {
                plugin.getErrorMessages().add(plugin.getErrorSummary());
            }
        }

        plugins = new ArrayList<PluginDTO>(plugins);
        synchronized (dtoComparator) {
            // Sort plugins based on PluginName , because this is the default
            pluginForm.setSortingColumnName(dtoComparator.getProperty(DEFAULT_SORTING_COLUMN));
            pluginForm.setSortingOrder(SortingOrder.ASCENDING.toString());

            // There is no sorting column selected at this time, so the comparator needs to use the default column name
            dtoComparator.setColumnName(pluginForm.getSortingColumnName());
            Collections.sort(plugins, dtoComparator);
        }
        pluginForm.setPlugins(plugins);
        
        return mapping.findForward("plugins");
    }

    /**
     * Sorts the available plugins based on the sorting column selected and the sorting ordering currently set.
     * 
     * @param plugins the list of the available plugins in the system.
     * @param mapping the ActionMapping used to persist this request.
     * @param form the actionForm.
     * @param request the HTTP request.
     * @param response the HTTP response
     * 
     * @return the ActionForward instance describing where and how control should be forwarded.
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    private ActionForward processSortPlugins(List<PluginDTO> plugins, ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

        PluginForm pluginForm = (PluginForm) form;
        String sortColumn = pluginForm.getSortingColumnName();
        plugins = new ArrayList<PluginDTO>(plugins);
        synchronized (dtoComparator) {
            dtoComparator.setColumnName(sortColumn);

            // Any order value other than the ASCENDING text sorts descending, by reversing the
            // comparator rather than the list.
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
     * This class compares two PluginDTO objects based on the sorting column passed to it.
     * 
     */
    class PluginDTOComparator implements Comparator {
        private static final String MESSAGE_RESOURCES_FILE = "./WorkFlowMessageResources.properties";
        private Properties PROPERTIES;
        String columnName;

        public PluginDTOComparator() {
        }

        /**
         * Compares two Objects based on the sorting column passed to it.
         * 
         * @param o1 the first Object.
         * @param o2 the second Object.
         * 
         * @return int
         */
        public int compare(Object o1, Object o2) {
            PluginDTO p1 = (PluginDTO) o1;
            PluginDTO p2 = (PluginDTO) o2;

            // columnName must be a resolved column label. An unknown label makes every pair
            // compare equal, and because Collections.sort is stable the list then keeps its
            // current order.
            if (columnName.equals(getProperty("pluginsTable.columnname.PluginName"))) {
                return p1.getPluginName().compareTo(p2.getPluginName());
            }

            if (columnName.equals(getProperty("pluginsTable.columnname.SystemID"))) {
                return p1.getSystemId().compareTo(p2.getSystemId());
            }

            if (columnName.equals(getProperty("pluginsTable.columnname.Status"))) {
                return p1.getStatus().compareTo(p2.getStatus());
            }

            if (columnName.equals(getProperty("pluginsTable.columnname.ErrorMessages"))) {
                // A plugin with no error messages compares as the empty string, so in ascending
                // order it comes before any plugin whose first message is non-empty. Two plugins
                // without messages compare equal.
                if (p1.getErrorMessages().size() > 0 && p2.getErrorMessages().size()>0) {
                    return ((String)p1.getErrorMessages().get(0)).compareTo((String)p2.getErrorMessages().get(0));
                } else {
                    if (p1.getErrorMessages().size() > 0 ) {
                        return ((String)p1.getErrorMessages().get(0)).compareTo("");
                    } else if (p2.getErrorMessages().size()>0) {
                        return "".compareTo((String)p2.getErrorMessages().get(0));
                    }
                }
            }
            return 0;
        }

        /**
         * The property of the passed property name.
         * 
         * @param propertyName the name of the property.
         * 
         * @return String
         */
        public String getProperty(String propertyName) {
            // The resource file is loaded once, on first use. PROPERTIES is assigned before load,
            // so a failed read leaves an empty table that is never reloaded, and every lookup then
            // returns null.
            if (PROPERTIES == null) {
                try {
                    PROPERTIES = new Properties();
                    InputStream in = this.getClass().getClassLoader().getResourceAsStream(MESSAGE_RESOURCES_FILE);
                    try {
                        PROPERTIES.load(in);
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                } catch (FileNotFoundException e) {
                    logger.error("Could not find properties file " + MESSAGE_RESOURCES_FILE, e);
                } catch (IOException e) {
                    logger.error("Error reading from " + MESSAGE_RESOURCES_FILE, e);
                }
            }
            return PROPERTIES.getProperty(propertyName);
        }

        /**
         * sets the column name based on which the comparator should compare.
         * 
         * @param columnName the column name.
         */
        public void setColumnName(String columnName) {
            this.columnName = columnName;
        }
    }; // End of nested class PluginDTOComparator
}
