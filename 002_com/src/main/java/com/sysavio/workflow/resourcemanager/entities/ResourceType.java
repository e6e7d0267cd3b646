package com.sysavio.workflow.resourcemanager.entities;

/**
 * The properties of a resource type
 */
public class ResourceType implements ResourceEntity {
	private static final long serialVersionUID = -5418538352348619637L;

	private static final int HASHCODE_MULTIPLICATION_FACTOR = 4; 
	private static final int HASHCODE_ADDITION_FACTOR = 43;	
	
	/**
	 * -1 means not yet assigned. Until an id is set, equals and hashCode fall back to identity.
	 */
	private long id = -1L;
	private String systemId;
	private String name;
	private ResourceConnectionType connectionType;
	private Integer connectionTypeId;
	private ResourceConnectionType heartbeatConnectionType;
	private Integer heartbeatConnectionTypeId;
	private boolean pluginMissing = false;
	private boolean notLicensed = false;
	private boolean sendCreatedEvent = false;
	
	public ResourceType() {
	}

	public ResourceType(long resourceTypeId) {
		this.id = resourceTypeId;
	}
	
	/**
	 * Return the type of connection that is defined for this resource
	 */
	public ResourceConnectionType getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(ResourceConnectionType connectionType) {
		this.connectionType = connectionType;
		// Keeps the stored id in step with the object, so both getters always agree. Null clears
		// both.
		this.connectionTypeId = (connectionType != null) ? connectionType.getId() : null;
	}
	
	Integer getConnectionTypeId() {
		return connectionTypeId;
	}

	/**
	 * Package-private entry that takes only an id. It resolves the object through
	 * ResourceConnectionType.getById, and setConnectionType then derives the id from the resolved
	 * object.
	 */
	void setConnectionTypeId(Integer id) {
		this.setConnectionType(ResourceConnectionType.getById(id));
	}

	/** 
	 * Return the type of heartbeat connection type for this resource
	 */
	public ResourceConnectionType getHeartbeatConnectionType() {
		return heartbeatConnectionType;
	}

	public void setHeartbeatConnectionType(
			ResourceConnectionType heartbeatConnectionType) {
		this.heartbeatConnectionType = heartbeatConnectionType;
		this.heartbeatConnectionTypeId = (heartbeatConnectionType != null) ? heartbeatConnectionType.getId(): null;
	}	
	
	Integer getHeartbeatConnectionTypeId() {
		return heartbeatConnectionTypeId;
	}

	void setHeartbeatConnectionTypeId(Integer id) {
		this.setHeartbeatConnectionType(ResourceConnectionType.getById(id));
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * returns true if the plugin that provides this resource type is marked
	 * as missing.
	 */
	public boolean isPluginMissing() {
		return pluginMissing;
	}

	public void setPluginMissing(boolean pluginMissing) {
		this.pluginMissing = pluginMissing;
	}

	/**
	 * returns true if this resource type is marked as not licensed.
	 */
	public boolean isNotLicensed() {
		return notLicensed;
	}

	public void setNotLicensed(boolean notLicensed) {
		this.notLicensed = notLicensed;
	}

	/**
	 * Returns true if the technology for this resource type is available and
	 * can be used.
	 * 
	 * @return false if the plugin providing the technology for this resource
	 *         type is missing or if there is no license for this technology.
	 */
	public boolean isAvailable() {
		return !isNotLicensed() && !isPluginMissing();
	}
	
	/**
	 * Whether a resource created event should be sent for resources of this type.
	 */
	public boolean isSendCreatedEvent() {
		return sendCreatedEvent;
	}

	public void setSendCreatedEvent(boolean sendCreatedEvent) {
		this.sendCreatedEvent = sendCreatedEvent;
	}

	public boolean equals(Object obj) {
		if(obj instanceof ResourceType) {
			ResourceType resObj = (ResourceType)obj;
			// If either side has id -1, only the same instance is equal. Otherwise two types with
			// the same id are equal whatever their other fields.
			if(resObj.getId() == -1L || this.getId() == -1L) {
				return super.equals(obj);
			}
			return resObj.getId() == this.getId();
		}
		return false;
	}

	public int hashCode() {
		// For id 10: 10 * 4 + 43 = 83, so the hash is 83.
		long hash = (id * HASHCODE_MULTIPLICATION_FACTOR) + HASHCODE_ADDITION_FACTOR;
		int hashCode = (new Long(hash)).hashCode();
		if(id == -1L) {
			hashCode = super.hashCode();
		}
		return hashCode;		
	}
	
	public ResourceType clone() {
		ResourceType clone = null;
		try {
			// Shallow copy, so the connection type objects are shared with the original.
			clone = (ResourceType)super.clone();
		} catch(CloneNotSupportedException e) {}
		return clone;		
	}	

	public String toString() {
		// For id 7, name "x" and no systemId this gives "[7] x[null]".
		return "[" + this.getId() + "] " + this.getName() + "[" + this.getSystemId() + "]";
	}

}
