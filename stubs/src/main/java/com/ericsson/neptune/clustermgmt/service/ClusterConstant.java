// Stand-in for com.ericsson.neptune.clustermgmt.service.ClusterConstant (Ericsson Neptune cluster-management
// library, not on any registry): where the metadata manager's cluster settings are, beside those of the other
// content-device services (/opt/sysavio/cms/conf/SERVICE/cluster.properties).
package com.ericsson.neptune.clustermgmt.service;

public final class ClusterConstant {

    public static final String CLUSTER_CONFIG_PATH = "/opt/sysavio/cms/conf/metadatamanager/cluster.properties";

    private ClusterConstant() {
    }
}
