package com.sysavio.workflow.webservice.common.util.ftp;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * An SFTP location of the form sftp://[user[:password]@]host[:port]/path. Credentials that the URL
 * does not carry are taken from the FTP configuration of the host (user, password, private key
 * path and passphrase).
 */
public class SFTPUrl {

	public static final String SFTP_URL_PREFIX = "sftp://";

	private static final String PATH_SEPARATOR = "/";

	private final String host;
	private final String filePath;
	private final String basePath;
	private final String username;
	private final String password;
	private final String privateKeyPath;
	private final String passphrase;

	/**
	 * @throws IllegalArgumentException if the path is not an SFTP URL or names no host.
	 */
	public SFTPUrl(String url) {
		if (!isSftpUrl(url)) {
			throw new IllegalArgumentException("Not an SFTP URL: " + url);
		}
		int start = SFTP_URL_PREFIX.length();
		int pathIndex = url.indexOf(PATH_SEPARATOR, start);
		String authority = pathIndex != -1 ? url.substring(start, pathIndex) : url.substring(start);
		this.filePath = pathIndex != -1 ? url.substring(pathIndex) : PATH_SEPARATOR;
		this.basePath = url.substring(0, start + authority.length());

		String user = null;
		String pass = null;
		int at = authority.lastIndexOf('@');
		if (at != -1) {
			String userInfo = authority.substring(0, at);
			authority = authority.substring(at + 1);
			int colon = userInfo.indexOf(':');
			user = decode(colon != -1 ? userInfo.substring(0, colon) : userInfo);
			pass = colon != -1 ? decode(userInfo.substring(colon + 1)) : null;
		}
		if (authority.isEmpty()) {
			throw new IllegalArgumentException("No host in SFTP URL: " + url);
		}
		this.host = authority;

		FTPConfigurationManager configuration = FTPConfigurationManager.getInstance();
		String hostName = authority.split(":")[0];
		if (user == null) {
			user = configuration.getUsername(authority);
			if (user == null) {
				user = configuration.getUsername(hostName);
			}
		}
		if (pass == null) {
			pass = configuration.getPassword(authority, user);
			if (pass == null) {
				pass = configuration.getPassword(hostName, user);
			}
		}
		String keyPath = configuration.getPrivateKeyPath(authority);
		String keyPassphrase = configuration.getPassphrase(authority);
		if (keyPath == null) {
			keyPath = configuration.getPrivateKeyPath(hostName);
			keyPassphrase = configuration.getPassphrase(hostName);
		}
		this.username = user;
		this.password = pass;
		this.privateKeyPath = keyPath;
		this.passphrase = keyPassphrase;
	}

	public static boolean isSftpUrl(String path) {
		return path != null && path.toLowerCase().startsWith(SFTP_URL_PREFIX);
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The host, with the port after a colon when the URL names one.
	 */
	public String getHost() {
		return host;
	}

	/**
	 * The absolute path on the server, "/" when the URL names none.
	 */
	public String getFilePath() {
		return filePath;
	}

	/**
	 * The URL up to the path, e.g. "sftp://host:22"; the file path appended to it gives the URL again.
	 */
	public String getBasePath() {
		return basePath;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getPrivateKeyPath() {
		return privateKeyPath;
	}

	public String getPassphrase() {
		return passphrase;
	}
}
