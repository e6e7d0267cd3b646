/*
 * Runs each utility dispatcher end to end through the adaptor framework. setUp lays out a plugin
 * tree with one adaptor.xml per message uid, plus a product folder holding two preference files.
 * Each test builds a request with one of those uids and hands it to send, which finds the
 * configuration through the plugin class loader, creates the dispatcher and converts the message
 * to WPCL and back. The product directory property is JVM-wide state that setUp sets and tearDown
 * clears.
 */
package com.sysavio.workflow.device.utilities;

import static org.junit.Assert.assertEquals;

import com.sysavio.workflow.adaptor.conf.ConfigurationLoaderFactory;
import com.sysavio.workflow.adaptor.conf.IMessageProcessorConfiguration;
import com.sysavio.workflow.adaptor.dispatcher.DispatcherFactory;
import com.sysavio.workflow.adaptor.dispatcher.IDispatcher;
import com.sysavio.workflow.device.utilities.commondistribution.GetAssetOutputFilesTypeForDistribution;
import com.sysavio.workflow.message.MessageKeyImpl;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.WPCLConverter;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The utilities dispatchers that adaptor.xml names answer their messages on this host: a folder's
 * files matching a filter, the title ids of a search result, and a distribution step's output type
 * read from the preference files; a request missing a required value is nacked.
 */
public class UtilitiesDispatcherTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Its root holds adaptor/<uid>/adaptor.xml, and it delegates to the test's own loader so that
     * the dispatcher classes named in those files resolve.
     */
    private ClassLoader plugin;

    @Before
    public void setUp() throws Exception {
        File root = folder.newFolder("plugin");
        // Each folder name is the uid a test passes to message(), so 01ut01 reaches
        // GetFileListUnderDirectory, 01ut02 the output type dispatcher and 01ut03 the title id
        // dispatcher.
        write(new File(root, "adaptor/01ut01/adaptor.xml"), config(GetFileListUnderDirectory.class));
        write(new File(root, "adaptor/01ut02/adaptor.xml"), config(GetAssetOutputFilesTypeForDistribution.class));
        write(new File(root, "adaptor/01ut03/adaptor.xml"), config(GetTitleIdsFromSearchResult.class));
        plugin = new URLClassLoader(new URL[] { root.toURI().toURL() }, getClass().getClassLoader());

        File product = folder.newFolder("product");
        // Must be set before any send that reads preferences; being a system property it outlives
        // the test, hence the clearProperty in tearDown.
        System.setProperty("com.sysavio.cms.product.dir", product.getPath());
        // vod-dist's single entry is keyed by the publish step; hd's single entry is keyed by the
        // web platform, and the output type test reaches each of them.
        write(new File(product, "workflow/preferences/vod-dist.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\"><properties>"
            + "<entry key=\"publish.encrypted.output.files\">ts</entry></properties>");
        write(new File(product, "workflow/preferences/hd.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\"><properties>"
            + "<entry key=\"web.output.files\">mp4</entry></properties>");
    }

    @After
    public void tearDown() {
        System.clearProperty("com.sysavio.cms.product.dir");
    }

    @Test
    public void filesOfAFolderAreListed() throws Exception {
        File media = folder.newFolder("media");
        // Only a.mxf matches the ".*\.mxf" filter, so b.xml checks that non-matching files are
        // dropped; the expected list holds absolute paths.
        new File(media, "a.mxf").createNewFile();
        new File(media, "b.xml").createNewFile();
        WorkflowMessage request = message("01ut01");
        request.putValue("directory", media.getPath());
        request.putValue("filter", ".*\\.mxf");

        WorkflowMessage reply = send(request);

        assertEquals(WorkflowMessage.MessageType.ack, reply.getType());
        assertEquals(Arrays.asList(new File(media, "a.mxf").getAbsolutePath()), (List<?>) reply.getParameterValue("fileList"));
    }

    @Test
    public void titleIdsOfASearchResultSkipLinesWithoutAnId() throws Exception {
        File result = folder.newFile("result.csv");
        // The header, the blank line and the line whose first column is empty are all expected to
        // be skipped, leaving T1 and T2 in file order.
        write(result, "Title ID,Name\nT1,One\n\n,No id\nT2,Two\n");
        WorkflowMessage request = message("01ut03");
        request.putValue("filepath", result.getPath());

        assertEquals(Arrays.asList("T1", "T2"), (List<?>) send(request).getParameterValue("ids"));
    }

    @Test
    public void outputTypeComesFromTheStepOrTheTranscodeProfile() throws Exception {
        WorkflowMessage request = message("01ut02");
        request.putValue("platform", "web");
        request.putValue("distConfigFile", "vod-dist");
        request.putValue("step", "publish");
        // Step publish finds publish.encrypted.output.files in vod-dist, whose value is ts.
        assertEquals("ts", send(request).getValue("outputType"));

        // The same request is reused, so platform and distConfigFile carry over; vod-dist has no
        // ingest entry, and of the profiles "sd, hd" only hd.xml exists, whose web.output.files
        // gives mp4.
        request.putValue("step", "ingest");
        request.putValue("transcodeProfile", "sd, hd");
        assertEquals("mp4", send(request).getValue("outputType"));
    }

    @Test
    public void requestWithoutARequiredValueIsNacked() throws Exception {
        // platform is left out; the expected error text has the same form as the message of
        // Util.validateRequired.
        WorkflowMessage request = message("01ut02");
        request.putValue("distConfigFile", "vod-dist");
        request.putValue("step", "publish");

        WorkflowMessage reply = send(request);

        assertEquals(WorkflowMessage.MessageType.nack, reply.getType());
        assertEquals("Parameter platform is required", reply.getValue("error-message"));
    }

    /**
     * Smallest adaptor.xml the loader accepts here: only the dispatcher's CLASS_NAME parameter,
     * set to the fully qualified class name.
     */
    private static String config(Class<?> dispatcher) {
        return "<message><dispatcher><parameter name=\"CLASS_NAME\" value=\"" + dispatcher.getName()
            + "\"/></dispatcher></message>";
    }

    private static void write(File file, String text) throws Exception {
        // Creates the adaptor/<uid> and workflow/preferences folders the first time a file is
        // written under them.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private WorkflowMessage message(String uid) {
        return new WorkflowMessage(new MessageUIDImpl(uid), new MessageKeyImpl(1L));
    }

    private WorkflowMessage send(WorkflowMessage request) throws Exception {
        // Looks the configuration up by the request's uid among the plugin loader's adaptor
        // folders.
        IMessageProcessorConfiguration conf = ConfigurationLoaderFactory.newInstance().createStrategy()
            .getConfiguration(plugin, request.getMessageUID());
        IDispatcher dispatcher = DispatcherFactory.newInstance().createDispatcher(conf.getDispatcherConfiguration(), null);
        // The dispatcher takes and returns WPCL, so the request is converted before send and the
        // reply converted back for the assertions.
        return new WPCLConverter().convert(dispatcher.send(new WPCLConverter().convert(request)));
    }
}
