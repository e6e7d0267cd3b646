/*
 * Loads a creator configuration resource that holds only constants and expects getVariables on the
 * shared reader to return an empty result.
 */
package com.sysavio.workflow.executionhandler.handlers;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorkOrderCreatorConfigReaderTest {

    @Test
    public void fileWithOnlyConstantsHasNoVariables() throws Exception {
        String file = "com/sysavio/workflow/executionhandler/handlers/constants-only-creator.xml";

        assertTrue(WorkOrderCreatorConfigReader.getInstance().getVariables(file).isEmpty());
    }
}
