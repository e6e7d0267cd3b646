/*
 * Picks a metadata explorer from the server's platform.
 */
package com.sysavio.workflow.log.metadata;

import com.sysavio.workflow.core.CMSPlatform;
import com.sysavio.workflow.core.CMSServer;

public final class MetadataExplorerUtilities {

	public static IMetadataExplorer getMetadataExplorer(CMSServer server) {
		CMSPlatform platform = server.getPlatform();
		IMetadataExplorer explorer = null;
		switch (platform) {
		// CMS_3_1 has no explorer, so callers get null and must check for it; every other platform
		// gets an ESMetadataExplorer.
		case CMS_3_1:
			break;
		default:
			explorer = new ESMetadataExplorer(server);
			break;
		}

		return explorer;
	}
}
