/*
 * Holds the connection settings of one CMS server, bound through its fields to the server element
 * of the saved configuration XML. Getters for FTP, application and database credentials fall back
 * to fixed defaults when a value is null or empty. The version is read once from the live server
 * over SFTP on the first getVersion call, and when no platform is set it is derived from that
 * version. When only a virtual address is known, the application, database and search-engine
 * addresses can be looked up over SSH by node name.
 */
package com.sysavio.workflow.core;

import com.jcraft.jsch.ChannelSftp;
import com.sysavio.workflow.tools.SftpHelper;
import com.sysavio.workflow.tools.SshUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.log4j.Logger;

/**
 * This class stands for one CMS server
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "server")
public class CMSServer {

	private static Logger logger = Logger.getLogger(CMSServer.class);

	@XmlElement(name = "name")
	private String name;

	@XmlAttribute(name = "version")
	private float version;

	/**
	 * Not written to XML; after a load from file only the version attribute is set, and
	 * getPlatform derives the platform from it.
	 */
	@XmlTransient
	private CMSPlatform platform;
	
	@XmlElement(name = "vipaddress")
	private String vipAddr;
	
	@XmlElement(name = "appaddress")
	private String appIpAddr;

	@XmlElement(name = "dbaddress")
	private String dbIpAddr;

	@XmlElement(name = "esaddress")
	private String esIpAddr;

	@XmlElement(name = "ftpUser")
	private String ftpUser;

	@XmlElement(name = "ftpPassword")
	private String ftpPassword;

	@XmlElement(name = "username")
	private String appSrvUser;

	@XmlElement(name = "password")
	private String appSrvPassword;

	@XmlElement(name = "dbusername")
	private String dbSrvUser;

	@XmlElement(name = "dbpassword")
	private String dbSrvPassword;
	
	@XmlElement(name = "portalUser")
	private String portalUser;
	
	@XmlElement(name = "portalPassword")
	private String portalPassword;
	
	/**
	 * Set before the first online lookup, so the SFTP read is tried at most once per instance,
	 * even when it fails.
	 */
	@XmlTransient
	private boolean verionFlag = false;
	
	/**
	 * Marker in product.properties; the three characters after it are taken as the version.
	 */
	@XmlTransient
	private String CMS_VERSION_KEY = "product.version=";

	/**
	 * Used by JAXB when reading XML; portal credentials default to "admin" because the XML may
	 * leave them out.
	 */
	private CMSServer() {
		this.portalUser = "admin";
		this.portalPassword = "admin";
	}

	public CMSServer(String name, String vip, String appIp, String dbIp,
			String esIp, String appUser, String appPassword, String dbUser,
			String dbPasswd, CMSPlatform platform) {
		this.name = name;
		this.platform = platform;
		this.version = platform.getCmsVersion();
		this.vipAddr = vip;
		this.appIpAddr = appIp;
		this.dbIpAddr = dbIp;
		this.esIpAddr = esIp;
		this.appSrvUser = appUser;
		this.appSrvPassword = appPassword;
		this.dbSrvUser = dbUser;
		this.dbSrvPassword = dbPasswd;
		this.portalUser = "admin";
		this.portalPassword = "admin";
	}
	
	public CMSServer(String name, String vip, String appIp, String dbIp,
			String esIp, String appUser, String appPassword, String dbUser,
			String dbPasswd, String portalUser, String portalPassword, CMSPlatform platform) {
		this(name, vip, appIp, dbIp, esIp, appUser, appPassword, dbUser, dbPasswd, platform);
		// Empty portal values fall back to "admin", so the shorter constructor, which passes "",
		// ends up with admin for both.
		this.portalUser = portalUser.isEmpty() ? "admin" : portalUser;
		this.portalPassword = portalPassword.isEmpty() ? "admin" : portalPassword;
	}

	public CMSServer(String name, String vip, String appIp, String dbIp,
			String user, String password, CMSPlatform platform) {
		// Passes "" for the search-engine address, the database user and password and the portal
		// credentials, so the database getters return their defaults.
		this(name, vip, appIp, dbIp, "", user, password, "", "", "", "", platform);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAppIpAddr() {
		return appIpAddr;
	}

	public void setAppIpAddr(String appIpAddr) {
		this.appIpAddr = appIpAddr;
	}

	public String getDbIpAddr() {
		return dbIpAddr;
	}

	public void setDbIpAddr(String dbIpAddr) {
		this.dbIpAddr = dbIpAddr;
	}

	public String getEsIpAddr() {
		return esIpAddr;
	}

	public void setEsIpAddr(String esIpAddr) {
		this.esIpAddr = esIpAddr;
	}

	/**
	 * A null or empty value falls back to "cms"; the application and database credential getters
	 * follow the same pattern with their own defaults.
	 */
	public String getFtpUser() {
		return ftpUser == null || ftpUser.isEmpty() ? "cms" : ftpUser;
	}

	public void setFtpUser(String ftpUser) {
		this.ftpUser = ftpUser;
	}

	public String getFtpPassword() {
		return ftpPassword == null || ftpPassword.isEmpty() ? "CHANGE_ME_FTP_PASSWORD"
				: ftpPassword;
	}

	public void setFtpPassword(String ftpPassword) {
		this.ftpPassword = ftpPassword;
	}

	public String getAppSrvUser() {
		return appSrvUser == null || appSrvUser.isEmpty() ? "root" : appSrvUser;
	}

	public void setAppSrvUser(String appSrvUser) {
		this.appSrvUser = appSrvUser;
	}

	public String getAppSrvPassword() {
		return appSrvPassword == null || appSrvPassword.isEmpty() ? "CHANGE_ME_APP_PASSWORD"
				: appSrvPassword;
	}

	public void setAppSrvPassword(String appSrvPassword) {
		this.appSrvPassword = appSrvPassword;
	}

	public float getVersion() {
		// May contact the server over SFTP on the first call; later calls return the stored value.
		checkOnlineVersion();
		return version;
	}

	public void setVersion(float version) {
		this.version = version;
	}

	public CMSPlatform getPlatform() {
		if (platform == null) {
			try {
				// Maps the version to a constant name, e.g. 5.1 gives "5.1" and then "CMS_5_1";
				// this result is not stored, so each call repeats the lookup and may call
				// getVersion again.
				CMSPlatform platform = CMSPlatform.valueOf("CMS_"
						+ String.valueOf(this.getVersion()).replace(".", "_"));
				return platform;
			} catch (IllegalArgumentException e) {
				// A version with no matching constant falls back to CMS_8_0, built from its
				// printed form "8.0"; unlike the match above, this choice is stored.
				this.platform = CMSPlatform.valueOf("CMS_"
						+ String.valueOf(CMSPlatform.CMS_8_0).replace(".", "_"));
				return this.platform;
			} catch (Exception e) {
				return null;
			}
		}
		return platform;
	}

	public void setPlatform(CMSPlatform platform) {
		this.platform = platform;
		// Keeps the version in step with the platform, and the version is what goes to XML.
		this.setVersion(platform.getCmsVersion());
	}

	public String getDbSrvUser() {
		return dbSrvUser == null || dbSrvUser.isEmpty() ? "wfs" : dbSrvUser;
	}

	public void setDbSrvUser(String dbSrvUser) {
		this.dbSrvUser = dbSrvUser;
	}

	public String getDbSrvPassword() {
		return dbSrvPassword == null || dbSrvPassword.isEmpty() ? "CHANGE_ME_DB_PASSWORD"
				: dbSrvPassword;
	}

	public void setDbSrvPassword(String dbSrvPassword) {
		this.dbSrvPassword = dbSrvPassword;
	}
	
	public String getPortalUser() {
		return portalUser;
	}

	public void setPortalUser(String portalUser) {
		this.portalUser = portalUser;
	}

	public String getPortalPassword() {
		return portalPassword;
	}

	public void setPortalPassword(String portalPassword) {
		this.portalPassword = portalPassword;
	}

	public String getVipAddr() {
		return vipAddr;
	}

	public void setVipAddr(String vipAddr) {
		this.vipAddr = vipAddr;
	}

	@Override
	public String toString() {
		StringBuilder strb = new StringBuilder();
		// Calls getPlatform, so printing may trigger the one-time online version check.
		strb.append("name:").append(this.getName()).append("{\n")
				.append("platform: ").append(this.getPlatform()).append(",\n")
				.append("APP Addr: ").append(this.getAppIpAddr()).append(",\n")
				.append("appUser: ").append(this.getAppSrvUser()).append(",\n")
				.append("appPassword: ").append(this.getAppSrvPassword())
				.append(",\n").append("DB Addr: ")
				.append(this.getDbIpAddr()).append(",\n")
				.append("DbUser: ").append(this.getDbSrvUser()).append(",\n")
				.append("DbPassword: ").append(this.getDbSrvPassword())
				.append(",\n").append("FtpUser: ").append(this.getFtpUser())
				.append(",\n").append("FtpPassword: ")
				.append(this.getFtpPassword()).append(",\n").append("}");
		return strb.toString();
	}
	
	/**
	 * reads the CMS version from the server's product.properties once
	 */
	private void checkOnlineVersion(){
		if (!verionFlag) {
			verionFlag = true;
			String host = "";
			// When present, the virtual address replaces the application address because it is
			// checked last.
			if(!isEmpty(appIpAddr)){
				host = appIpAddr;
			}
			if (!isEmpty(vipAddr)){
				host = vipAddr;
			}
			int port = 22;
			// The SFTP login on port 22 uses the FTP credentials, including their defaults.
			String username = this.getFtpUser();
			String password = this.getFtpPassword();
			SftpHelper sftp = new SftpHelper() {
				
				@Override
				protected void doSftp(ChannelSftp channel) {
					String remoteDir = "/opt/sysavio/cms/";
					String fileName = "product.properties";
					chgDir(remoteDir, channel);
					String fileContent = readFile(fileName, channel);
					// lastIndexOf finds the final occurrence of the key; only a match after the
					// first character of the file counts.
					int index = fileContent.lastIndexOf(CMS_VERSION_KEY);
					if (index > 0){
						// Takes exactly three characters, e.g. "product.version=7.2.1" yields
						// "7.2", which Float.valueOf parses as 7.2.
						String onlineVersion = fileContent.substring(index
								+ CMS_VERSION_KEY.length(), index
								+ CMS_VERSION_KEY.length() + 3);
						// Writes the field of the enclosing server, so getVersion returns the new
						// value once sftp has finished.
						version = Float.valueOf(onlineVersion);
						CMSServer.logger.info("version now is " + version);
					}else{
						CMSServer.logger.info("cannot read the value of CMS version");
					}
				}
			};
			try {
				sftp.sftp(host, port, username, password);
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
		}
	}
	
	/**
	 * Strings made only of whitespace count as empty.
	 */
	public boolean isEmpty (String str){
		if (str == null || str.trim().isEmpty()) {
			return true;
		}
		return false;
	}
	
	public boolean needresolveIpsByVip(){
		boolean flag = false;
		// Returns false when all three addresses are present, true when some are missing but a
		// virtual address exists, and false with an error log when neither is available.
		if (!isEmpty(this.appIpAddr) && !isEmpty(this.dbIpAddr)
				&& !isEmpty(this.esIpAddr)){
			return flag;
		} else if (!isEmpty(this.vipAddr)){
			logger.error("app, db, or es is missing, trying to get ip by vip...");
			flag = true;
		} else{
			flag = false;
			logger.error("Missing params!\nPlease update server configuration file!\n"
					+ "Either provide a set of ips of app, db and es "
					+ "or just provide a vip, ");
		}
		return flag;
	}
	/**
	 * remove all whitespace from the ip
	 * @param ip
	 * @return
	 */
	public String trim(String ip){
		 if(ip != null){  
	            // The first alternative already matches any run of whitespace, so spaces, tabs and
	            // line breaks are all removed; null is returned unchanged.
	            Pattern p = Pattern.compile("\\s*|\t|\r|\n");  
	            Matcher m = p.matcher(ip);  
	            ip = m.replaceAll("");  
	        } 
		 return ip;
	}
	/**
	 * get 3 ips: app, db, es
	 */
	public void resolveIpsByVip(){
		// Nothing changes unless needresolveIpsByVip returns true; then all three addresses are
		// overwritten, even those already set.
		if (!this.needresolveIpsByVip()){
			return;
		}
		this.appIpAddr = getIpByNodeName("app1-pub");
		this.esIpAddr = getIpByNodeName("es1-pub");
		this.dbIpAddr = getIpByNodeName("db1-pub");
	}
	/**
	 * get specific ip via node name, like: app1-pub, etc
	 * @param nodeName
	 * @return
	 */
	public String getIpByNodeName(String nodeName){
		String ip = null;
		// The last field of the remote host lookup's output is taken as the address.
		String command = "host %s |awk '{print $NF}'";
    	try{
    		// Logs in to the virtual address with the raw application credential fields, not the
    		// getters that supply defaults.
    		SshUtils sshUtils = new SshUtils(vipAddr, this.appSrvUser, this.appSrvPassword);
    		sshUtils.connect();
    		// quote the node name so it is passed to the remote shell as a single argument
    		String quotedNodeName = nodeName == null ? "''"
    				: "'" + nodeName.replace("'", "'\\''") + "'";
    		ip = sshUtils.doCommand(String.format(command, quotedNodeName));
    		sshUtils.disconnect();
    	}catch(Exception e){
    	   // On any failure ip stays null, and trim then returns null.
    	   e.printStackTrace();
    	}
    	return trim(ip);
	}
	
	/**
	 * test 
	 * @param args
	 */
	public static void main(String[] args) {
		// Manual check that builds a server from a virtual address given by the cms.host property,
		// reads its version and resolves the three addresses.
		CMSServer cmsServer = new CMSServer();
		cmsServer.setVipAddr(System.getProperty("cms.host", "localhost"));
		cmsServer.setAppSrvUser("root");
		cmsServer.setAppSrvPassword("CHANGE_ME_APP_PASSWORD");
		cmsServer.checkOnlineVersion();
		cmsServer.resolveIpsByVip();
		System.out.print(cmsServer.getAppIpAddr());
		System.out.print(cmsServer.getDbIpAddr());
		System.out.print(cmsServer.getEsIpAddr());
	}
}
