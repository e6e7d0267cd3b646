package com.sysavio.workflow.driver.search.elasticsearch;

import com.sysavio.workflow.driver.search.SearchKeyConstants;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Names and formats of the "wfs" Elasticsearch index: maps the column names used by the search
 * screens and services (the persistence property names) to the fields of the indexed document,
 * and gives the date format that matches a date string read from or written to the index.
 */
public final class WfsEsParameters {

	private static final String UTC = "UTC";

	private static final Map<String, String> UI_COLUMN_TO_ES_PROPERTY = new HashMap<String, String>();

	static {
		UI_COLUMN_TO_ES_PROPERTY.put("start", "startTime");
		UI_COLUMN_TO_ES_PROPERTY.put(SearchKeyConstants.END_DATE, "endTime");
		UI_COLUMN_TO_ES_PROPERTY.put("processId", "id");
		UI_COLUMN_TO_ES_PROPERTY.put(SearchKeyConstants.TEMPLATE_NAME, "templateName");
		UI_COLUMN_TO_ES_PROPERTY.put("template.name", "templateName");
		UI_COLUMN_TO_ES_PROPERTY.put(SearchKeyConstants.PROCESS_STATUS, "status");
		UI_COLUMN_TO_ES_PROPERTY.put(SearchKeyConstants.TOKEN_STATUS, "status");
		UI_COLUMN_TO_ES_PROPERTY.put("administrativeStatus", "adminStatus");
		UI_COLUMN_TO_ES_PROPERTY.put("requestedStatus", "adminStatus");
		UI_COLUMN_TO_ES_PROPERTY.put("nodeName", "currentTask");
		UI_COLUMN_TO_ES_PROPERTY.put("currentNode", "currentTask");
		UI_COLUMN_TO_ES_PROPERTY.put("active", "isActive");
		// Only the processes without a super process token are top-level ones.
		UI_COLUMN_TO_ES_PROPERTY.put(SearchKeyConstants.FILTERSUBPROCESS, "superProcessTokenId");
		UI_COLUMN_TO_ES_PROPERTY.put(SearchKeyConstants.SUBPROCESS, "superProcessTokenId");
		UI_COLUMN_TO_ES_PROPERTY.put("superProcessToken", "superProcessTokenId");
		UI_COLUMN_TO_ES_PROPERTY.put("licensingWindowStart", "licenseStart");
		UI_COLUMN_TO_ES_PROPERTY.put("license_start", "licenseStart");
		UI_COLUMN_TO_ES_PROPERTY.put("licensingWindowEnd", "licenseEnd");
		UI_COLUMN_TO_ES_PROPERTY.put("license_end", "licenseEnd");
	}

	private WfsEsParameters() {
	}

	/**
	 * Returns the document field searched or sorted for a column name. A name that is no alias
	 * (id, status, createId, titleId, a custom mapping field, ...) is the field name itself.
	 */
	public static String mapUIColumnToESProperty(String columnName) {
		if (columnName == null) {
			return null;
		}
		String property = UI_COLUMN_TO_ES_PROPERTY.get(columnName);
		return property == null ? columnName : property;
	}

	/**
	 * Returns a new format for the shape of the given date string: a plain date (yyyy-MM-dd), a
	 * date and time with a space (yyyy-MM-dd HH:mm:ss), or an ISO date time with or without
	 * milliseconds and with or without a zone ('Z' or an offset). Times without a zone are read in
	 * the given time zone, UTC when none is given.
	 */
	public static SimpleDateFormat getUTCFormat(String date, TimeZone timeZone) {
		String value = date == null ? "" : date.trim();
		String pattern;
		if (value.indexOf('T') < 0) {
			pattern = value.indexOf(' ') < 0 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
		} else {
			String time = value.substring(value.indexOf('T') + 1);
			int offset = Math.max(time.indexOf('+'), time.indexOf('-'));
			String zone = time.endsWith("Z") ? "X" : "";
			if (offset >= 0) {
				// +05, +0530 or +05:30
				zone = time.indexOf(':', offset) >= 0 ? "XXX" : (time.length() - offset > 3 ? "XX" : "X");
			}
			pattern = "yyyy-MM-dd'T'HH:mm:ss" + (time.indexOf('.') >= 0 ? ".SSS" : "") + zone;
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		format.setTimeZone(timeZone == null ? TimeZone.getTimeZone(UTC) : timeZone);
		return format;
	}
}
