/*
 * Struts form bean for a resource group's status history grid: the group's id and name, the days
 * that form the columns, the resources that form the rows, and for each resource a map from day to
 * status. A caller fills it with setDates, addResource and putResourceStatusHistoryForResource.
 * The page then takes each row's map by resource id and each cell from that map by date.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.web.entities.ResourceStatusHistory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.struts.action.ActionForm;

/**
 * The state history of a resource group: for each of its resources, one state per day.
 */
public class ResourceGroupStatusHistoryForm extends ActionForm {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private List<Date> dates = new ArrayList<Date>();
	private List<Resource> resources = new ArrayList<Resource>();
	/**
	 * Keyed by resource id, then by Date. Date.equals compares exact milliseconds, so a day in
	 * dates finds its cell only if the inner key holds the same instant.
	 */
	private Map<Long, Map<Date, ResourceStatusHistory>> statusHistory = new HashMap<Long, Map<Date, ResourceStatusHistory>>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the days shown, oldest first as given
	 */
	public List<Date> getDates() {
		return dates;
	}

	public void setDates(List<Date> dates) {
		this.dates = dates;
	}

	public List<Resource> getResources() {
		return resources;
	}

	public void addResource(Resource resource) {
		resources.add(resource);
	}

	/**
	 * @return the states of the resource by day
	 */
	public Map<Date, ResourceStatusHistory> getResourceStatusHistory(long resourceId) {
		// Returns null for a resource id that was never put. The long is boxed to Long to match
		// the map key.
		return statusHistory.get(resourceId);
	}

	public Map<Long, Map<Date, ResourceStatusHistory>> getStatusHistory() {
		return statusHistory;
	}

	public void putResourceStatusHistoryForResource(long resourceId, Map<Date, ResourceStatusHistory> history) {
		// A second put for the same id replaces the earlier map.
		statusHistory.put(resourceId, history);
	}
}
