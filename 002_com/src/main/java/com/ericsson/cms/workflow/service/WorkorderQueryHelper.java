/*
 * Builds the XPath strings that find workorders and definitions inside the workorders.xml and
 * definitions.xml files named here. WorkflowPersistService pairs an id query with a container path
 * such as //workorders when it saves or checks entries. Every id passes through quote first.
 */
package com.ericsson.cms.workflow.service;

import java.util.Arrays;
import java.util.List;

public class WorkorderQueryHelper {
	/**
	 * workorder file(.xml) name
	 */
	public static final String WORKORDERS = "workorders.xml";

	/**
	 * definition file(.xml) name
	 */
	public static final String DEFINITIONS = "definitions.xml";

	/**
	 * Quote a value as an XPath string literal, using concat() when it holds both quote kinds
	 */
	private static String quote(String value) {
		// A value with no single quote goes inside single quotes; null takes this branch too and
		// becomes 'null'.
		if (value == null || value.indexOf('\'') < 0) {
			return "'" + value + "'";
		}
		if (value.indexOf('"') < 0) {
			return "\"" + value + "\"";
		}
		// When both quote kinds appear, a'b"c becomes concat('a',"'",'b"c').
		return "concat('" + value.replace("'", "',\"'\",'") + "')";
	}
	
	public static String getXpathForWorkorders() {
		return "//workorders";
	}

	public static String getXpathByWorkorderId(String id) {
		return "//workorders/workorder[@id=" + quote(id) + "]";
	}

	public static String getXpathByWorkorderIds(List<String> workorderIds) {
		// For ["100","1001"] this yields //workorders/workorder[@id='100'or @id='1001']; a null or
		// empty list gives "".
		if (workorderIds != null && !workorderIds.isEmpty()) {
			StringBuilder xpath = new StringBuilder();
			for (String id : workorderIds) {
				if (xpath.length() == 0) {
					xpath.append("//workorders/workorder[")
					.append("@id=").append(quote(id));
				} else {
					xpath.append("or @id=").append(quote(id));
				}	
			}
			xpath.append("]");
			return xpath.toString();
		}

		return "";
	}

	public static String getXpathByTitleId(String titleId) {
		return "//workorders/workorder[titleId=" + quote(titleId) + "]";
	}

	public static String getXpathForWfDefinitions() {
		return "//definitions";
	}

	public static String getXpathByDefinitionId(String id) {
		return "//definitions/definition[@id=" + quote(id) + "]";
	}

	public static void main(String[] args) {
		System.out.println(WorkorderQueryHelper.getXpathByWorkorderIds(Arrays.asList("100","1001")));
	}
}
