/*
 * Runs an outgoing message through the adaptor pipeline against a local HTTP server that records
 * the request body and answers with a fixed SOAP envelope. setUp starts that server and writes an
 * adaptor configuration for UID 010706, pointing at the server's port, into a temporary plugin
 * folder that each test reads through a URLClassLoader. The first test loads the handler and
 * dispatcher from that configuration, sends a marshalled work-order message and checks both the
 * posted request and the reply read back. The second test adds a template to the same folder and
 * checks how the mapping handler fills a parameter with an empty value.
 */
package com.sysavio.workflow.adaptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sysavio.workflow.adaptor.conf.ConfigurationLoaderFactory;
import com.sysavio.workflow.adaptor.conf.HandlerConfigurationImpl;
import com.sysavio.workflow.adaptor.conf.IMessageProcessorConfiguration;
import com.sysavio.workflow.adaptor.dispatcher.DispatcherFactory;
import com.sysavio.workflow.adaptor.dispatcher.IDispatcher;
import com.sysavio.workflow.adaptor.handler.HandlerFactory;
import com.sysavio.workflow.adaptor.handler.IHandler;
import com.sysavio.workflow.adaptor.handler.MappingXMLTemplateHandler;
import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.MessageImpl;
import com.sysavio.workflow.message.MessageKeyImpl;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.StringPayload;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.Marshaller;
import com.sysavio.workflow.message.util.Unmarshaller;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * An outgoing work-order message goes through the handler and dispatcher that
 * its adaptor configuration names: it is wrapped in SOAP and posted to the
 * device, and the device's SOAP reply comes back as a workflow message.
 */
public class AdaptorPipelineTest {

    /**
     * HTTP server playing the device; it is started before and stopped after every test.
     */
    private HttpServer device;

    /**
     * An AtomicReference because the server's handler writes the body on the server thread while
     * the test reads it on its own.
     */
    private final AtomicReference<String> received = new AtomicReference<String>();

    private File plugin;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress when the
        // configuration is written.
        device = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        device.createContext("/device", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                received.set(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // The reply repeats the request's UID 010706 and key 7 and adds FreeSpace 1024, the
            // values the first test asserts.
            byte[] reply = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                    + "<WFSMessage UID=\"010706\" Type=\"ack\" RequestKey=\"7\"><MessageBody><ParameterList>"
                    + "<Parameter DataType=\"String\" Name=\"FreeSpace\"><Value>1024</Value></Parameter>"
                    + "</ParameterList></MessageBody></WFSMessage></soapenv:Body></soapenv:Envelope>")
                    .getBytes(StandardCharsets.UTF_8);
            // The declared length must equal the bytes written below.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        device.start();

        // The temporary folder is the plugin root; files under it are laid out by message UID, as
        // adaptor/010706/adaptor.xml here.
        plugin = Files.createTempDirectory("plugin").toFile();
        File conf = new File(plugin, "adaptor/010706/adaptor.xml");
        conf.getParentFile().mkdirs();
        // The HTTP destination URL carries the port the server actually bound.
        Files.write(conf.toPath(), ("<message UID=\"010706\"><addressing><destination type=\"HTTP\"><url>http://127.0.0.1:"
                + device.getAddress().getPort() + "/device</url></destination></addressing></message>")
                .getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for open exchanges to finish.
        device.stop(0);
    }

    @Test
    public void outgoingMessageIsSentAsSoapAndReplyIsReadBack() throws Exception {
        WorkflowMessage request = new WorkflowMessage(new MessageUIDImpl("010706"), new MessageKeyImpl(7L));
        request.putValue("Drive", "/mnt/san");
        // The payload is the marshalled work-order XML as text.
        IMessage message = new MessageImpl(new StringPayload(
                XMLDocumentUtility.convertToString(Marshaller.newMarshaller().marshal(request))));

        // The plugin folder is the loader's only root, so the configuration and templates are
        // found there, while the parent loader supplies the library classes.
        ClassLoader loader = new URLClassLoader(new URL[] {plugin.toURI().toURL()}, getClass().getClassLoader());
        IMessageProcessorConfiguration conf = ConfigurationLoaderFactory.newInstance().createStrategy()
                .getConfiguration(loader, request.getMessageUID());
        // The configuration names a single HTTP destination, so the first entry is cast to
        // HTTPDevice.
        HTTPDevice destination = (HTTPDevice) conf.getDestinations().get(0);
        IHandler handler = HandlerFactory.newInstance().createHandler(conf.getHandlerConfiguration());
        IDispatcher dispatcher = DispatcherFactory.newInstance().createDispatcher(conf.getDispatcherConfiguration(),
                destination);

        // process wraps the message in SOAP, send posts it to the device and returns its reply,
        // and postProcess turns that reply back into a workflow message.
        IMessage reply = handler.postProcess(dispatcher.send(handler.process(message)));

        // The received body is the failure message; the Drive parameter must arrive as its value
        // element.
        assertTrue(received.get(), received.get().contains("Envelope"));
        assertTrue(received.get(), received.get().contains("<Value>/mnt/san</Value>"));
        // The reply payload is parsed back to check its type, key and parameter.
        WorkflowMessage response = Unmarshaller.unmarshal(XMLDocumentUtility.loadXml(reply.getPayload().getContent()));
        assertEquals(WorkflowMessage.MessageType.ack, response.getType());
        assertEquals("7", response.getKey().toString());
        assertEquals("1024", response.getParameterValue("FreeSpace"));
    }

    @Test
    public void mappedTemplateTakesAnEmptyParameterValue() throws Exception {
        // The template has a ${...} placeholder for each parameter, filled by the mapping handler.
        File template = new File(plugin, "adaptor/010706/template/outgoing.xml");
        template.getParentFile().mkdirs();
        Files.write(template.toPath(), "<Request><Drive>${Drive}</Drive><Label>${Label}</Label></Request>"
                .getBytes(StandardCharsets.UTF_8));
        WorkflowMessage request = new WorkflowMessage(new MessageUIDImpl("010706"), new MessageKeyImpl(7L));
        request.putValue("Drive", "/mnt/san");
        // An empty Label checks that an empty value produces an empty element.
        request.putValue("Label", "");
        IMessage message = new MessageImpl(new StringPayload(
                XMLDocumentUtility.convertToString(Marshaller.newMarshaller().marshal(request))));

        ClassLoader loader = new URLClassLoader(new URL[] {plugin.toURI().toURL()}, getClass().getClassLoader());
        // The handler is built directly from the UID and the loader, with no dispatcher, since
        // only its output is checked.
        IMessage out = new MappingXMLTemplateHandler(new HandlerConfigurationImpl("010706", loader)).process(message);

        String content = out.getPayload().getContent();
        assertTrue(content, content.contains("<Request><Drive>/mnt/san</Drive><Label></Label></Request>"));
    }
}
