/*
 * Round-trips a resource through Java serialization with its operational state cleared.
 */
package com.sysavio.workflow.resourcemanager.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.commons.lang3.SerializationUtils;
import org.junit.Test;

public class ResourceTest {

    @Test
    public void resourceWithoutOperationalStateSurvivesSerialization() {
        Resource resource = new Resource(3);
        resource.setOperationalState(null);
        Resource read = SerializationUtils.roundtrip(resource);
        assertNull(read.getOperationalState());
        // The test never sets this value, so ONLINE is what a new Resource starts with, and it
        // must survive the round trip.
        assertEquals(ResourceState.ONLINE, read.getAdministrationState());
    }
}
