/*
 * Tests that a cloned resource group has a queue of its own and that the allocation-forbidden flag
 * survives Java serialization.
 */
package com.sysavio.workflow.resourcemanager.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.apache.commons.lang3.SerializationUtils;
import org.junit.Test;

public class ResourceGroupTest {

    @Test
    public void itemQueuedOnACloneStaysOffTheOriginal() {
        ResourceGroup group = new ResourceGroup(1);
        ResourceGroup clone = group.clone();

        // Adding through the clone must not reach the original's queue, and the item's group is
        // expected to become the clone.
        clone.getQueue().add(new ResourceGroupQueueItem(7));

        assertEquals(0, group.getQueue().size());
        assertSame(clone, clone.getQueue().get(0).getResourceGroup());
    }

    @Test
    public void forbiddenAllocationSurvivesSerialization() {
        ResourceGroup group = new ResourceGroup(1);
        group.setAllocationForbidden(true);
        assertTrue(SerializationUtils.roundtrip(group).isAllocationForbidden());
    }
}
