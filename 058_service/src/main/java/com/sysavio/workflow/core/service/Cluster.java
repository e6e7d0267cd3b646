package com.sysavio.workflow.core.service;

/**
 * <p><b>DEPRECATED</b></p>
 *
 * @see com.ericsson.cms.neptune.cluster.service.IClusterService
 * @see com.sysavio.workflow.core.service.cluster.ClusterService
 */
@Deprecated
public final class Cluster { }
