/*
 * Handles an incoming SOAP call under Axis by passing it to the workflow adaptor layer and putting
 * the adaptor's reply into the response envelope. process turns the current Axis message and the
 * caller's remote host and port into an adaptor request, picks an adaptor from the registry and
 * transmits. It then parses the reply payload text into a DOM document and adds it to the response
 * body. Parsing uses a per-thread DocumentBuilder and Transformer that are reset before each use,
 * and any failure becomes a SOAP fault carrying the exception message.
 */
package com.sysavio.workflow.adaptor.webservice;

import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.adaptor.IAdaptorResponse;
import com.sysavio.workflow.adaptor.IAdaptorService;
import com.sysavio.workflow.adaptor.registry.IAdaptorRegistry;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.message.IPayload;

import java.io.StringReader;

import javax.servlet.ServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.server.ServiceLifecycle;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.transport.http.HTTPConstants;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class SOAPFacade implements ServiceLifecycle {

  private static final Logger logger = Logger.getLogger(SOAPFacade.class);

  /**
   * DocumentBuilder instances are not thread-safe, so each request thread gets its own, created
   * lazily on first use.
   */
  private static final ThreadLocal<DocumentBuilder> documentBuilders =
      new ThreadLocal<DocumentBuilder>() {
        protected DocumentBuilder initialValue() {
          try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder();
          }
          catch (ParserConfigurationException e) {
            // A parser configuration failure becomes an unchecked Error thrown from get(), which
            // inside process ends up as a SOAP fault.
            throw new Error();
          }
        }
      };

  private static final ThreadLocal<Transformer> transformers = new ThreadLocal<Transformer>() {
    protected Transformer initialValue() {
      try {
        // The no-argument transformer is an identity transform, copying the source XML unchanged
        // into the target.
        return TransformerFactory.newInstance().newTransformer();
      } catch (TransformerException e) { throw new Error(); }
    }
  };

  public void init(Object config) throws ServiceException {
    logger.info("Initialized");
  }

  public void destroy() {
    logger.info("Destroyed");
  }

  public void process(SOAPEnvelope req, SOAPEnvelope res) {

    logger.debug("Processing message...");

    // The Axis context for the current thread supplies both the raw message and the servlet
    // request it arrived on.
    MessageContext context = MessageContext.getCurrentContext();
    Message msg = (Message) context.getMessage();
    try {

      ServletRequest servlet =
          (ServletRequest) context.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
      IAdaptorRequest request =
          AdaptorRequestFactory.newInstance().createRequest(msg, servlet.getRemoteHost(), servlet.getRemotePort());
      IAdaptorRegistry registry =
          ((IAdaptorService) ServiceRegistry.getDefault().lookup(IAdaptorService.class))
              .getRegistry();
      // The registry decides from the request which adaptor handles it, and the adaptor's payload
      // content is then parsed as XML text.
      IAdaptor adaptor = registry.getAdaptor(request);
      IAdaptorResponse response = adaptor.transmit(request);
      IPayload payload = response.getMessage().getPayload();

      // A new empty document receives the parsed payload through the identity transform and then
      // becomes the response body content.
      Document ret = getDocumentBuilder().newDocument();
      getTransformer().transform(new StreamSource(new StringReader(payload.getContent())),
          new DOMResult(ret));
      res.getBody().addDocument(ret);
    } catch (Throwable e) {
      logger.error("An error occured while processing the message", e);
      addSOAPFault(res, e);
    } finally {
      logger.info("Done processing message");
    }
  }

  private void addSOAPFault(SOAPEnvelope envelope, Throwable e) {

    try {
      // The fault string is the exception message, which may be null for exceptions created
      // without one.
      envelope.getBody().addFault();
      envelope.getBody().getFault().setFaultString(e.getMessage());
    } catch (SOAPException se) {
      logger.error(se.getMessage(), se);
    }
  }


  private Transformer getTransformer() {
    Transformer transformer = transformers.get();
    // reset clears parameters and output properties left over from the previous use on this
    // thread.
    transformer.reset();
    return transformer;
  }

  private DocumentBuilder getDocumentBuilder() {
    DocumentBuilder builder = documentBuilders.get();
    // reset returns the builder to its factory configuration, dropping any entity resolver or
    // error handler set earlier.
    builder.reset();
    return builder;
  }

}
