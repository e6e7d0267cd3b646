package com.sysavio.workflow.web.formbeans;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.struts.action.ActionForm;

/**
 * A metric chart: the metric asked for (scope, type, domain and attribute name) and the
 * points, labels and bounds the chart is drawn with.
 */
public class MetricForm extends ActionForm {
	private static final long serialVersionUID = 1L;

	private String name;
	private String domain;
	private String type;
	private String scope;
	private Map<String, String> points = new LinkedHashMap<String, String>();
	private Double maxY;
	private boolean ie;
	private String xLabel;
	private String yLabel;
	private String displayName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	/**
	 * @return the values by time (milliseconds since the epoch), in time order
	 */
	public Map<String, String> getPoints() {
		return points;
	}

	public void setPoints(Map<String, String> points) {
		this.points = points;
	}

	/**
	 * @return the upper bound of the y axis, or null to let the chart choose it
	 */
	public Double getMaxY() {
		return maxY;
	}

	public void setMaxY(Double maxY) {
		this.maxY = maxY;
	}

	public boolean isIe() {
		return ie;
	}

	public void setIe(boolean ie) {
		this.ie = ie;
	}

	public String getxLabel() {
		return xLabel;
	}

	public void setxLabel(String xLabel) {
		this.xLabel = xLabel;
	}

	public String getyLabel() {
		return yLabel;
	}

	public void setyLabel(String yLabel) {
		this.yLabel = yLabel;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
