/*
 * Checks the static resource group validator on descriptors built in memory: once with every
 * required field and no clash, and once with every check failing.
 */
package com.sysavio.workflow.pluginmanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sysavio.workflow.pluginmanager.entities.FailureDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceGroupDescriptor;

import org.junit.Test;

/**
 * A resource group plugin is accepted only with a two character system id, a name, an access
 * level and the isInternallyAcquired flag; a duplicate name is refused.
 */
public class ResourceGroupPluginValidatorTest {

	/**
	 * Sets the plugin id, extension id and name the tests share. The system id, access level and
	 * flag vary per test.
	 */
	private ResourceGroupDescriptor descriptor(String systemId, String accessLevel, Boolean internal) {
		ResourceGroupDescriptor descriptor = new ResourceGroupDescriptor();
		descriptor.setPluginId("com.example.group");
		descriptor.setExtensionId("transcoders");
		descriptor.setSystemId(systemId);
		descriptor.setName("Transcoders");
		descriptor.setAccessLevel(accessLevel);
		descriptor.setIsInternallyAcquired(internal);
		return descriptor;
	}

	@Test
	public void validDescriptorIsAccepted() {
		// Null means no failure. Passing false here and true in the next test decides whether the
		// already-defined message is added.
		assertNull(ResourceGroupPluginValidator.validateDescriptor(descriptor("T1", "Public", Boolean.FALSE), false));
	}

	@Test
	public void invalidDescriptorReportsEveryFailure() {
		FailureDescriptor failure = ResourceGroupPluginValidator.validateDescriptor(descriptor("T12", null, null), true);

		// The failure takes the system id as its id and copies the plugin id.
		assertEquals("T12", failure.getId());
		assertEquals("com.example.group", failure.getPluginId());
		// Duplicate, system id, access level and flag give four messages, with the duplicate one
		// first.
		assertEquals(4, failure.getErrorMessages().size());
		assertTrue(failure.getErrorMessages().get(0).contains("already defined"));
		assertTrue(failure.getErrorMessages().get(1).startsWith("System ID must be exactly 2 characters"));
	}
}
