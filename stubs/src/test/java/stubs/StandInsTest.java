package stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mediakind.neptune.cloudstorage.client.CompositeCloudStorageClient;
import com.mediakind.neptune.cloudstorage.client.CompositeCloudStorageClientBuilder;
import com.mediakind.neptune.cloudstorage.client.FileOperationOptions;
import com.mediakind.neptune.cloudstorage.client.ICloudFile;
import com.mediakind.neptune.cloudstorage.client.exception.UnsupportedCloudOperationException;
import com.mediakind.neptune.common.http.CommonHttpClient;
import com.mediakind.neptune.common.http.ResponseEntity;
import com.mediakind.neptune.common.http.SSLMode;
import com.mediakind.neptune.common.http.TitleWorkOrderContextHolder;
import com.mediakind.neptune.common.http.exception.RequestException;
import com.mediakind.neptune.common.http.retry.SimpleRetryPolicy;
import com.mediakind.neptune.common.http.util.HttpMethod;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.mediakind.neptune.common.util.MD5Utils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Test;

/**
 * The stand-ins that jobs rest on: cloud-storage operations on the local tree, the HTTP client against a local
 * server, the logger's title / work-order context.
 */
public class StandInsTest {

    @After
    public void clearContext() {
        TitleWorkOrderContextHolder.unload();
        System.clearProperty(CompositeCloudStorageClientBuilder.ROOT_SETTING);
    }

    @Test
    public void cloudStorageWorksOnTheLocalTree() throws Exception {
        Path root = Files.createTempDirectory("cloud");
        System.setProperty(CompositeCloudStorageClientBuilder.ROOT_SETTING, root.toString());
        CompositeCloudStorageClient c = new CompositeCloudStorageClientBuilder().buildClient();
        String base = "https://acct.blob.core.windows.net/media";

        String a = c.encodeUrl(base + "/in/my clip.mp4");
        assertEquals(base + "/in/my%20clip.mp4", a);
        c.upload(a, new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)), null);
        assertTrue(Files.isRegularFile(root.resolve("acct/media/in/my clip.mp4")));
        assertTrue(c.exists(a));
        assertTrue(c.isDirectory(base + "/in"));
        assertEquals(5L, c.getSize(a));
        assertEquals(MD5Utils.md5(new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)), 5, 100),
                c.getMD5Checksum(a, 100));

        Path local = Files.createTempFile("up", ".txt");
        Files.write(local, "xyz".getBytes(StandardCharsets.UTF_8));
        c.upload(base + "/in/sub/b.txt", local.toString());
        List<ICloudFile> all = c.list(base + "/in", new FileOperationOptions());
        assertEquals(2, all.size());
        FileOperationOptions top = new FileOperationOptions();
        top.setIncludeSubFolder(false);
        assertEquals(1, c.list(base + "/in", top).size());
        assertEquals("my clip.mp4", all.get(0).getFileName());
        assertEquals("5", all.get(0).getFileProperties().get(ICloudFile.SIZE));
        assertEquals(base + "/in/my clip.mp4", c.decodeUrl(all.get(0).getFilePath()));

        c.copy(base + "/in", base + "/out", null);
        assertTrue(c.exists(base + "/out/sub/b.txt"));
        c.move(base + "/out/sub/b.txt", base + "/out/c.txt");
        assertFalse(c.isDirectory(base + "/out/sub"));
        try (InputStream in = c.download(base + "/out/c.txt")) {
            assertEquals("xyz", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Path dl = Files.createTempDirectory("dl");
        c.download(base + "/in", dl.toString(), null);
        assertTrue(Files.isRegularFile(dl.resolve("sub/b.txt")));

        FileOperationOptions onlyTxt = new FileOperationOptions();
        onlyTxt.setCloudFileFilter(f -> f.getFileName().endsWith(".txt"));
        c.delete(base + "/in", onlyTxt);
        assertTrue(c.exists(a));
        assertFalse(c.isDirectory(base + "/in/sub"));
        c.delete(a);
        assertFalse(c.isDirectory(base + "/in"));
        assertTrue("the container stays", c.isDirectory(base));

        String token = c.generateSASToken(base + "/out/c.txt");
        assertTrue(token, token.startsWith("sv=") && token.contains("&sp=r&") && token.contains("&sig="));
        try {
            c.delete("http://example.org/a.txt");
            fail("a plain web URL can't be deleted");
        } catch (UnsupportedCloudOperationException expected) {
            // as CloudStorageFileManager expects
        }
    }

    @Test
    public void httpClientSendsAndRetries() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        String[] seen = new String[3];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/flaky", ex -> {
            int n = calls.incrementAndGet();
            seen[0] = ex.getRequestMethod();
            seen[1] = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            seen[2] = ex.getRequestHeaders().getFirst(CommonHttpClient.HEADER_WORK_ORDER_ID);
            byte[] body = (n < 3 ? "busy" : "{\"ok\":true}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(n < 3 ? 503 : 200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/flaky";
            TitleWorkOrderContextHolder.getTitleWorkOrderContext().setWorkOrderId("77");
            CommonHttpClient client = new CommonHttpClient.CommonHttpClientBuilder().connectionTimeOut(2000)
                    .socketTimeOut(2000).sslMode(SSLMode.CERT).retryPolicy(new SimpleRetryPolicy(3, 10)).build();
            ResponseEntity r = client.sendHttpRequest(url, "{\"a\":1}", HttpMethod.PUT,
                    Collections.singletonMap("Content-Type", "application/json"));
            assertEquals(200, r.getStatusCode());
            assertEquals("{\"ok\":true}", r.getBody());
            assertEquals(3, calls.get());
            assertEquals("PUT", seen[0]);
            assertEquals("{\"a\":1}", seen[1]);
            assertEquals("77", seen[2]);
            client.validateResponse(r);

            CommonHttpClient once = new CommonHttpClient.CommonHttpClientBuilder().build();
            calls.set(0);
            ResponseEntity busy = once.sendHttpRequest(url, null, HttpMethod.GET, (Map<String, String>) null);
            assertEquals(503, busy.getStatusCode());
            try {
                once.validateResponse(busy);
                fail("503 is refused");
            } catch (RequestException expected) {
                assertEquals(503, expected.getStatusCode());
            }
        } finally {
            server.stop(0);
        }
        int freePort;
        try (ServerSocket s = new ServerSocket(0)) {
            freePort = s.getLocalPort();
        }
        try {
            new CommonHttpClient.CommonHttpClientBuilder().connectionTimeOut(500).build()
                    .sendHttpRequest("http://127.0.0.1:" + freePort + "/", null, HttpMethod.GET, null);
            fail("nothing listens there");
        } catch (RequestException expected) {
            assertNotNull(expected.getCause());
        }
    }

    @Test
    public void loggerPrefixesTheThreadsContext() {
        Logger wrapped = Logger.getLogger("stubs.test.logger");
        wrapped.setLevel(Level.DEBUG);
        wrapped.setAdditivity(false);
        java.io.StringWriter out = new java.io.StringWriter();
        wrapped.addAppender(new WriterAppender(new PatternLayout("%p %C{1} %m%n"), out));
        Logger logger = new TitleWoContextLogger(wrapped);

        logger.info("no context");
        TitleWorkOrderContextHolder.getTitleWorkOrderContext().setTitleId("12");
        TitleWorkOrderContextHolder.getTitleWorkOrderContext().setWorkOrderId("345");
        logger.warn("with context");
        logger.trace("not logged below DEBUG");
        assertTrue(logger.isDebugEnabled());
        assertFalse(logger.isTraceEnabled());

        String[] lines = out.toString().split("\\R");
        assertEquals(2, lines.length);
        assertEquals("INFO StandInsTest no context", lines[0]);
        assertEquals("WARN StandInsTest [title=12 wo=345] with context", lines[1]);
    }
}
