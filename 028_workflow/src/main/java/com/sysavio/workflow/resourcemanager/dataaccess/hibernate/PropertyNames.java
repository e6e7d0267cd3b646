package com.sysavio.workflow.resourcemanager.dataaccess.hibernate;

/**
 * Container class which holds static class definitions for Resource Manager entity attribute names.
 */
public final class PropertyNames
{
    /**
     * Private constructor to prevent instantiation of this utility class.
     */
    private PropertyNames()
    {
    }
    
    /**
     * Static class definition for ResourceType property names.
     */
    public static final class ResourceTypeProperties
    {
        /** Attribute name for ID. */
        public static final String ID = "id";
        /** Attribute name for Name. */
        public static final String NAME = "name";
        
        /**
         * Private constructor to prevent instantiation of this utility class.
         */
        private ResourceTypeProperties()
        {
        }
    }
    
    /**
     * Static class definition for Resource property names.
     */
    public static final class ResourceProperties
    {
        /** Attribute name for ID. */
        public static final String ID = "id";
        /** Attribute name for Name. */
        public static final String NAME = "name";
        /** Attribute name for ConnectionString. */
        public static final String CONNECTION_STRING = "connectionString";
        /** Attribute name for MaxConcurrentUsers. */
        public static final String MAX_CONCURRENT_USERS = "maxConcurrentUsers";
        /** Attribute name for AdministrationState. */
        public static final String ADMINISTRATION_STATE = "administrationStateId";
        /** Attribute name for OperationalState. */
        public static final String OPERATIONAL_STATE = "operationalStateId";
        /** Attribute name for HeartbeatConnectionString. */
        public static final String HEARTBEAT_CONNECTION_STRING = "heartbeatConnectionString";
        /** Attribute name for HeartbeatFrequency. */
        public static final String HEARTBEAT_FREQUENCY = "heartbeatFrequency";
        /** Attribute name for Active. */
        public static final String ACTIVE = "active";
        /** Attribute name for ResourceType. */
        public static final String RESOURCE_TYPE = "resourceType";
        /** Attribute name for ResourceGroups. */
        public static final String RESOURCE_GROUPS = "resourceGroups";
        /** Attribute name for UserName. */
        public static final String USER_NAME = "userName";
        
        /**
         * Private constructor to prevent instantiation of this utility class.
         */
        private ResourceProperties()
        {
        }
    }
    
    /**
     * Static class definition for ResourceGroup property names.
     */
    public static final class ResourceGroupProperties
    {
        /** Attribute name for ID. */
        public static final String ID = "id";
        /** Attribute name for Name. */
        public static final String NAME = "name";
        /** Attribute name for InternallyAcquired. */
        public static final String INTERNALLY_ACQUIRED = "internallyAcquired";
        /** Attribute name for ResourceType. */
        public static final String RESOURCE_TYPE = "resourceType";
        /** Attribute name for AllocationStrategyDescriptor. */
        public static final String ALLOCATION_STRATEGY_DESCRIPTOR = "allocationStrategyDescriptor";
        /** Attribute name for Resources. */
        public static final String RESOURCES = "resources";
        
        /**
         * Private constructor to prevent instantiation of this utility class.
         */
        private ResourceGroupProperties()
        {
        }
    }
}
