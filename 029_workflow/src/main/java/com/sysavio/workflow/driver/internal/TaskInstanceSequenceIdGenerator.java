package com.sysavio.workflow.driver.internal;

/**
 * Generates task instance ids from the jbpm_taskinstance_seq database sequence.
 */
public class TaskInstanceSequenceIdGenerator extends DBSequenceIdentityGenerator implements ISequenceIdGenerator
{

	@Override
  public long queryId()
  {
	  // This name must match the database sequence exactly; the base class queries by it.
	  return super.queryId("jbpm_taskinstance_seq");
  }
}
