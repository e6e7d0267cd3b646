package com.sysavio.workflow.resourcemanager.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ResourceGroupTest {

    @Test
    public void itemQueuedOnACloneStaysOffTheOriginal() {
        ResourceGroup group = new ResourceGroup(1);
        ResourceGroup clone = group.clone();

        clone.getQueue().add(new ResourceGroupQueueItem(7));

        assertEquals(0, group.getQueue().size());
        assertSame(clone, clone.getQueue().get(0).getResourceGroup());
    }
}
