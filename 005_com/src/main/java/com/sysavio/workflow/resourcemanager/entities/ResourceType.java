package com.sysavio.workflow.resourcemanager.entities;

/**
 * Represents a configuration for a resource type.
 */
public class ResourceType implements ResourceEntity {
	
	/**
	 * Each connection type is stored with its id. The setters always write both together, and a
	 * null type gives a null id. Equal by id once assigned; -1 compares by identity.
	 */
	private static final long serialVersionUID = -5418538352348619637L;
	
	private long id = -1;
	private String systemId;
	private String name;
	private ResourceConnectionType connectionType;
	private Integer connectionTypeId;
	private ResourceConnectionType heartbeatConnectionType;
	private Integer heartbeatConnectionTypeId;
	
	private static final int HASHCODE_MULTIPLICATION_FACTOR = 4;
	private static final int HASHCODE_ADDITION_FACTOR = 43;
	
	/**
	 * Default constructor
	 */
	public ResourceType() {
		super();
	}
	
	/**
	 * Constructor taking in the ID of this resourceType
	 * 
	 * @param resourceTypeId is this objects database id.
	 */
	public ResourceType(long resourceTypeId) {
		this();
		this.id = resourceTypeId;
	}
	
	/**
	 * The kind of connection this endpoint supports.
	 * @return the connectionType
	 */
	public ResourceConnectionType getConnectionType() {
					
		return connectionType;
	}
	/**
	 * The kind of connection this endpoint supports.
	 * @param connectionType the connectionType to set
	 */
	public void setConnectionType(ResourceConnectionType connectionType) {

		this.connectionType = connectionType;	// set the connectionType 
		// Keeps connectionTypeId in step, which is why setConnectionTypeId routes through this
		// method.
		this.connectionTypeId = (connectionType != null ? Integer.valueOf(connectionType.getId()) : null);		// set the connectionTypeId
	}
	/**
	 * @return connectionTypeId
	 */
	Integer getConnectionTypeId() {
		return connectionTypeId;
	}
	/**
	 * Sets the connection type id. Calls setConnectionType internally to 
	 * set the related connection type object.
	 * 
	 * @param id the connection type id
	 */
	void setConnectionTypeId(Integer id) {
		// The stored id is re-derived from the looked-up object, so object and id cannot disagree.
		this.setConnectionType(ResourceConnectionType.getById(id));
	}
	/**
	 * Optionally, what kind of heartbeat connection this endpoint supports, if the 
	 * endpoint supports heartbeat monitoring.
	 * 
	 * @return heartbeatConnectionType
	 */
	public ResourceConnectionType getHeartbeatConnectionType() {
		return heartbeatConnectionType;
	}
	/**
	 * The kind of heartbeat connection this endpoint supports, if the endpoint supports
	 * heartbeat monitoring
	 * 
	 * @param heartbeatConnectionType the heartbeatConnectionType to set
	 */
	public void setHeartbeatConnectionType(
			ResourceConnectionType heartbeatConnectionType) {
		this.heartbeatConnectionType = heartbeatConnectionType;
		this.heartbeatConnectionTypeId = (heartbeatConnectionType != null ? Integer.valueOf(heartbeatConnectionType.getId()) : null);
	}
	/**
	 * @return heartbeatConnectionTypeId
	 */
	Integer getHeartbeatConnectionTypeId() {
		return heartbeatConnectionTypeId;
	}
	/**
	 * @param id the heartbeat connection type id
	 */
	void setHeartbeatConnectionTypeId(Integer id) {
		// Same pairing as setConnectionTypeId, for the heartbeat connection type.
		this.setHeartbeatConnectionType(ResourceConnectionType.getById(id));
	}
	/**
	 * ID of the resource type in the system.
	 * 
	 * @return id of the resource type
	 */
	public long getId() {
		return this.id;
	}

	/**
	 * Sets the id of the resource type.
	 * 
	 * @param id of the resource type
	 */
	void setId(long id) {
		this.id = id;
	}
	

	/**
	 * System id of the resource type.
	 * 
	 * @return systemId
	 */
	public String getSystemId() {
		return systemId;
	}

	/**
	 * System id of the resource type.
	 * 
	 * @param systemId to set for this resource type
	 */
	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}
	
	/**
	 * Name of the resource type.
	 * 
	 * @return name
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Name of the resource type.
	 * 
	 * @param userName name of the resource type
	 */
	public void setName(String userName) {
		this.name = userName;
	}
	

	/**
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ResourceType) {
			ResourceType resObj = (ResourceType) obj;
			if (resObj.getId() == -1 || getId() == -1) {
				return super.equals(obj);
			} else {
				if (resObj.getId() == getId()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// entities without an id fall back to the identity hash code
		long hash = HASHCODE_MULTIPLICATION_FACTOR * this.id + HASHCODE_ADDITION_FACTOR;
		// Worked example: id 3 gives 4 * 3 + 43 = 55.
		int hashCode = new Long(hash).hashCode();
		if (id == -1) {
			hashCode = super.hashCode();
		}
		return hashCode;
	}

	/**
	 *
	 *	Creates a clone or copy of this object
	 */
	@Override
	public Object clone() {
		ResourceType clone = null;
		try {
			// The copy is shallow: the clone shares its connection type objects and strings with
			// the original.
			clone = (ResourceType) super.clone();
		} catch (CloneNotSupportedException cne) {
			// Returns null instead of throwing when cloning is refused.
			clone = null;
		}
		return clone;
	};
}
