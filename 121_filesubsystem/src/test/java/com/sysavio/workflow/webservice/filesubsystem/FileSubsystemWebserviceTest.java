/*
 * Drives FileSubsystemWebservice end to end with local files in a temporary folder. Most tests
 * marshal a Workflow Message, wrap it in a SOAP envelope, pass it to process and unmarshal the
 * reply, while some call message handlers or LocalFileManager directly. One test deploys the
 * service from WEB-INF over HTTP and runs only where the file manager cluster properties exist,
 * and the SFTP and FTP tests run only when their system properties are set. Each test gets a
 * fresh, initialized service from setUp.
 */
package com.sysavio.workflow.webservice.filesubsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeNotNull;
import static org.junit.Assume.assumeTrue;

import com.sysavio.workflow.message.MessageKeyImpl;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.Marshaller;
import com.sysavio.workflow.message.util.Unmarshaller;
import com.sysavio.workflow.webservice.common.AbstractWebService;
import com.sysavio.workflow.webservice.common.RequestHandler;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.filesubsystem.messagehandler.ArchiveFilesMessageHandler;
import com.sysavio.workflow.webservice.filesubsystem.messagehandler.CreateMD5ChecksumMessageHandler;
import com.sysavio.workflow.webservice.filesubsystem.messagehandler.FileExtractMessageHandler;
import com.sysavio.workflow.webservice.filesubsystem.messagehandler.ValidateManifestMessageHandler;
import com.sysavio.workflow.webservice.filesubsystem.util.TarArchiver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.transport.http.SimpleHTTPServer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * WPCL messages on local paths through the file subsystem web service and its configured handlers.
 * The SFTP and FTP transfers run when the system properties filesubsystem.test.sftp and
 * filesubsystem.test.ftp name a writable remote folder (sftp://host:port/dir, ftp://host:port/dir)
 * that filesubsystem.test.user and filesubsystem.test.password can log in to.
 */
public class FileSubsystemWebserviceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Opening tag only: request appends the Body and both closing tags.
     */
    private static final String SOAP_ENVELOPE =
            "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">";

    private FileSubsystemWebservice service;

    @Before
    public void setUp() {
        // A new service per test, given its config namespace and directory before its components
        // are initialized.
        service = new FileSubsystemWebservice();
        service.setConfigNameSpace();
        service.setConfigDir();
        service.initializeComponents();
    }

    /**
     * Builds the SOAP text for one request: the message key is "key-" plus the uid, and each
     * parameter is put on the message before marshalling.
     */
    private String request(String uid, Map<String, String> params) throws Exception {
        WorkflowMessage request = new WorkflowMessage(new MessageUIDImpl(uid), new MessageKeyImpl("key-" + uid));
        params.forEach(request::putValue);
        // The XML declaration is removed because the marshalled message is embedded inside the
        // envelope, where a declaration may not appear.
        String body = AbstractWebService.transDocToString(Marshaller.newMarshaller().marshal(request))
                .replaceFirst("<\\?xml[^>]*\\?>", "");
        return SOAP_ENVELOPE + "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
    }

    private String process(String uid, Map<String, String> params) throws Exception {
        return service.process(request(uid, params));
    }

    /**
     * Namespace-aware, so the prefixed SOAP and message elements keep their namespace URIs for the
     * unmarshaller.
     */
    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Works only when process answers with a Workflow Message; a SOAP fault reply is checked
     * through process instead, as in the unknown-uid case.
     */
    private WorkflowMessage send(String uid, Map<String, String> params) throws Exception {
        return Unmarshaller.unmarshal(parse(process(uid, params)));
    }

    /**
     * The service as the web application deploys it (WEB-INF/services), over SOAP and HTTP, with the
     * WPCL message itself in the SOAP body, as the adaptors send it. Its
     * start joins the file manager cluster, so it runs where that cluster's settings are installed.
     */
    @Test
    public void copiesAFileThroughTheDeployedSoapService() throws Exception {
        assumeTrue(new File("/opt/sysavio/cms/conf/filemanager/cluster.properties").isFile());
        // The Axis2 repository is WEB-INF under the basedir property, or under the working
        // directory when that property is absent.
        ConfigurationContext context = ConfigurationContextFactory.createConfigurationContextFromFileSystem(
                new File(System.getProperty("basedir", "."), "src/main/webapp/WEB-INF").getPath(), null);
        int port;
        // Port 0 makes the OS pick a free port; the socket is closed so that SimpleHTTPServer can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        SimpleHTTPServer server = new SimpleHTTPServer(context, port);
        server.start();
        try {
            File src = tmp.newFile("in.txt");
            Files.write(src.toPath(), "over http".getBytes(StandardCharsets.UTF_8));
            File dest = new File(tmp.getRoot(), "out.txt");
            String call = request("010733", Map.of("SourcePath", src.getPath(), "DestinationPath", dest.getPath()));
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port
                    + "/axis2/services/FileSubsystemWebservice").openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            // SOAP 1.1 over HTTP requires a SOAPAction header, here an empty one.
            connection.setRequestProperty("SOAPAction", "");
            connection.getOutputStream().write(call.getBytes(StandardCharsets.UTF_8));
            // getInputStream throws for an HTTP error status, so a fault answered with an error
            // code fails the test here.
            String reply = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

            // The reply body is parsed with RequestHandler and must be an ack, and the copy must
            // have reached dest.
            assertEquals(WorkflowMessage.MessageType.ack, RequestHandler.getInstance().parseRequest(reply).getType());
            assertEquals("over http", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8));
        } finally {
            // Stopped in finally so the port and the context's resources are released even when an
            // assertion fails.
            server.stop();
            context.terminate();
        }
    }

    @Test
    public void copiesAFileThroughTheConfiguredHandler() throws Exception {
        File src = tmp.newFile("in.txt");
        Files.write(src.toPath(), "content".getBytes(StandardCharsets.UTF_8));
        File dest = new File(tmp.getRoot(), "out.txt");

        // Goes through the whole SOAP text path of process; the destination file does not exist
        // beforehand and must hold the source bytes afterwards.
        WorkflowMessage reply = send("010733", Map.of("SourcePath", src.getPath(), "DestinationPath", dest.getPath()));

        assertEquals(WorkflowMessage.MessageType.ack, reply.getType());
        assertEquals("content", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * A file given by its bare name is renamed in the working directory.
     */
    @Test
    public void renamesAFileGivenByItsBareName() throws Exception {
        // Created in the working directory rather than the temporary folder, so both files are
        // deleted in finally; nanoTime keeps the name unique between runs.
        File src = new File("rename-" + System.nanoTime() + ".txt");
        File dest = new File(src.getAbsoluteFile().getParentFile(), "renamed-" + src.getName());
        Files.write(src.toPath(), "content".getBytes(StandardCharsets.UTF_8));
        try {
            // Only a new name is sent, with no folder, and the renamed file is expected next to
            // the source.
            WorkflowMessage reply = send("010739", Map.of("SourcePath", src.getPath(), "DestinationName", dest.getName()));

            assertEquals(WorkflowMessage.MessageType.ack, reply.getType());
            assertEquals("content", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8));
        } finally {
            src.delete();
            dest.delete();
        }
    }

    @Test
    public void nacksAMissingParameterAndFaultsAnUnknownUid() throws Exception {
        File src = tmp.newFile("in.txt");

        // Without DestinationPath the request is answered with a nack whose error-message names
        // the missing parameter.
        WorkflowMessage missing = send("010733", Map.of("SourcePath", src.getPath()));
        assertEquals(WorkflowMessage.MessageType.nack, missing.getType());
        assertTrue(String.valueOf(missing.getParameterValue("error-message")).contains("DestinationPath"));

        // An unconfigured uid yields a SOAP fault envelope, not a Workflow Message, so the raw
        // text is checked rather than unmarshalled.
        String fault = process("010799", Map.of("Path", src.getPath()));
        assertTrue(fault.contains("<soapenv:Fault>"));
        assertTrue(fault.contains("The Message UID: 010799 is not configured"));
    }

    @Test
    public void archivesExtractsAndChecksums() throws Exception {
        // Creates pkg/sub; a.txt goes into sub and b.txt into pkg, giving a tree two levels deep.
        File folder = tmp.newFolder("pkg", "sub");
        Files.write(new File(folder, "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder.getParentFile(), "b.txt").toPath(), "world".getBytes(StandardCharsets.UTF_8));
        File tar = new File(tmp.getRoot(), "pkg.tar");
        File out = tmp.newFolder("out");

        WorkflowMessage archive = new WorkflowMessage(new MessageUIDImpl("010711"), new MessageKeyImpl("k1"));
        // The archived source is the pkg folder itself; after extraction, out holds b.txt and
        // sub/a.txt, so entries are stored relative to pkg without a pkg/ prefix.
        archive.putValue("SourceFiles", folder.getParent());
        archive.putValue("DestinationPath", tar.getPath());
        // Handlers are called directly here, outside SOAP and the service's uid configuration.
        assertEquals(WorkflowMessage.MessageType.ack, new ArchiveFilesMessageHandler().handleMessage(archive).getType());

        WorkflowMessage extract = new WorkflowMessage(new MessageUIDImpl("010735"), new MessageKeyImpl("k2"));
        extract.putValue("SourcePath", tar.getPath());
        extract.putValue("DestinationDirectory", out.getPath());
        assertEquals(WorkflowMessage.MessageType.ack, new FileExtractMessageHandler().handleMessage(extract).getType());
        assertEquals("world", new String(Files.readAllBytes(new File(out, "b.txt").toPath()), StandardCharsets.UTF_8));

        WorkflowMessage md5 = new WorkflowMessage(new MessageUIDImpl("010718"), new MessageKeyImpl("k3"));
        md5.putValue("Path", new File(out, "sub/a.txt").getPath());
        WorkflowMessage sum = new CreateMD5ChecksumMessageHandler().handleMessage(md5);
        // The expected value is the MD5 digest of the five bytes "hello" written into sub/a.txt
        // above, so it also proves the file came through the tar round trip unchanged.
        assertEquals("5d41402abc4b2a76b9719d911017c592", sum.getParameterValue("checksum"));

        File zip = new File(tmp.getRoot(), "pkg.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            zos.putNextEntry(new ZipEntry("zipped/c.txt"));
            zos.write("zipped".getBytes(StandardCharsets.UTF_8));
        }
        // Reuses the extract message with only the source changed, so the zip is unpacked into the
        // same out folder and the entry's zipped/ folder is created under it.
        extract.putValue("SourcePath", zip.getPath());
        assertEquals(WorkflowMessage.MessageType.ack, new FileExtractMessageHandler().handleMessage(extract).getType());
        assertEquals("zipped", new String(Files.readAllBytes(new File(out, "zipped/c.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void transfersFilesOverSftpAndFtp() throws Exception {
        String sftp = System.getProperty("filesubsystem.test.sftp");
        String ftp = System.getProperty("filesubsystem.test.ftp");
        String user = System.getProperty("filesubsystem.test.user");
        String password = System.getProperty("filesubsystem.test.password");
        // Skips the test unless all four properties are set.
        assumeNotNull(sftp, ftp, user, password);
        File src = tmp.newFile("remote.txt");
        Files.write(src.toPath(), "remote".getBytes(StandardCharsets.UTF_8));

        // Each row is a remote folder URL followed by three uids: upload to it, download from it,
        // then a request on the remote file path alone.
        for (String[] uids : new String[][] {{sftp, "010749", "010748", "010747"}, {ftp, "010723", "010721", "010720"}}) {
            String remote = uids[0] + "/remote.txt";
            // A fresh folder per protocol, so the listing below sees only this round's download.
            File down = tmp.newFolder();
            assertEquals(WorkflowMessage.MessageType.ack, send(uids[1], Map.of("SourcePath", src.getPath(),
                    "DestinationPath", uids[0], "Username", user, "Password", password)).getType());
            assertEquals(WorkflowMessage.MessageType.ack, send(uids[2], Map.of("SourcePath", remote,
                    "DestinationPath", down.getPath(), "Username", user, "Password", password)).getType());
            // Exactly one file named remote.txt, which also shows that the upload kept the source
            // file name under the remote folder.
            assertEquals(Arrays.asList("remote.txt"), Arrays.asList(down.list()));
            assertEquals(WorkflowMessage.MessageType.ack,
                    send(uids[3], Map.of("Path", remote, "Username", user, "Password", password)).getType());
        }
    }

    /**
     * A failing operation answers a nack with its error once its retries are spent (the retry settings'
     * defaults where the settings service can't be read), and so does a failing FTP download.
     */
    @Test
    public void nacksAFailingOperation() throws Exception {
        File missing = new File(tmp.getRoot(), "missing.txt");
        WorkflowMessage md5 = new WorkflowMessage(new MessageUIDImpl("010718"), new MessageKeyImpl("k5"));
        md5.putValue("Path", missing.getPath());
        WorkflowMessage reply = new CreateMD5ChecksumMessageHandler().handleMessage(md5);
        assertEquals(WorkflowMessage.MessageType.nack, reply.getType());
        // The nack's error-message names the missing path.
        assertTrue(String.valueOf(reply.getParameterValue("error-message")).contains(missing.getPath()));

        String ftp = System.getProperty("filesubsystem.test.ftp");
        String user = System.getProperty("filesubsystem.test.user");
        String password = System.getProperty("filesubsystem.test.password");
        // Placed after the local check, so that part always runs and only the FTP download is
        // skipped when the properties are absent.
        assumeNotNull(ftp, user, password);
        assertEquals(WorkflowMessage.MessageType.nack, send("010721", Map.of("SourcePath", ftp + "/missing.txt",
                "DestinationPath", tmp.newFolder().getPath(), "Username", user, "Password", password)).getType());
    }

    /**
     * A move that fails on its second file takes back its first copy and keeps the files that were
     * already in the destination folder.
     */
    @Test
    public void aFailedMoveKeepsTheDestinationFolder() throws Exception {
        File src = write("a.txt", "a");
        File dest = tmp.newFolder("dest");
        File kept = new File(dest, "kept.txt");
        Files.write(kept.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        try {
            // Two moves where the second source does not exist; the call must throw
            // FileManagementException, and the catch block checks the state it leaves behind.
            LocalFileManager.getInstance().createFoldersAndMoveFiles(
                    Arrays.asList(src.getPath(), new File(tmp.getRoot(), "missing.txt").getPath()),
                    Arrays.asList(new File(dest, "a.txt").getPath(), new File(dest, "b.txt").getPath()));
            fail();
        } catch (FileManagementException e) {
            assertTrue(kept.isFile());
            // a.txt must be gone from dest again while its source is still in place.
            assertFalse(new File(dest, "a.txt").exists());
            assertTrue(src.isFile());
        }
    }

    /**
     * Writes UTF-8 content to a file of that name directly under the temporary folder and returns
     * it.
     */
    private File write(String name, String content) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void validatesAPackageAgainstItsManifest() throws Exception {
        // One manifest entry: the codec of a video and the location of its file.
        String asset = "<DigitalAsset><DigitalAssetMetadata><Video><Encoding><Codec>%s</Codec></Encoding></Video>"
                + "</DigitalAssetMetadata><FileInfo><Location>%s</Location></FileInfo></DigitalAsset>";
        // show_cbr.ts is declared H264 and show_mbr1.ts MPEG2.
        write("manifest.xml", "<D3Manifest>" + String.format(asset, "H264", "show_cbr.ts")
                + String.format(asset, "MPEG2", "show_mbr1.ts") + "</D3Manifest>");
        write("show_cbr.ts", "cbr");
        write("show_mbr1.ts", "mbr");
        File tar = new File(tmp.getRoot(), "package.tar");
        // The archiver takes one comma-separated string of paths; the tar holds the manifest and
        // both media files.
        new TarArchiver(tar).archive(String.join(",", new File(tmp.getRoot(), "manifest.xml").getPath(),
                new File(tmp.getRoot(), "show_cbr.ts").getPath(), new File(tmp.getRoot(), "show_mbr1.ts").getPath()));

        WorkflowMessage request = new WorkflowMessage(new MessageUIDImpl("010756"), new MessageKeyImpl("k4"));
        request.putValue("manifestFilePath", tar.getPath());
        // The CBR pattern matches show_cbr.ts, and the MBR pattern (one digit after _mbr) matches
        // show_mbr1.ts.
        request.putValue("patternOfCBRFile", ".*_cbr\\.ts");
        request.putValue("patternOfMBRFile", ".*_mbr\\d\\.ts");
        request.putValue("codecOfCBRFile", Arrays.asList("H264"));
        request.putValue("codecOfMBRFile", Arrays.asList("H264", "HEVC"));
        WorkflowMessage reply = new ValidateManifestMessageHandler().handleMessage(request);

        assertEquals(WorkflowMessage.MessageType.ack, reply.getType());
        // A failed validation still comes back as an ack; the verdict is in result and in
        // validationMessage, which joins the allowed codecs with a slash.
        assertEquals("false", String.valueOf(reply.getParameterValue("result")));
        assertTrue(String.valueOf(reply.getParameterValue("validationMessage")).contains("[show_mbr1.ts] should be H264/HEVC"));

        // Same request with MPEG2 now allowed for MBR files; both files match their codec lists,
        // so result turns true.
        request.putValue("codecOfMBRFile", Arrays.asList("MPEG2"));
        reply = new ValidateManifestMessageHandler().handleMessage(request);
        assertEquals("true", String.valueOf(reply.getParameterValue("result")));
    }
}
