package com.sysavio.amsadi;

import com.sysavio.workflow.util.adi.ADI11Parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

/**
 * Provisions one VOD package to an AMS server. The package has been put on the FTP server under
 * the profile's package directory; its ADI.XML is read from there over FTP, the package fields of
 * the profile are taken from it, and the AMS at amsServerIP:amsPort is asked to provision the
 * package from that FTP location.
 *
 * The request is one line of tab-separated fields: PROVISION, ADI version, ADI VOD spec version,
 * FTP server, FTP user, FTP password, path of ADI.XML on the FTP server, provider id and package
 * asset id. The AMS answers one line: "OK" or "ERROR", each followed by a message.
 */
public class AMSADIManager {

	private static final Logger logger = Logger.getLogger(AMSADIManager.class);

	private static final String ADI_FILE = "ADI.XML";
	private static final String PROVISION = "PROVISION";
	private static final String OK = "OK";
	private static final int TIMEOUT_MILLIS = 60000;

	private final ProvisionProfile profile;

	public AMSADIManager(ProvisionProfile profile) {
		this.profile = profile;
	}

	public void provisionPackage() throws AmsAdiException {
		// The package directory is written with backslashes, e.g. \moviePackage, the FTP path
		// with slashes.
		String adiPath = profile.getPackagedir().replace('\\', '/') + "/" + ADI_FILE;
		readPackage(adiPath);
		logger.info("Provisioning package " + profile.getPackageAssetId() + " of provider "
				+ profile.getUniqueProviderId() + " to AMS " + profile.getAmsServerIP() + ":" + profile.getAmsPort());
		String reply = sendRequest(PROVISION + "\t" + profile.getAdiVersion() + "\t" + profile.getAdiVODSpecVersion()
				+ "\t" + profile.getFtpServerIP() + "\t" + profile.getFtpUsername() + "\t" + profile.getFtpPassword()
				+ "\t" + adiPath + "\t" + profile.getUniqueProviderId() + "\t" + profile.getPackageAssetId());
		if (reply == null || !reply.startsWith(OK)) {
			throw new AmsAdiException("AMS refused package " + profile.getPackageAssetId() + ": " + reply);
		}
		logger.info("AMS answered: " + reply);
	}

	/**
	 * Reads ADI.XML from the FTP server and sets the provider and package fields of the profile.
	 */
	private void readPackage(String adiPath) throws AmsAdiException {
		FTPClient ftp = new FTPClient();
		try {
			// The FTP server is a host name or address, with the port after a colon when it is not 21.
			String[] ftpServer = profile.getFtpServerIP().split(":");
			ftp.connect(ftpServer[0], ftpServer.length > 1 ? Integer.parseInt(ftpServer[1]) : FTP.DEFAULT_PORT);
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())
					|| !ftp.login(profile.getFtpUsername(), profile.getFtpPassword())) {
				throw new AmsAdiException("FTP login to " + profile.getFtpServerIP() + " failed: " + ftp.getReplyString());
			}
			ftp.enterLocalPassiveMode();
			InputStream in = ftp.retrieveFileStream(adiPath);
			if (in == null) {
				throw new AmsAdiException("No " + adiPath + " on " + profile.getFtpServerIP() + ": " + ftp.getReplyString());
			}
			ADI11Parser parser = ADI11Parser.newInstance();
			try {
				parser.load(in);
			} finally {
				in.close();
				ftp.completePendingCommand();
			}
			profile.setUniqueProviderId(parser.getProviderID());
			profile.setPackageAssetId(parser.getPackageAssetID());
			profile.setProviderName(parser.getProvider());
			profile.setPackageName(parser.getBriefTitle());
		} catch (IOException | NumberFormatException e) {
			throw new AmsAdiException("FTP error while reading " + adiPath + " from " + profile.getFtpServerIP(), e);
		} catch (RuntimeException e) {
			throw new AmsAdiException("Invalid ADI " + adiPath + ": " + e.getMessage(), e);
		} finally {
			if (ftp.isConnected()) {
				try {
					try {
						ftp.logout();
					} finally {
						ftp.disconnect();
					}
				} catch (IOException e) {
					logger.warn("FTP disconnect failed: " + e.getMessage());
				}
			}
		}
	}

	private String sendRequest(String request) throws AmsAdiException {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(profile.getAmsServerIP(), Integer.parseInt(profile.getAmsPort())), TIMEOUT_MILLIS);
			socket.setSoTimeout(TIMEOUT_MILLIS);
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			out.write(request + "\n");
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			return in.readLine();
		} catch (IOException | NumberFormatException e) {
			throw new AmsAdiException("AMS " + profile.getAmsServerIP() + ":" + profile.getAmsPort() + " not reached: " + e.getMessage(), e);
		}
	}
}
