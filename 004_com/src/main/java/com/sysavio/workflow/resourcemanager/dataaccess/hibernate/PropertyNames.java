package com.sysavio.workflow.resourcemanager.dataaccess.hibernate;

/**
 * Property names for Hibernate Criteria queries. They must match the mapped Java properties. A
 * mismatch is only detected when the query runs. ResourceGroupHDAO also uses "queue.queuedItems",
 * "tokenId" and "resources" as literals, which must stay equal to the constants here.
 */
public final class PropertyNames
{
    /**
     * Holder for constants only; never instantiated.
     */
    private PropertyNames()
    {
    }

    /**
     * Contains the String representations of the property names for ResourceType entities for querying & additional
     * data access purposes. These constants are the names of the property in the Java implementation, NOT the columns
     * field names.
     */
    public static final class ResourceTypeProperties
    {
        /**
         * Private constructor used to prevent instantiation of this class.
         */
        private ResourceTypeProperties()
        {
        }

        /**
         * The property name for the <code>id</code> property of the <code>ResourceType</code> class.
         */
        public static final String ID = "id";

        /**
         * The property name for the <code>name</code> property of the <code>ResourceType</code> class.
         */
        public static final String NAME = "name";
    }

    /**
     * Contains the String representations of the property names for Resource entities for querying & additional data
     * access purposes. These constants are the names of the property in the Java implementation, NOT the columns field
     * names.
     */
    public static final class ResourceProperties
    {
        /**
         * Private constructor used to prevent instantiation of this class.
         */
        private ResourceProperties()
        {
        }

        /**
         * The property name for the <code>id</code> property of the <code>Resource</code> class.
         */
        public static final String ID = "id";

        /**
         * The property name for the <code>name</code> property of the <code>Resource</code> class.
         */
        public static final String NAME = "name";

        /**
         * The property name for the <code>connectionString</code> property of the <code>Resource</code> class.
         */
        public static final String CONNECTION_STRING = "connectionString";

        /**
         * The property name for the <code>maxConcurrentUsers</code> property of the <code>Resource</code> class.
         */
        public static final String MAX_CONCURRENT_USERS = "maxConcurrentUsers";

        /**
         * The property name for the <code>administrationState</code> property of the <code>Resource</code> class.
         */
        public static final String ADMINISTRATION_STATE = "administrationStateId";

        /**
         * The property name for the <code>operationalState</code> property of the <code>Resource</code> class.
         */
        public static final String OPERATIONAL_STATE = "operationalStateId";

        /**
         * The property name for the <code>heartbeatConnectionString</code> property of the <code>Resource</code> class.
         */
        public static final String HEARTBEAT_CONNECTION_STRING = "heartbeatConnectionString";

        /**
         * The property name for the <code>heartBeatFrequency</code> property of the <code>Resource</code> class.
         */
        public static final String HEARTBEAT_FREQUENCY = "heartbeatFrequency";

        /**
         * The property name for the <code>active</code> property of the <code>Resource</code> class.
         */
        public static final String ACTIVE = "active";

        /**
         * The property name for the <code>resourceType</code> property of the <code>Resource</code> class.
         */
        public static final String RESOURCE_TYPE = "resourceType";

        /**
         * The property name for the <code>resourceGroups</code> property of the <code>Resource</code> class.
         */
        public static final String RESOURCE_GROUPS = "resourceGroups";

        /**
         * The property name for the <code>users</code> property of the <code>Resource</code> class
         */
        public static final String RESOURCE_USERS = "users";
    }

    /**
     * Contains the String representations of the property names for ResourceGroup entities for querying & additional
     * data access purposes. These constants are the names of the property in the Java implementation, NOT the columns
     * field names.
     */
    public static final class ResourceGroupProperties
    {
        /**
         * Private constructor used to prevent instantiation of this class.
         */
        private ResourceGroupProperties()
        {
        }

        /**
         * The property name for the <code>id</code> property of the <code>ResourceGroup</code> class.
         */
        public static final String ID = "id";

        /**
         * The property name for the <code>name</code> property of the <code>ResourceGroup</code> class.
         */
        public static final String NAME = "name";

        /**
         * The property name for the <code>internallyAcquired</code> property of the <code>ResourceGroup</code> class.
         */
        public static final String INTERNALLY_ACQUIRED = "internallyAcquired";

        /**
         * The property name for the <code>resourceType</code> property of the <code>ResourceGroup</code> class.
         */
        public static final String RESOURCE_TYPE = "resourceType";

        /**
         * The property name for the <code>allocationStrategyDescriptor</code> property of the
         * <code>ResourceGroup</code> class.
         */
        public static final String ALLOCATION_STRATEGY_DESCRIPTOR = "allocationStrategyDescriptor";

        /**
         * The property path for the <code>queue.queuedItems</code> property of the
         * <code>ResourceGroup</code> class.
         */
        public static final String QUEUED_ITEMS = "queue.queuedItems";

        /**
         * The property name for the <code>resources</code> property of the
         * <code>ResourceGroup</code> class.
         */
        public static final String RESOURCES = "resources";
    }

    /**
     * Contains the String representations of the property names for ResourceUsageHistory entities for querying &
     * additional data access purposes. These constants are the names of the property in the Java implementation, NOT
     * the columns field names.
     */
    public static final class ResourceUsageHistoryProperties
    {
        /**
         * Private constructor used to prevent instantiation of this class.
         */
        private ResourceUsageHistoryProperties()
        {
        }

        /**
         * Identifier property of a ResourceUsageHistory entry.
         */
        public static final String ID = "id";

        /**
         * Property holding the id of the Resource a usage entry refers to.
         */
        public static final String RESOURCE_ID = "resourceId";

        /**
         * Property holding the node id recorded for a usage entry.
         */
        public static final String NODE_ID = "nodeId";

        /**
         * Property holding the process instance id recorded for a usage entry.
         */
        public static final String PROCESS_INSTANCE_ID = "processInstanceId";

        /**
         * Property holding when the usage started.
         */
        public static final String USAGE_START_TIME = "usageStartTime";

        /**
         * Property holding when the usage ended.
         */
        public static final String USAGE_END_TIME = "usageEndTime";
    }

    /**
     * Contains the String representations of the property names for ResourceGroupQueueItem entities for querying &
     * additional data access purposes. These constants are the names of the property in the Java implementation, NOT
     * the columns field names.
     */
    public static final class ResourceGroupQueueItemProperties
    {
        /**
         * Private constructor used to prevent instantiation of this class.
         */
        private ResourceGroupQueueItemProperties()
        {
        }

        /**
         * Identifier of a queue item; ResourceGroupHDAO.findByQueuedItem matches on it through
         * idEq.
         */
        public static final String ID = "id";

        /**
         * Must equal the "tokenId" literal that ResourceGroupHDAO.findByQueuedToken filters on.
         */
        public static final String TOKEN_ID = "tokenId";

        /**
         * Property holding when the item was queued.
         */
        public static final String QUEUED_DATE = "queuedDate";

        /**
         * Property holding the item's order number within the queue.
         */
        public static final String ORDER_NUMBER = "orderNumber";

        /**
         * Association from a queue item back to its owning ResourceGroup.
         */
        public static final String RESOURCE_GROUP = "resourceGroup";
    }
}
