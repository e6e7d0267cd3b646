/*
 * Wraps asset properties in one properties object for JSON. Each string constructor hands its
 * arguments to the matching PutAssetRequestProperties constructor, so fields that constructor does
 * not take stay null and are left out of the output.
 */
package com.sysavio.workflow.device.mkio.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude( JsonInclude.Include.NON_NULL )
@JsonIgnoreProperties( ignoreUnknown = true )
public class PutAssetRequest 
{
	private PutAssetRequestProperties properties;
	
	public PutAssetRequest() {}
	/**
	 * Argument order here is storage account, container, subPath, deletion policy, while the
	 * eight-argument form below takes container last, so moving a call between the two needs care.
	 */
	public PutAssetRequest(String storageAccountName, String container, String subPath, String containerDeletionPolicy) {
		this.properties = new PutAssetRequestProperties(storageAccountName, container, subPath, containerDeletionPolicy);
	}
	public PutAssetRequest(String storageAccountName, String description, String alternateId, String assetId,
			String encryptionScope, String storageEncryptionFormat, String containerDeletionPolicy, String container)
	{
		this.properties = new PutAssetRequestProperties(storageAccountName, description, alternateId, assetId,
				encryptionScope, storageEncryptionFormat, containerDeletionPolicy, container);
	}

	/**
	 * Stores the given object without copying it; passing null leaves properties null, and the
	 * request then serializes as an empty object.
	 */
	public PutAssetRequest(PutAssetRequestProperties properties) {
		this.properties = properties;
	}
	public PutAssetRequestProperties getProperties()
	{
		return properties;
	}

	public void setProperties(PutAssetRequestProperties properties)
	{
		this.properties = properties;
	}
}
