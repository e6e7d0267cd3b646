/*
 * Serves metric charts and metric images. getMetric reads a metric's recorded values for the last
 * day from the file-system recorder, labels the chart, and sets the form's points and y-axis
 * bound. It also flags Internet Explorer clients from the User-Agent header. getMetricsImage
 * streams a PNG file chosen by the form's domain straight to the response.
 */
package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.monitor.Recorders;
import com.sysavio.workflow.monitor.core.Metric;
import com.sysavio.workflow.monitor.internal.FileSystemReader;
import com.sysavio.workflow.monitor.internal.JMXMetric;
import com.sysavio.workflow.web.formbeans.MetricForm;
import com.sysavio.workflow.web.util.ImageLoader;
import com.sysavio.workflow.web.util.RequestURLMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.ObjectName;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MetricDisplayAction extends BaseDispatchAction {
    
    /**
     * Threshold and fixed y-axis maximum used when every plotted value is small.
     */
    private static final int MAX_HORIZONTAL_LINES_IN_JQPLOT = 6;

    /**
     * The form's scope, type, domain and name pick the metric; labels are set first, then the
     * points, and the maximum y value is computed from those points.
     */
    public ActionForward getMetric(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        MetricForm form = (MetricForm) actionForm;
        
        String name = form.getName();
        String domain = form.getDomain();
        String type = form.getType();
        String scope = form.getScope();
        
        decorate(form, type, domain, name);
        form.setPoints( getMetrics(scope, type, domain, name) );
        form.setMaxY( calculateMaxY(form.getPoints()) );
        
        String userAgent = request.getHeader( "User-Agent" );
        // Matches "MSIE" followed by a version number anywhere in the header; a missing header is
        // treated as an empty string, so the flag stays false.
        Matcher m = Pattern.compile("^.*MSIE ([0-9]{1,}[.0-9]{0,}).*").matcher( userAgent == null ? "" : userAgent );
        if (m.matches()) {
            form.setIe( true );
        }
        
        return mapping.findForward( "forward" );
    }

    /**
     * Parses each point value with US number format, so "1,234.5" reads as 1234.5; a value that
     * fails to parse makes the method throw.
     */
    private Double calculateMaxY(Map<String, String> points) throws Exception {
        
        List<Double> yAxisValues = new ArrayList<Double>();
        NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        
        for(String yAxisValue : points.values()) {
            yAxisValues.add(formatter.parse(yAxisValue).doubleValue());
        }

        Collections.sort(yAxisValues);
        
        // After sorting ascending, the last element is the maximum; no points gives 0.
        Double maxY = yAxisValues.isEmpty() ? 0d : yAxisValues.get(yAxisValues.size()-1);
        
        // Small values get a fixed upper bound; otherwise the plot chooses its own
        if(maxY <= MAX_HORIZONTAL_LINES_IN_JQPLOT) {
            return Double.valueOf((double)MAX_HORIZONTAL_LINES_IN_JQPLOT);
        }
        else {
            return null;
        }
    }

    /**
     * Returns points keyed by the time as a string, with the value as a string, in the order the
     * reader returns them.
     */
    private Map<String, String> getMetrics(String scope, String type,
            String domain, String name) throws Exception {
        
        Map<String, String> points = new LinkedHashMap<String, String>();
        String namespace = "com.sysavio.watchpoint";
        
        // The "jvm" scope, in any case, reads platform metrics under "java.lang"; any other scope
        // uses the application namespace.
        if ("jvm".equalsIgnoreCase(scope)) {
            namespace = "java.lang";
        }
        
        // The object name is "namespace:type=<type>,name=<domain>", and the form's name selects
        // the metric within it.
        Metric metricName = JMXMetric.fromObjectName(new ObjectName(namespace +
                ":type=" + type + ",name=" + domain), name);
        File root = new File(Recorders.defaultFileSystemRoot());
        // Reads one day of recorded samples from under the default recorder root directory.
        List<Metric> metrics = new FileSystemReader(root).read(metricName,1,TimeUnit.DAYS);
        for(Metric metric : metrics) {
            // Samples that share a time string overwrite each other, so only the last such value
            // is kept.
            points.put(String.valueOf(metric.getTime()), metric.getValue().toString());
        }
        
        return points;
    }

    /**
     * Page metrics are labelled by their mapped request name as a response-time moving average;
     * other types use "type domain" as the title and the metric name as the y label.
     */
    private void decorate(MetricForm form, String type, String domain, String name) {
        form.setxLabel( "Time" );
        if ("Page".equals( type )) {
            form.setDisplayName( RequestURLMap.getName( domain ) + ": Response Time (Moving Average)");
            form.setyLabel( "Response time (msec)" );
        } else {
            form.setDisplayName( type + " " + domain );
            form.setyLabel( name );
        }
    }
    
    /**
     * Writes the image in 4096-byte chunks; if the file does not exist, an empty PNG response is
     * sent.
     */
    public ActionForward getMetricsImage(ActionMapping mapping,
            ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        MetricForm qf = (MetricForm)form;
        
        File file = ImageLoader.forMetricsPage(qf.getDomain());
        
        response.setContentType("image/png");
        OutputStream os = response.getOutputStream();
        if(file.exists()) {
            InputStream is = new FileInputStream(file);
            try {
                byte[] data = new byte[4096];
                int read;
                while((read = is.read(data)) != -1) {
                    os.write(data, 0, read);
                }
            } finally {
                is.close();
            }
        }
        os.close();
        
        // Returning null tells Struts that the response has already been written, so no forward is
        // performed.
        return null;
    } 
}
