/*
 * Struts dispatch action that prepares one recorded metric for charting. getMetric reads the
 * metric's identifiers from MetricForm and sets the titles and axis labels. It then loads the last
 * day of readings from the file-system recorder as time-to-value strings, and derives the y-axis
 * maximum from those same points, so the points must be set first.
 */
package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.monitor.Recorders;
import com.sysavio.workflow.monitor.core.Metric;
import com.sysavio.workflow.monitor.internal.FileSystemReader;
import com.sysavio.workflow.monitor.internal.JMXMetric;
import com.sysavio.workflow.web.formbeans.MetricForm;
import com.sysavio.workflow.web.util.RequestURLMap;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MetricDisplayAction extends BaseDispatchAction {
	private static final int MAX_HORIZONTAL_LINES_IN_JQPLOT = 6;

	public ActionForward getMetric(ActionMapping mapping, ActionForm actionForm,
	        HttpServletRequest request, HttpServletResponse response)
	        throws Exception {
		
		MetricForm form = (MetricForm) actionForm;
		String name = form.getName();
		String domain = form.getDomain();
		String type = form.getType();
		String scope = form.getScope();
		
		// A "Page" type treats the domain as a request URL key and shows its mapped name as the
		// response-time title. Any other type shows "type domain" with the metric name on the
		// y-axis.
		decorate(form, type, domain, name);
		
		form.setPoints(getMetrics(scope, type, domain, name));
		form.setMaxY(calculateMaxY(form.getPoints()));
		
		return mapping.findForward("forward");
	}
	
	
	/**
	 * The last element of the sorted list is read as the maximum; no points count as 0. Values
	 * are parsed with the US locale, so "1,234.5" reads as 1234.5.
	 */
	private Double calculateMaxY(final Map<String, String> points) throws Exception {

		List<Double> yAxisValues = new ArrayList<Double>();
		NumberFormat formatter = NumberFormat.getInstance(Locale.US);
		
		for (String yAxisValue : points.values()) {
			// Values that cannot be parsed make NumberFormat throw ParseException, which
			// propagates out of getMetric.
			yAxisValues.add(formatter.parse(yAxisValue).doubleValue());
		}
		
		Collections.sort(yAxisValues);
		Double maxY = yAxisValues.isEmpty() ? 0d : yAxisValues.get(yAxisValues.size()-1);
		
		// A small range is pinned to six units, and a larger one leaves the maximum null. Example:
		// a largest value of 3.2 gives 6.0, while 40 gives null.
		if (maxY <= MAX_HORIZONTAL_LINES_IN_JQPLOT) {
			maxY = (double)MAX_HORIZONTAL_LINES_IN_JQPLOT;
		} else {
			maxY = null;
		}
		
		return maxY;
		
	}
	
	private Map<String, String> getMetrics(final String scope, final String type, final String domain, final String name) throws Exception {
		
		Map<String, String> points = new LinkedHashMap<String, String>();
		String namespace = "com.sysavio.watchpoint";
		// JVM metrics use the "java.lang" domain. For example, scope "jvm", type "Memory" and
		// domain "Heap" give "java.lang:type=Memory,name=Heap". Values containing characters that
		// are invalid in an ObjectName make its constructor throw.
		if ("jvm".equalsIgnoreCase(scope)) {
			namespace = "java.lang";
		}
		Metric metricName = JMXMetric.fromObjectName(new ObjectName(namespace + ":type=" + type + ",name=" + domain), name);
		File root = new File(Recorders.defaultFileSystemRoot());
		// The reader is asked for one day of readings for this metric under the default recorder
		// root.
		List<Metric> metrics = new FileSystemReader(root).read(metricName, 1L, TimeUnit.DAYS);

		for (Metric metric : metrics) {
			// Points are keyed by time. A later reading with the same time overwrites the value
			// but keeps the first entry's position in the LinkedHashMap.
			points.put(String.valueOf(metric.getTime()), metric.getValue().toString());
		}
		
		return points;
		
	}
	
	private void decorate(final MetricForm form, final String type, final String domain, final String name) {
		form.setxLabel("Time");
		if ("Page".equals(type)) {
			form.setDisplayName(RequestURLMap.getName(domain) + ": Response Time (Moving Average)");
			form.setyLabel("Response time (msec)");
		} else {
			form.setDisplayName(type + " " + domain);
			form.setyLabel(name);
		}
	}
	
}
