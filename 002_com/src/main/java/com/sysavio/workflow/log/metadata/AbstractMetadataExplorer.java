/*
 * Base for metadata explorers that keeps the server they work against; its export does nothing and
 * its node address is always "es".
 */
package com.sysavio.workflow.log.metadata;

import com.sysavio.workflow.core.CMSServer;

public abstract class AbstractMetadataExplorer implements IMetadataExplorer {
	
	protected CMSServer server = null;

	public AbstractMetadataExplorer(CMSServer server) {
		this.server = server;
	}

	@Override
	public void exportMetadata(String titleId, String metadataFilePath) {

	}
	
	protected String getESNodeIpAddr() {
		return "es";
	}
}
