/*
 * Contract for exporting the metadata of one title to a file path.
 */
package com.sysavio.workflow.log.metadata;

public interface IMetadataExplorer {

	public void exportMetadata(String titleId, String metadataFilePath);
}
