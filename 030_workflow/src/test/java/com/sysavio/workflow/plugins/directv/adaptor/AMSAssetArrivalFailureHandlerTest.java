/*
 * Checks that a handler built from an adaptor configuration turns the AMS's nack into a control
 * message carrying the configured failure command and selector, and its ack into an ack message.
 * The test writes the configuration, loads it through a class loader rooted at a temporary folder,
 * and builds the handler with the handler factory. It then feeds the handler one nack and one ack.
 */
package com.sysavio.workflow.plugins.directv.adaptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sysavio.workflow.adaptor.conf.ConfigurationLoaderFactory;
import com.sysavio.workflow.adaptor.conf.IMessageProcessorConfiguration;
import com.sysavio.workflow.adaptor.handler.HandlerFactory;
import com.sysavio.workflow.adaptor.handler.IHandler;
import com.sysavio.workflow.message.HTTPPayload;
import com.sysavio.workflow.message.MessageImpl;
import com.sysavio.workflow.message.MessageUIDImpl;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The AMS's answer to an asset arrival becomes a workflow command: a nack is turned into a
 * control message with the configured failure command and selector, an ack gets the success
 * command.
 */
public class AMSAssetArrivalFailureHandlerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void amsAnswerBecomesTheConfiguredCommand() throws Exception {
        File conf = new File(folder.getRoot(), "adaptor/020301/adaptor.xml");
        conf.getParentFile().mkdirs();
        // ACK_COMMAND is the text "null", which is the name of WPCLCommand.NULL, so the ack reply
        // is expected to carry that empty command.
        Files.write(conf.toPath(), ("<message UID=\"020301\"><handler>"
            + "<parameter name=\"CLASS_NAME\" value=\"" + AMSAssetArrivalFailureHandler.class.getName() + "\"/>"
            + "<parameter name=\"NACK_COMMAND\" value=\"create\"/><parameter name=\"ACK_COMMAND\" value=\"null\"/>"
            + "<parameter name=\"SELECTOR\" value=\"AssetArrivalFailure\"/></handler></message>").getBytes(StandardCharsets.UTF_8));
        // The test class's loader is the parent, so the handler class named in CLASS_NAME still
        // resolves while the configuration file comes from the temporary folder.
        ClassLoader plugin = new URLClassLoader(new URL[] { folder.getRoot().toURI().toURL() }, getClass().getClassLoader());
        IMessageProcessorConfiguration configuration = ConfigurationLoaderFactory.newInstance().createStrategy()
            .getConfiguration(plugin, new MessageUIDImpl("020301"));
        IHandler handler = HandlerFactory.newInstance().createHandler(configuration.getHandlerConfiguration());

        String nack = handler.process(new MessageImpl(new HTTPPayload(
            "<WFSMessage UID=\"020301\" Type=\"nack\" RequestKey=\"5\"><MessageBody/></WFSMessage>"))).getPayload().getContent();
        assertTrue(nack, nack.contains("Type=\"control\""));
        assertTrue(nack, nack.contains("<Command Name=\"create\"><CommandParameter Name=\"selector\" Value=\"AssetArrivalFailure\"/></Command>"));

        String ack = handler.process(new MessageImpl(new HTTPPayload(
            "<WFSMessage UID=\"020301\" Type=\"ack\" RequestKey=\"6\"><MessageBody/></WFSMessage>"))).getPayload().getContent();
        assertTrue(ack, ack.contains("Type=\"ack\""));
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of matches; "a<Command Name=\"null\"/>" gives two pieces, one match.
        assertEquals(ack, 1, ack.split("<Command Name=\"null\"/>", -1).length - 1);
    }
}
