/*
 * Lifecycle states of a process token, plus two helpers that each return a new mutable list: the
 * active states and the stop states.
 */
package com.sysavio.workflow.core;

import com.google.common.collect.Lists;

import java.util.List;

public enum ProcessStatus {
  CREATED, RUNNING, ERROR, PAUSED, QUEUED, CANCELLED, COMPLETED, BUSY, BRANCHED, ALL, ACTIVE, UNHANDLED;

  public static List<ProcessStatus> getActiveSet() {
    return Lists.newArrayList(CREATED, RUNNING, BUSY);
  }

  public static List<ProcessStatus> getStopStatusSet() {
    return Lists.newArrayList(COMPLETED, CANCELLED, PAUSED);
  }
}
