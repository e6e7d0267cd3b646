/*
 * Supplies process instance ids by reading the next value of the database sequence
 * jbpm_processinstance_seq.
 */
package com.sysavio.workflow.driver.internal;

public class ProcessSequenceIdGenerator extends DBSequenceIdentityGenerator implements ISequenceIdGenerator {
  @Override
  public long queryId() {
    return super.queryId("jbpm_processinstance_seq");
  }
}
