/*
 * Mutable holder for thirteen string settings that describe one provisioning run: AMS server
 * address and port, FTP server and login, package directory, two ADI version labels, and provider
 * and package identifiers. Values are stored exactly as given, with no parsing, defaults or
 * checks, so null and malformed text reach whatever reads them.
 */
package com.sysavio.amsadi;

public class ProvisionProfile {
	
	private String amsServerIP;
	/**
	 * Kept as text, not a number; nothing here checks that it holds a valid port, so "5000" and
	 * "abc" are accepted alike.
	 */
	private String amsPort;
	private String ftpServerIP;
	private String ftpUsername;
	private String ftpPassword;
	private String packagedir;
	private String adiVersion;
	private String adiVODSpecVersion;
	private String uniqueProviderId;
	private String packageAssetId;
	private String providerName;
	private String packageType;
	private String packageName;
	
	/**
	 * Leaves every field null; each value needed later has to be filled in through its setter.
	 */
	public ProvisionProfile() {
	}
	
	/**
	 * All thirteen parameters are Strings, so arguments passed in the wrong order still compile
	 * and are silently stored in the wrong fields; callers must follow this exact order.
	 */
	public ProvisionProfile(String amsServerIP, String amsPort,
			String ftpServerIP, String ftpUsername, String ftpPassword,
			String packagedir, String adiVersion, String adiVODSpecVersion,
			String uniqueProviderId, String packageAssetId,
			String providerName, String packageType, String packageName) {
		this.amsServerIP = amsServerIP;
		this.amsPort = amsPort;
		this.ftpServerIP = ftpServerIP;
		this.ftpUsername = ftpUsername;
		this.ftpPassword = ftpPassword;
		this.packagedir = packagedir;
		this.adiVersion = adiVersion;
		this.adiVODSpecVersion = adiVODSpecVersion;
		this.uniqueProviderId = uniqueProviderId;
		this.packageAssetId = packageAssetId;
		this.providerName = providerName;
		this.packageType = packageType;
		this.packageName = packageName;
	}
	public String getAdiVersion() {
		return adiVersion;
	}
	public void setAdiVersion(String adiVersion) {
		this.adiVersion = adiVersion;
	}
	public String getAdiVODSpecVersion() {
		return adiVODSpecVersion;
	}
	public void setAdiVODSpecVersion(String adiVODSpecVersion) {
		this.adiVODSpecVersion = adiVODSpecVersion;
	}
	public String getAmsPort() {
		return amsPort;
	}

	public void setAmsPort(String amsPort) {
		this.amsPort = amsPort;
	}

	public String getAmsServerIP() {
		return amsServerIP;
	}
	public void setAmsServerIP(String amsServerIP) {
		this.amsServerIP = amsServerIP;
	}
	public String getFtpPassword() {
		return ftpPassword;
	}
	public void setFtpPassword(String ftpPassword) {
		this.ftpPassword = ftpPassword;
	}
	public String getFtpServerIP() {
		return ftpServerIP;
	}
	public void setFtpServerIP(String ftpServerIP) {
		this.ftpServerIP = ftpServerIP;
	}
	public String getFtpUsername() {
		return ftpUsername;
	}
	public void setFtpUsername(String ftpUsername) {
		this.ftpUsername = ftpUsername;
	}
	public String getPackageAssetId() {
		return packageAssetId;
	}
	public void setPackageAssetId(String packageAssetId) {
		this.packageAssetId = packageAssetId;
	}
	public String getPackagedir() {
		return packagedir;
	}
	/**
	 * Stored as given, with no separator or trailing-slash handling.
	 */
	public void setPackagedir(String packagedir) {
		this.packagedir = packagedir;
	}
	public String getPackageName() {
		return packageName;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	public String getPackageType() {
		return packageType;
	}
	public void setPackageType(String packageType) {
		this.packageType = packageType;
	}
	
	public String getProviderName() {
		return providerName;
	}
	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}
	/**
	 * May be null, for example when the full constructor receives null for it.
	 */
	public String getUniqueProviderId() {
		return uniqueProviderId;
	}
	public void setUniqueProviderId(String uniqueProviderId) {
		this.uniqueProviderId = uniqueProviderId;
	}

}
