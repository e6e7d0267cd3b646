/*
 * Carries the settable fields of an asset as JSON through Jackson getters and setters. The two
 * constructors fill different sets: the eight-argument one sets every field except subPath, and
 * the four-argument one sets only storage account, container, subPath and deletion policy. Any
 * field left unset stays null and, under NON_NULL, is dropped from the JSON, so the output holds
 * only the values supplied. Setters can change any field after construction, whichever constructor
 * was used.
 */
package com.sysavio.workflow.device.mkio.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude( JsonInclude.Include.NON_NULL )
@JsonIgnoreProperties( ignoreUnknown = true )
public class PutAssetRequestProperties
{
	private String storageAccountName;
	private String description;
	private String alternateId;
	private	String assetId;
	private String encryptionScope;
	private String storageEncryptionFormat;
	private	String containerDeletionPolicy;
	private String container;
	/**
	 * Set only by the four-argument constructor or by setSubPath.
	 */
	private String subPath;

	public PutAssetRequestProperties() {}

	/**
	 * Example: new PutAssetRequestProperties("a", null, null, null, null, null, "p", "c")
	 * serializes with only storageAccountName, containerDeletionPolicy and container, because the
	 * null arguments are omitted.
	 */
	public PutAssetRequestProperties(String storageAccountName, String description, String alternateId, String assetId,
			String encryptionScope, String storageEncryptionFormat, String containerDeletionPolicy, String container)
	{
		this.storageAccountName = storageAccountName;
		this.description = description;
		this.alternateId = alternateId;
		this.assetId = assetId;
		this.encryptionScope = encryptionScope;
		this.storageEncryptionFormat = storageEncryptionFormat;
		this.containerDeletionPolicy = containerDeletionPolicy;
		this.container = container;
	}

	/**
	 * Parameter order differs from the other constructor, with container second and deletion
	 * policy last; description, alternateId, assetId, encryptionScope and storageEncryptionFormat
	 * stay null here.
	 */
	public PutAssetRequestProperties(String storageAccountName, String container, String subPath, String containerDeletionPolicy) {
		this.storageAccountName = storageAccountName;
		this.container = container;
		this.subPath = subPath;
		this.containerDeletionPolicy = containerDeletionPolicy;
	}

	public String getStorageAccountName()
	{
		return storageAccountName;
	}

	public void setStorageAccountName(String storageAccountName)
	{
		this.storageAccountName = storageAccountName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getAlternateId()
	{
		return alternateId;
	}

	public void setAlternateId(String alternateId)
	{
		this.alternateId = alternateId;
	}

	public String getAssetId()
	{
		return assetId;
	}

	public void setAssetId(String assetId)
	{
		this.assetId = assetId;
	}

	public String getEncryptionScope()
	{
		return encryptionScope;
	}

	public void setEncryptionScope(String encryptionScope)
	{
		this.encryptionScope = encryptionScope;
	}

	public String getStorageEncryptionFormat()
	{
		return storageEncryptionFormat;
	}

	public void setStorageEncryptionFormat(String storageEncryptionFormat)
	{
		this.storageEncryptionFormat = storageEncryptionFormat;
	}

	public String getContainerDeletionPolicy()
	{
		return containerDeletionPolicy;
	}

	public void setContainerDeletionPolicy(String containerDeletionPolicy)
	{
		this.containerDeletionPolicy = containerDeletionPolicy;
	}

	public String getContainer()
	{
		return container;
	}

	public void setContainer(String container)
	{
		this.container = container;
	}

	public String getSubPath() {
		return subPath;
	}

	/**
	 * Besides the four-argument constructor, this setter is the only way to fill subPath, which
	 * the eight-argument form leaves null.
	 */
	public void setSubPath(String subPath) {
		this.subPath = subPath;
	}
}
