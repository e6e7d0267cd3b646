/*
 * Loads previously recorded values of one metric from a text file under a root directory, in a
 * subdirectory named after the metric's type. The file's first line supplies the metric name, and
 * each later line gives a timestamp and a value. Every valid line becomes a new metric with the
 * requested metric's type and domain, and the list is returned read-only.
 */
package com.sysavio.workflow.monitor.internal;

import com.sysavio.workflow.monitor.Metrics;
import com.sysavio.workflow.monitor.core.Metric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

/**
 * Reads metrics written by FileSystemRecorder.
 * 
 *
 */
public class FileSystemReader {

	private File root;

	/**
	 * 1000 days in milliseconds (86,400,000,000); parse rejects any record whose time lies further
	 * than this from the current time.
	 */
	private static final long DELTA = TimeUnit.MILLISECONDS.convert(1000, TimeUnit.DAYS);
	
	public FileSystemReader(File root) {
		this.root =  root;
	}

	public List<Metric> read(Metric metricName, long period, TimeUnit t) {
		File dir = new File(root, metricName.getType());
		File file = FileRecorderProperties.getFile(dir, metricName);
		return read(file, metricName);
	}

	private List<Metric> read(File file, Metric metricName) { 
		List<Metric> metrics = new ArrayList<Metric>();
		// An absent file yields an empty list rather than an error.
		if(!file.exists())
			return metrics;
		BufferedReader r = null;
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			r = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
			String line = r.readLine(); // header holds the metric name
			String name = null;
			if(line != null) {
				StringTokenizer t = new StringTokenizer(line);
				t.nextToken(); // skip time
				name = t.nextToken();
			}
			while((line = r.readLine()) != null) {
				try {
					// A line that fails to parse, such as one with a non-numeric time, a missing
					// value or an out-of-range time, is dropped and reading continues.
					Metric metric = parse(line, metricName, name);
					metrics.add(metric);
				} catch (Exception ex) {
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				if(r != null)
					r.close();
				if(is != null)
					is.close();
			} catch (IOException ignore) {
			}
		}
		return Collections.unmodifiableList(metrics);
	}

	private Metric parse(String line, Metric metric, String name) {
		StringTokenizer t = new StringTokenizer(line);
		long time = Long.valueOf(t.nextToken());
		// Sanity check for record time.
		if(Math.abs(System.currentTimeMillis() - time) > DELTA) {
			throw new IllegalArgumentException();
		}

		Object value = t.nextToken(); 

		return Metrics.newMetric(name, metric.getType(), metric.getDomain(), value, time);
	}
}
