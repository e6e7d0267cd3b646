/*
 * Runs AMSADIManager against a real FTP server and a local AmsServer. setUp uploads the sample ADI
 * of ADI11ParserTest with its two content files into a new directory, and tearDown deletes them.
 * Each test builds a profile that points at both servers. Without the filesubsystem.test.ftp
 * property every test is skipped.
 */
package com.sysavio.amsadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sysavio.workflow.util.adi.ADI11ParserTest;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import stubs.ams.AmsServer;

/**
 * Provisions a package that lies on the test FTP server (settings filesubsystem.test.ftp, .user and
 * .password, as the build's test run sets them) to the AMS stand-in.
 */
public class AMSADIManagerTest {

	private URI ftpRoot;
	private String user;
	private String password;
	private String packageDir;
	private AmsServer ams;

	@Before
	public void setUp() throws Exception {
		String ftp = System.getProperty("filesubsystem.test.ftp");
		// Assume marks the test as skipped, not failed, when the property is absent; ams then
		// stays null, so tearDown does nothing.
		Assume.assumeTrue("no test FTP server configured", ftp != null);
		ftpRoot = URI.create(ftp);
		user = System.getProperty("filesubsystem.test.user");
		password = System.getProperty("filesubsystem.test.password");
		// nanoTime gives each test its own directory, e.g. /pub/ams123456 for a root path of /pub.
		packageDir = ftpRoot.getPath() + "/ams" + System.nanoTime();
		FTPClient client = connect();
		client.makeDirectory(packageDir);
		store(client, "ADI.XML", ADI11ParserTest.ADI);
		store(client, "movie.mpg", "movie");
		store(client, "poster.bmp", "poster");
		client.disconnect();
		// The port passed in is 0; profile() reads the real port back through getPort.
		ams = new AmsServer(0);
		// AmsServer runs on its own thread so the test thread stays free to call provisionPackage,
		// which waits for the reply.
		new Thread(ams).start();
	}

	@After
	public void tearDown() throws Exception {
		if (ams != null) {
			ams.close();
			FTPClient client = connect();
			// listNames may return bare names or full paths, so both forms are turned into a full
			// path. The files go first so that the directory is empty when it is removed.
			for (String name : client.listNames(packageDir)) {
				client.deleteFile(name.startsWith("/") ? name : packageDir + "/" + name);
			}
			client.removeDirectory(packageDir);
			client.disconnect();
		}
	}

	@Test
	public void provisionsThePackageThatTheAdiDescribes() throws Exception {
		ProvisionProfile profile = profile();
		new AMSADIManager(profile).provisionPackage();

		assertEquals("provider.example", profile.getUniqueProviderId());
		assertEquals("PKG1", profile.getPackageAssetId());
		assertTrue(ams.getPackages().containsKey("PKG1"));
	}

	@Test
	public void reportsAPackageThatTheAmsRefuses() throws Exception {
		FTPClient client = connect();
		// With the poster gone, the test expects the AMS to refuse, and expects provisionPackage's
		// exception, which carries the AMS reply, to name poster.bmp.
		client.deleteFile(packageDir + "/poster.bmp");
		client.disconnect();
		try {
			new AMSADIManager(profile()).provisionPackage();
			fail("a package without its poster was provisioned");
		} catch (AmsAdiException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("poster.bmp"));
		}
	}

	private ProvisionProfile profile() {
		// the package folder is written as the watch folder writes it, with backslashes
		return new ProvisionProfile("localhost", String.valueOf(ams.getPort()), ftpRoot.getHost() + ":" + ftpRoot.getPort(),
				user, password, packageDir.replace('/', '\\'), "ISA1.4", "CableLabsVOD1.1", null, null, null, null, null);
	}

	private FTPClient connect() throws Exception {
		FTPClient client = new FTPClient();
		client.connect(ftpRoot.getHost(), ftpRoot.getPort());
		assertTrue(client.login(user, password));
		client.enterLocalPassiveMode();
		// Binary mode keeps the uploaded bytes unchanged.
		client.setFileType(FTP.BINARY_FILE_TYPE);
		return client;
	}

	private void store(FTPClient client, String name, String content) throws Exception {
		assertTrue(client.storeFile(packageDir + "/" + name, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))));
	}
}
