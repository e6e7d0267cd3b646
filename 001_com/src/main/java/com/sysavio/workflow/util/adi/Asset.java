package com.sysavio.workflow.util.adi;

/**
 * One asset of an ADI package, as ADI11Parser.extractAssets reads it from the AMS element of the
 * asset: its Asset_Class as the content type (e.g. movie, poster, preview) and its Asset_ID.
 */
public class Asset {

	private String contentType;

	private String assetId;

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getAssetId() {
		return assetId;
	}

	public void setAssetId(String assetId) {
		this.assetId = assetId;
	}

	@Override
	public String toString() {
		return contentType + ":" + assetId;
	}
}
