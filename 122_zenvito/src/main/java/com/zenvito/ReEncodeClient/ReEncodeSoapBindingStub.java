/*
 * Sends each call of the ReEncode interface to a SOAP service as an RPC-style, SOAP-encoded
 * operation of the same name and returns the decoded reply. Each public method passes its
 * operation name, the XML type it expects back, and its argument names and values to the private
 * invoke. invoke builds a new Axis Call for the request, points it at the endpoint set in the
 * constructor, declares every argument as a string input, and runs the call with the stub's
 * request headers and attachments. The int and boolean replies go through JavaUtils.convert before
 * they are unboxed.
 */
package com.zenvito.ReEncodeClient;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.NoEndPointException;
import org.apache.axis.client.Call;
import org.apache.axis.client.Stub;
import org.apache.axis.encoding.XMLType;
import org.apache.axis.utils.JavaUtils;

/**
 * Client stub of the ReEncode SOAP service (RPC style, SOAP encoding, namespace urn:ReEncode): each
 * call of the interface is sent as the operation of the same name to the endpoint the locator gives.
 */
public class ReEncodeSoapBindingStub extends Stub implements ReEncode {

    private static final String NAMESPACE = "urn:ReEncode";

    /**
     * A null service is replaced with a new Axis client Service, so _createCall always has a
     * service to create calls from. A null endpoint is accepted here, but every later call then
     * fails with NoEndPointException.
     */
    public ReEncodeSoapBindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        this.service = (service == null) ? new org.apache.axis.client.Service() : service;
        this.cachedEndpoint = endpointURL;
    }

    public String reEncode(String xportID, String source, String dest) throws RemoteException {
        return (String) invoke("reEncode", XMLType.XSD_STRING,
                new String[] {"xportID", "source", "dest"}, new Object[] {xportID, source, dest});
    }

    /**
     * Both overloads use the same operation name. This form differs only in sending replyURL as an
     * extra parameter between xportID and source.
     */
    public String reEncode(String xportID, String replyURL, String source, String dest) throws RemoteException {
        return (String) invoke("reEncode", XMLType.XSD_STRING,
                new String[] {"xportID", "replyURL", "source", "dest"}, new Object[] {xportID, replyURL, source, dest});
    }

    public int getPercentComplete() throws RemoteException {
        return ((Integer) JavaUtils.convert(invoke("getPercentComplete", XMLType.XSD_INT, new String[0], new Object[0]),
                int.class)).intValue();
    }

    public String getXportID() throws RemoteException {
        return (String) invoke("getXportID", XMLType.XSD_STRING, new String[0], new Object[0]);
    }

    public String getErrorMessage() throws RemoteException {
        return (String) invoke("getErrorMessage", XMLType.XSD_STRING, new String[0], new Object[0]);
    }

    public boolean isComplete() throws RemoteException {
        return ((Boolean) JavaUtils.convert(invoke("isComplete", XMLType.XSD_BOOLEAN, new String[0], new Object[0]),
                boolean.class)).booleanValue();
    }

    /**
     * All arguments are strings; a SOAP fault from the service comes back as the thrown AxisFault.
     */
    private Object invoke(String operation, QName returnType, String[] names, Object[] args) throws RemoteException {
        // The endpoint is checked before anything else, so without one no Call is created and
        // nothing is sent.
        if (cachedEndpoint == null) {
            throw new NoEndPointException();
        }
        Call call;
        try {
            // A fresh Call per request keeps the parameters and return type declared for one
            // operation out of the next.
            call = _createCall();
        } catch (ServiceException e) {
            throw new AxisFault("Failure trying to get the Call object", e);
        }
        call.setTargetEndpointAddress(cachedEndpoint);
        call.setOperationName(new QName(NAMESPACE, operation));
        // The SOAPAction is left empty, so the operation is identified only by the qualified name
        // set just above.
        call.setSOAPActionURI("");
        call.setEncodingStyle(org.apache.axis.Constants.URI_SOAP11_ENC);
        // Each name is declared as an xsd:string input in array order, which must match the order
        // of the args passed to call.invoke. An empty names array sends the operation with no
        // parameters.
        for (String name : names) {
            call.addParameter(name, XMLType.XSD_STRING, ParameterMode.IN);
        }
        call.setReturnType(returnType);
        // Headers and attachments set on the stub are copied onto this call before it is sent, and
        // attachments in the reply are read back onto the stub afterwards.
        setRequestHeaders(call);
        setAttachments(call);
        Object result = call.invoke(args);
        extractAttachments(call);
        return result;
    }
}
