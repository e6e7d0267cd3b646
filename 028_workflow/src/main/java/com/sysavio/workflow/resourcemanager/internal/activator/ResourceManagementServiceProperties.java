package com.sysavio.workflow.resourcemanager.internal.activator;

/**
 * The <code>ResourceManagementServiceProperties</code> class defines the 
 * properties that are utilized by the internal resource manager services
 * when they are being constructed and initialized.
 */
public final class ResourceManagementServiceProperties {
	/**
	 * Keys into the activator's property map. start() reads a Hibernate SessionFactory and two
	 * Integer limits.
	 */
	public static final String SESSION_FACTORY = "SessionFactory";
	public static final String SYSTEM_RESOURCE_LIMIT = "SystemResourceLimit";
	public static final String HUMAN_RESOURCE_LIMIT = "HumanResourceLimit";

	private ResourceManagementServiceProperties() {
		
	}
}
