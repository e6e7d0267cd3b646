package com.sysavio.workflow.adaptor.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sysavio.workflow.adaptor.AdaptorResponseImpl;
import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.IAdaptorResponse;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.adaptor.conf.IAdaptorConfiguration;
import com.sysavio.workflow.adaptor.IAdaptorService;
import com.sysavio.workflow.adaptor.registry.AdaptorRegistryImpl;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.message.MessageImpl;
import com.sysavio.workflow.message.StringPayload;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.xml.soap.SOAPElement;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.server.AxisServer;
import org.apache.axis.transport.http.HTTPConstants;
import org.junit.After;
import org.junit.Test;

/**
 * A WPCL message posted to the SOAP facade goes to the adaptor of the device and the device's
 * reply comes back in the SOAP body.
 */
public class SOAPFacadeTest {

    private final AdaptorRegistryImpl registry = new AdaptorRegistryImpl();

    /** The adaptor service as the platform registers it, holding the adaptor registry. */
    private final IAdaptorService adaptors = (IAdaptorService) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { IAdaptorService.class }, (p, m, a) -> "getRegistry".equals(m.getName()) ? registry
                    : "getServiceName".equals(m.getName()) ? "adaptors" : null);

    /** Gives the Axis engine's current message context to the facade, as the Axis servlet does. */
    static class Engine extends AxisServer {
        static void current(MessageContext context) {
            setCurrentMessageContext(context);
        }
    }

    @After
    public void unregister() {
        ServiceRegistry.getDefault().unregister(adaptors);
    }

    @Test
    public void commandGoesToTheDeviceAdaptorAndTheReplyComesBack() throws Exception {
        ServiceRegistry.getDefault().register(adaptors.getServiceName(), adaptors);
        List<String> sent = new ArrayList<>();
        registry.registerDeviceAdaptor("encoder", new IAdaptor() {
            public boolean canDeliver(IAdaptorRequest request) {
                return true;
            }

            public IAdaptorResponse transmit(IAdaptorRequest request) {
                sent.add(request.getMessage().getPayload().getContent());
                return new AdaptorResponseImpl(new MessageImpl(null,
                        new StringPayload("<WFSMessage Type=\"response\"><Status>OK</Status></WFSMessage>")));
            }

            public void init(IAdaptorConfiguration configuration) {
            }

            public void destroy() {
            }
        });

        Message request = new Message("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body><WFSMessage UID=\"1\" Type=\"command\"><Command Name=\"create\">"
                + "<CommandParameter Name=\"TemplateName\" Value=\"Ingest\"/></Command></WFSMessage></soapenv:Body>"
                + "</soapenv:Envelope>");
        MessageContext context = new MessageContext(new AxisServer());
        context.setRequestMessage(request);
        context.setCurrentMessage(request);
        context.setProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST, Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ServletRequest.class }, (p, m, a) -> "getRemotePort".equals(m.getName()) ? 4000 : "127.0.0.1"));
        Engine.current(context);

        SOAPEnvelope response = new SOAPEnvelope();
        new SOAPFacade().process(request.getSOAPEnvelope(), response);

        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).contains("Name=\"CreateID\""));
        SOAPElement reply = (SOAPElement) response.getBody().getChildElements().next();
        assertEquals("WFSMessage", reply.getElementName().getLocalName());
        assertEquals("OK", reply.getElementsByTagName("Status").item(0).getFirstChild().getNodeValue());
    }
}
