package com.sysavio.workflow.resourcemanager.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class ResourceTest {

    @Test
    public void resourceWithoutOperationalStateSurvivesSerialization() throws Exception {
        Resource resource = new Resource(3);
        resource.setOperationalState(null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(resource);
        out.close();

        Resource read = (Resource) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertNull(read.getOperationalState());
        assertEquals(ResourceState.ONLINE, read.getAdministrationState());
    }
}
