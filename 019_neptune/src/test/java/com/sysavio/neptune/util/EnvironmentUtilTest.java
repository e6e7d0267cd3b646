/*
 * Checks that getEnvironmentName returns the display text when the display flag in the settings
 * JSON is the boolean true.
 */
package com.sysavio.neptune.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EnvironmentUtilTest {

	@Test
	public void showsTheNameWhenTheDisplayFlagIsAJsonBoolean() {
		assertEquals("Staging", EnvironmentUtil.getEnvironmentName(
				"{\"dispalyEnvironmentName\":true,\"environmentNameDispalyText\":\"Staging\"}"));
	}
}
