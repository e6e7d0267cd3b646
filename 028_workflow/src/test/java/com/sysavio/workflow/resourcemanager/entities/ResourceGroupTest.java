package com.sysavio.workflow.resourcemanager.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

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

    @Test
    public void forbiddenAllocationSurvivesSerialization() throws Exception {
        ResourceGroup group = new ResourceGroup(1);
        group.setAllocationForbidden(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(group);
        out.close();

        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertTrue(((ResourceGroup) in.readObject()).isAllocationForbidden());
    }
}
