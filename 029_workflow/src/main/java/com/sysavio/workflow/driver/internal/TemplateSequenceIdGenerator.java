/*
 * Draws process definition ids from the jbpm_processdefinition_seq sequence through the inherited
 * query.
 */
package com.sysavio.workflow.driver.internal;

public class TemplateSequenceIdGenerator extends DBSequenceIdentityGenerator implements ISequenceIdGenerator {

    @Override
    public long queryId() {
        return super.queryId("jbpm_processdefinition_seq");
    }
}
