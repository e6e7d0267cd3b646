package com.sysavio.workflow.test.util;

/**
 * Constants used in tests
 */
public class TestConstants {

	/**
	 * Default product descriptor to load WFLM with.
	 */
	public static final String DEFAULT_WORKFLOW_XML = "workflow.xml";
}
