/*
 * Tests whether a token should raise an alarm, given a cutoff time.
 */
package com.sysavio.workflow.driver.internal.monitor;

import com.sysavio.workflow.core.CustomToken;

import java.util.Calendar;

public interface ProcessAlarmMatcher {
  boolean match(CustomToken t, Calendar dateCutoff);
}
