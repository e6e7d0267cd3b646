/*
 * Tests InternalResourceService.needsResource against a mocked ResourceManagement reached through
 * a statically mocked ServiceRegistry. Setup runs once for the class. The stubbed system id "4"
 * maps to resource type 1, whose groups are 3 and 4; the group list overall holds 1 (allocatable)
 * and 2 (not allocatable). The tests expect false for groups 3 and 4 and for group 2, true for
 * group 1 and for the unknown id 6, false after add, and true again after remove. Because one
 * started instance is shared by every test, ids passed to add (5, 7) are kept apart from the ids
 * other tests check.
 */
package com.sysavio.workflow.unit.test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.util.resource.InternalResourceService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

/**
 * Unit tests for {@link InternalResourceService}.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest(ServiceRegistry.class)
public class InternalResourceServiceUnitTest {

    private static ServiceRegistry registry;

    private static ResourceManagement resourceManagement;

    /**
     * Holds the single system id the service is built with.
     */
    private static Collection<String> systemIds = new ArrayList<String>();

    private static InternalResourceService internalResourceService;

    /**
     * This and the next four are resource group ids; the ids returned by the stubs below are taken
     * from these.
     */
    private static int RG_ALLOCATABLE_TRUE = 1;

    private static int RG_ALLOCATABLE_FALSE = 2;

    private static int RG1_RESOURCETYPE_ALLOCATION_DISABLED = 3;

    private static int RG2_RESOURCETYPE_ALLOCATION_DISABLED = 4;

    /**
     * Appears in neither stubbed group list.
     */
    private static int RG_DOES_NOT_EXIST = 6;

    /**
     * A system id string; it is unrelated to group id 4.
     */
    private static String SYSTEM_ID = "4";

    @BeforeClass
    public static void setup() throws Exception {
        registry = mock(ServiceRegistry.class);
        // After mockStatic, every static method of ServiceRegistry returns a default unless
        // stubbed; only getDefault is stubbed here.
        PowerMockito.mockStatic(ServiceRegistry.class);
        when(ServiceRegistry.getDefault()).thenReturn(registry);

        resourceManagement = (ResourceManagement) PowerMockito.mock(ResourceManagement.class);

        when(registry.lookup(ResourceManagement.class)).thenReturn(resourceManagement);

        List<ResourceGroup> groupsByType = new ArrayList<ResourceGroup>();
        groupsByType.add(getGroup1ByType());
        groupsByType.add(getGroup2ByType());

        // Type id 1 links to the getResourceGroupsByResourceType(1) stub below, so changing one
        // needs the other changed too.
        when(resourceManagement.getResourceTypeBySystemId(SYSTEM_ID)).thenReturn(getAllocationDisabledResourceType());

        when(resourceManagement.getResourceGroupsByResourceType(1)).thenReturn(groupsByType);

        List<ResourceGroup> groups = new ArrayList<ResourceGroup>();
        groups.add(getIsAllocatableResourceGroup());
        groups.add(getNonAllocatableResourceGroup());
        when(resourceManagement.getAllResourceGroups()).thenReturn(groups);

        systemIds.add(SYSTEM_ID);
        // All stubs are registered before construction and start, so any lookups those calls make
        // already see the mocks.
        internalResourceService = new InternalResourceService(systemIds);
        internalResourceService.start();

    }

    @AfterClass
    public static void cleanup() {
        // Stops the one instance shared by all tests.
        internalResourceService.stop();

    }

    @Test
    public void testNeedsResourceWhenResourceTypeHasAllocationDisabled() throws Exception {

        assertFalse(internalResourceService.needsResource(RG1_RESOURCETYPE_ALLOCATION_DISABLED));
        assertFalse(internalResourceService.needsResource(RG2_RESOURCETYPE_ALLOCATION_DISABLED));
        // An id in neither stubbed list is expected to need a resource.
        assertTrue(internalResourceService.needsResource(RG_DOES_NOT_EXIST));
    }

    @Test
    public void testNeedsResourceWhenGroupIsAllocatable() throws Exception {

        assertTrue(internalResourceService.needsResource(RG_ALLOCATABLE_TRUE));
    }

    @Test
    public void testNeedsResourceWhenGroupIsNotAllocatable() throws Exception {

        assertFalse(internalResourceService.needsResource(RG_ALLOCATABLE_FALSE));
    }

    @Test
    public void testNeedsResourceWhenAddIsCalled() throws Exception {
        // The shared instance keeps 5 added for the rest of the run. No other test checks 5, so
        // test order does not matter.
        internalResourceService.add(5l);
        assertFalse(internalResourceService.needsResource(5l));
        assertTrue(internalResourceService.needsResource(RG_ALLOCATABLE_TRUE));
        assertFalse(internalResourceService.needsResource(RG_ALLOCATABLE_FALSE));
        assertFalse(internalResourceService.needsResource(RG1_RESOURCETYPE_ALLOCATION_DISABLED));
        assertFalse(internalResourceService.needsResource(RG2_RESOURCETYPE_ALLOCATION_DISABLED));
        assertTrue(internalResourceService.needsResource(RG_DOES_NOT_EXIST));

    }

    @Test
    public void testNeedsResourceWhenRemoveIsCalled() throws Exception {
        internalResourceService.add(7l);
        assertFalse(internalResourceService.needsResource(7l));
        internalResourceService.remove(7l);
        // After removal, 7 behaves like the unknown id 6 again.
        assertTrue(internalResourceService.needsResource(7l));
        assertTrue(internalResourceService.needsResource(RG_ALLOCATABLE_TRUE));
        assertFalse(internalResourceService.needsResource(RG_ALLOCATABLE_FALSE));
        assertFalse(internalResourceService.needsResource(RG1_RESOURCETYPE_ALLOCATION_DISABLED));
        assertFalse(internalResourceService.needsResource(RG2_RESOURCETYPE_ALLOCATION_DISABLED));
        assertTrue(internalResourceService.needsResource(RG_DOES_NOT_EXIST));

    }

    private static ResourceType getAllocationDisabledResourceType() {
        ResourceType resourceType = new ResourceType();
        resourceType.setSystemId(SYSTEM_ID);
        resourceType.setName("Allocation Disabled");
        resourceType.setId(1l);
        return resourceType;
    }

    private static ResourceGroup getIsAllocatableResourceGroup() {
        ResourceGroup group = new ResourceGroup(RG_ALLOCATABLE_TRUE);
        group.setAllocatable(true);
        group.setName("Allocatable Group");
        return group;
    }

    private static ResourceGroup getNonAllocatableResourceGroup() {
        ResourceGroup group = new ResourceGroup(RG_ALLOCATABLE_FALSE);
        group.setAllocatable(false);
        group.setName("Non Allocatable Group");
        return group;
    }

    private static ResourceGroup getGroup1ByType() {
        // No allocatable flag is set on this group. The tests expect false for it because it is
        // returned for the system id's resource type.
        ResourceGroup group = new ResourceGroup(RG1_RESOURCETYPE_ALLOCATION_DISABLED);
        group.setName("Group1 Assoicated with SystemId" + SYSTEM_ID);
        return group;
    }

    private static ResourceGroup getGroup2ByType() {
        ResourceGroup group = new ResourceGroup(RG2_RESOURCETYPE_ALLOCATION_DISABLED);
        group.setName("Group2 Assoicated with SystemId" + SYSTEM_ID);
        return group;
    }
}
