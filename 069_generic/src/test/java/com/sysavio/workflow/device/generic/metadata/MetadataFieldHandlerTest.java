/*
 * Drives the metadata-field handlers through the adaptor pipeline against a temporary ADI file.
 * One test reads an attribute, writes another and reads the written value back; the other expects
 * a nack for a file whose root is not ADI. plugin() writes one adaptor.xml per message UID under
 * adaptor/<uid>/ in a fresh folder and wraps that folder in a URLClassLoader. send() loads the
 * configuration for the message's UID through that loader, builds the handler and the dispatcher,
 * and runs them in order.
 */
package com.sysavio.workflow.device.generic.metadata;

import static org.junit.Assert.assertEquals;

import com.sysavio.workflow.adaptor.conf.ConfigurationLoaderFactory;
import com.sysavio.workflow.adaptor.conf.IMessageProcessorConfiguration;
import com.sysavio.workflow.adaptor.dispatcher.DispatcherFactory;
import com.sysavio.workflow.adaptor.dispatcher.IDispatcher;
import com.sysavio.workflow.adaptor.handler.HandlerFactory;
import com.sysavio.workflow.adaptor.handler.IHandler;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.MessageKeyImpl;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.WPCLConverter;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A metadata field of an ADI package file is read, and written, by the handler that the
 * message's adaptor.xml names; an unknown file format is nacked.
 */
public class MetadataFieldHandlerTest {

    /**
     * A new temporary folder for each test, removed afterwards, so written files and configs do
     * not carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fieldIsReadAndWrittenThroughTheAdaptorPipeline() throws Exception {
        File adi = folder.newFile("ADI.XML");
        Files.write(adi.toPath(), ("<ADI><Metadata><AMS Provider=\"HBO\" Provider_ID=\"hbo.com\" Asset_ID=\"PKG0001\" "
            + "Version_Major=\"1\" Version_Minor=\"0\" Verb=\"\"/></Metadata></ADI>").getBytes(StandardCharsets.UTF_8));
        // Two configs share one loader: 01gm01 reads providerId, and 01gm02 writes packageAssetId
        // with isAttribute set to true.
        ClassLoader plugin = plugin(
            "01gm01", "ReadMetadataField", "<parameter name=\"name\" value=\"providerId\"/>",
            "01gm02", "WriteMetadataField", "<parameter name=\"name\" value=\"packageAssetId\"/><parameter name=\"isAttribute\" value=\"true\"/>");

        WorkflowMessage read = send(plugin, message("01gm01", adi.getPath()));
        assertEquals(WorkflowMessage.MessageType.ack, read.getType());
        // The expected value is that of the Provider_ID attribute written into the file above.
        assertEquals("hbo.com", read.getValue("providerId"));

        WorkflowMessage write = message("01gm02", adi.getPath());
        write.putValue("value", "PKG0002");
        // The write reply echoes the written value under result.
        assertEquals("PKG0002", send(plugin, write).getValue("result"));
        // A third UID, in a fresh folder and class loader, reads packageAssetId back from disk.
        // The check therefore sees what the write left in the file: PKG0002 in place of PKG0001.
        assertEquals("PKG0002", send(plugin(
            "01gm03", "ReadMetadataField", "<parameter name=\"name\" value=\"packageAssetId\"/>", null, null, null),
            message("01gm03", adi.getPath())).getValue("packageAssetId"));
    }

    @Test
    public void fileOfUnknownFormatIsNacked() throws Exception {
        File other = folder.newFile("other.xml");
        // Well-formed XML whose root element is not ADI.
        Files.write(other.toPath(), "<catalog/>".getBytes(StandardCharsets.UTF_8));
        ClassLoader plugin = plugin("01gm01", "ReadMetadataField", "<parameter name=\"name\" value=\"providerId\"/>", null, null, null);

        WorkflowMessage reply = send(plugin, message("01gm01", other.getPath()));

        assertEquals(WorkflowMessage.MessageType.nack, reply.getType());
    }

    private WorkflowMessage message(String uid, String url) {
        WorkflowMessage message = new WorkflowMessage(new MessageUIDImpl(uid), new MessageKeyImpl(1L));
        // The url value is a plain file-system path taken from File.getPath().
        message.putValue("url", url);
        return message;
    }

    private ClassLoader plugin(String uid1, String handler1, String params1, String uid2, String handler2, String params2)
            throws Exception {
        File root = folder.newFolder();
        write(root, uid1, handler1, params1);
        // A null uid2 means a single config; handler2 and params2 are then ignored.
        if (uid2 != null) {
            write(root, uid2, handler2, params2);
        }
        // The test's own class loader is the parent, so handler and dispatcher classes still
        // resolve while adaptor.xml is found under the new folder.
        return new URLClassLoader(new URL[] { root.toURI().toURL() }, getClass().getClassLoader());
    }

    private void write(File root, String uid, String handler, String params) throws Exception {
        File conf = new File(root, "adaptor/" + uid + "/adaptor.xml");
        // Creates the adaptor/<uid> directories before the file is written.
        conf.getParentFile().mkdirs();
        // The handler class is this package's name plus the given simple name. params is spliced
        // in raw, so it must be a well-formed XML fragment.
        Files.write(conf.toPath(), ("<message UID=\"" + uid + "\"><handler><parameter name=\"CLASS_NAME\" value=\""
            + getClass().getPackage().getName() + "." + handler + "\"/>" + params + "</handler><dispatcher>"
            + "<parameter name=\"CLASS_NAME\" value=\"com.sysavio.workflow.adaptor.dispatcher.TestDispatcher\"/>"
            + "</dispatcher></message>").getBytes(StandardCharsets.UTF_8));
    }

    private WorkflowMessage send(ClassLoader plugin, WorkflowMessage request) throws Exception {
        IMessageProcessorConfiguration conf = ConfigurationLoaderFactory.newInstance().createStrategy()
            .getConfiguration(plugin, request.getMessageUID());
        IHandler handler = HandlerFactory.newInstance().createHandler(conf.getHandlerConfiguration());
        IDispatcher dispatcher = DispatcherFactory.newInstance().createDispatcher(conf.getDispatcherConfiguration(), null);
        // The request flows through process, then dispatcher.send, then postProcess, with each
        // step's output feeding the next.
        IMessage reply = handler.postProcess(dispatcher.send(handler.process(new WPCLConverter().convert(request))));
        return new WPCLConverter().convert(reply);
    }
}
