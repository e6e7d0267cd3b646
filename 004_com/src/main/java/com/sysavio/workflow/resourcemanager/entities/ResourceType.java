/*
 * Describes a kind of resource: a system identifier, a name, and the connection types used for
 * normal access and for heartbeat checks. Each connection type is held both as a
 * ResourceConnectionType and as its numeric id. The package-private id setters resolve ids through
 * ResourceConnectionType.getById and then call the public setters, so whichever side is written,
 * the other follows. Identity follows the same id-or-identity rule as the other entities.
 */
package com.sysavio.workflow.resourcemanager.entities;

public class ResourceType implements ResourceEntity {

    private static final long serialVersionUID = -5418538352348619637L;

    /**
     * -1 marks a type with no assigned id.
     */
    private long id = -1;
    private String systemId;
    private String name;

    private ResourceConnectionType connectionType;
    /**
     * Starts null, like the connection type itself, until a setter runs.
     */
    private Integer connectionTypeId;

    private ResourceConnectionType heartbeatConnectionType;
    private Integer heartbeatConnectionTypeId;

    public ResourceType() {

    }

    public ResourceType(long resourceTypeId) {
        this.id = resourceTypeId;
    }

    public ResourceConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(ResourceConnectionType connectionType) {
        this.connectionType = connectionType;
        // Keeps the id in step with the enum; null clears both.
        this.connectionTypeId = connectionType != null ? Integer.valueOf(connectionType.getId()) : null;
    }

    Integer getConnectionTypeId() {
        return connectionTypeId;
    }

    void setConnectionTypeId(Integer id) {
        // An unknown id such as 9 resolves to null and clears both fields.
        setConnectionType(ResourceConnectionType.getById(id));
    }

    public ResourceConnectionType getHeartbeatConnectionType() {
        return heartbeatConnectionType;
    }

    public void setHeartbeatConnectionType(ResourceConnectionType heartbeatConnectionType) {
        this.heartbeatConnectionType = heartbeatConnectionType;
        this.heartbeatConnectionTypeId = heartbeatConnectionType != null ? Integer.valueOf(heartbeatConnectionType.getId()) : null;
    }

    Integer getHeartbeatConnectionTypeId() {
        return heartbeatConnectionTypeId;
    }

    void setHeartbeatConnectionTypeId(Integer id) {
        // Same resolution as the main connection type, applied to the heartbeat pair.
        this.setHeartbeatConnectionType(ResourceConnectionType.getById(id));
    }

    public long getId() {
        return this.id;
    }

    void setId(long id) {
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

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ResourceType) {
            ResourceType resObj = (ResourceType) obj;
            // Ids decide equality only when both types have one; otherwise the result is reference
            // equality.
            if (resObj.getId() != -1 && this.getId() != -1) {
                return (resObj.getId() == this.getId());
            } else {
                return super.equals(obj);
            }
        } else {
            return false;
        }
    }

    private static final int HASHCODE_MULTIPLICATION_FACTOR = 4;
    private static final int HASHCODE_ADDITION_FACTOR = 43;

    @Override
    public int hashCode() {
        // For example, id 3 gives 3*4+43 = 55.
        long hash = this.id * HASHCODE_MULTIPLICATION_FACTOR + HASHCODE_ADDITION_FACTOR;
        int hashCode = new Long(hash).hashCode();
        if (this.id == -1) {
            hashCode = super.hashCode();
        }
        return hashCode;
    }

    @Override
    public Object clone() {
        ResourceType clone = null;
        try {
            // A field-by-field copy is enough here: every field is a primitive, a String, an
            // Integer or an enum constant, and none of these can be changed in place.
            clone = (ResourceType) super.clone();

        } catch (CloneNotSupportedException cnse) {
        }
        return clone;
    }

}
