/*
 * Sends each MPEGProperties query about one file to a SOAP service as an RPC-style, SOAP-encoded
 * operation and returns the decoded answer. Every public method passes the operation name, the XML
 * type it expects back, and the file name to the private invoke. invoke builds a new Axis Call,
 * points it at the endpoint set in the constructor, declares one string input named filename, and
 * runs the call with the stub's request headers and attachments. Boolean, int and double replies
 * go through JavaUtils.convert to the primitive class before the wrapper cast and unboxing. The
 * two map replies are converted to HashMap. Apart from the endpoint and service set at
 * construction, no state is shared between calls.
 */
package com.zenvito.XportWebServicesClient;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;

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
 * Client stub of the MPEGProperties SOAP service (RPC style, SOAP encoding, namespace
 * urn:MPEGProperties): each call of the interface is sent as the operation of the same name, with
 * the file name as its one argument, to the endpoint the locator gives.
 */
public class MPEGPropertiesSoapBindingStub extends Stub implements MPEGProperties {

    private static final String NAMESPACE = "urn:MPEGProperties";

    /**
     * A null service is replaced with a new Axis client Service, so _createCall has a service to
     * create calls from. A null endpoint is stored as given and makes every query throw
     * NoEndPointException.
     */
    public MPEGPropertiesSoapBindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        this.service = (service == null) ? new org.apache.axis.client.Service() : service;
        this.cachedEndpoint = endpointURL;
    }

    public String validate(String filename) throws RemoteException {
        // String replies are returned exactly as the service decoded them, with no parsing or
        // checking in the stub.
        return (String) invoke("validate", XMLType.XSD_STRING, filename);
    }

    public String getRunTime(String filename) throws RemoteException {
        return (String) invoke("getRunTime", XMLType.XSD_STRING, filename);
    }

    public boolean isMPEG2(String filename) throws RemoteException {
        // Boolean queries all follow this shape: xsd:boolean is declared as the return type, and
        // the reply is converted toward boolean before the Boolean cast and unboxing.
        return ((Boolean) JavaUtils.convert(invoke("isMPEG2", XMLType.XSD_BOOLEAN, filename), boolean.class)).booleanValue();
    }

    public boolean isMPEG4(String filename) throws RemoteException {
        return ((Boolean) JavaUtils.convert(invoke("isMPEG4", XMLType.XSD_BOOLEAN, filename), boolean.class)).booleanValue();
    }

    public boolean needsReEncoding(String filename) throws RemoteException {
        return ((Boolean) JavaUtils.convert(invoke("needsReEncoding", XMLType.XSD_BOOLEAN, filename), boolean.class)).booleanValue();
    }

    public String getEncodingType(String filename) throws RemoteException {
        return (String) invoke("getEncodingType", XMLType.XSD_STRING, filename);
    }

    public double getAspectRatio(String filename) throws RemoteException {
        // Double queries declare xsd:double and unbox the converted reply the same way, so a
        // fractional value from the service keeps its precision.
        return ((Double) JavaUtils.convert(invoke("getAspectRatio", XMLType.XSD_DOUBLE, filename), double.class)).doubleValue();
    }

    public String getResolution(String filename) throws RemoteException {
        return (String) invoke("getResolution", XMLType.XSD_STRING, filename);
    }

    public boolean isDropFrame(String filename) throws RemoteException {
        return ((Boolean) JavaUtils.convert(invoke("isDropFrame", XMLType.XSD_BOOLEAN, filename), boolean.class)).booleanValue();
    }

    public double getTransportRate(String filename) throws RemoteException {
        return ((Double) JavaUtils.convert(invoke("getTransportRate", XMLType.XSD_DOUBLE, filename), double.class)).doubleValue();
    }

    public HashMap getAudioModes(String filename) throws RemoteException {
        // The reply is declared as a SOAP map and converted to a raw HashMap. The stub fixes no
        // key or value types, so callers get whatever types the deserializer produced for the
        // entries.
        return (HashMap) JavaUtils.convert(invoke("getAudioModes", org.apache.axis.Constants.SOAP_MAP, filename), HashMap.class);
    }

    public String getGOPStructure(String filename) throws RemoteException {
        return (String) invoke("getGOPStructure", XMLType.XSD_STRING, filename);
    }

    public int getGOPLength(String filename) throws RemoteException {
        // Int queries declare xsd:int. The Integer cast depends on convert turning the decoded
        // reply into an Integer.
        return ((Integer) JavaUtils.convert(invoke("getGOPLength", XMLType.XSD_INT, filename), int.class)).intValue();
    }

    public int getVideoRate(String filename) throws RemoteException {
        return ((Integer) JavaUtils.convert(invoke("getVideoRate", XMLType.XSD_INT, filename), int.class)).intValue();
    }

    public boolean isVariableGOP(String filename) throws RemoteException {
        return ((Boolean) JavaUtils.convert(invoke("isVariableGOP", XMLType.XSD_BOOLEAN, filename), boolean.class)).booleanValue();
    }

    public boolean isConstantBitRate(String filename) throws RemoteException {
        return ((Boolean) JavaUtils.convert(invoke("isConstantBitRate", XMLType.XSD_BOOLEAN, filename), boolean.class)).booleanValue();
    }

    public boolean isHD(String filename) throws RemoteException {
        return ((Boolean) JavaUtils.convert(invoke("isHD", XMLType.XSD_BOOLEAN, filename), boolean.class)).booleanValue();
    }

    public double getFrameRate(String filename) throws RemoteException {
        return ((Double) JavaUtils.convert(invoke("getFrameRate", XMLType.XSD_DOUBLE, filename), double.class)).doubleValue();
    }

    public int getPCRPid(String filename) throws RemoteException {
        // The PID queries use the same single-filename request as every other method here, with an
        // xsd:int reply.
        return ((Integer) JavaUtils.convert(invoke("getPCRPid", XMLType.XSD_INT, filename), int.class)).intValue();
    }

    public int getPMTPid(String filename) throws RemoteException {
        return ((Integer) JavaUtils.convert(invoke("getPMTPid", XMLType.XSD_INT, filename), int.class)).intValue();
    }

    public int getVideoPid(String filename) throws RemoteException {
        return ((Integer) JavaUtils.convert(invoke("getVideoPid", XMLType.XSD_INT, filename), int.class)).intValue();
    }

    public HashMap getMPEGProperties(String filename) throws RemoteException {
        // The whole property set comes back as a single SOAP map, converted to HashMap like the
        // audio modes.
        return (HashMap) JavaUtils.convert(invoke("getMPEGProperties", org.apache.axis.Constants.SOAP_MAP, filename), HashMap.class);
    }

    public boolean hasCC(String filename) throws RemoteException {
        return ((Boolean) JavaUtils.convert(invoke("hasCC", XMLType.XSD_BOOLEAN, filename), boolean.class)).booleanValue();
    }

    /**
     * A SOAP fault from the service comes back as the thrown AxisFault.
     */
    private Object invoke(String operation, QName returnType, String filename) throws RemoteException {
        // The endpoint is checked first, so without one no Call is created and no request is sent.
        if (cachedEndpoint == null) {
            throw new NoEndPointException();
        }
        Call call;
        try {
            // A new Call is made per query, so the parameter and return type declared for one
            // operation do not carry over to the next.
            call = _createCall();
        } catch (ServiceException e) {
            throw new AxisFault("Failure trying to get the Call object", e);
        }
        call.setTargetEndpointAddress(cachedEndpoint);
        call.setOperationName(new QName(NAMESPACE, operation));
        // An empty SOAPAction is sent, so the operation is identified only by the qualified name
        // in the urn:MPEGProperties namespace.
        call.setSOAPActionURI("");
        call.setEncodingStyle(org.apache.axis.Constants.URI_SOAP11_ENC);
        // Exactly one parameter is declared, matching the one-element argument array below. Its
        // name, filename, is the element name used in the request.
        call.addParameter("filename", XMLType.XSD_STRING, ParameterMode.IN);
        call.setReturnType(returnType);
        setRequestHeaders(call);
        setAttachments(call);
        // Attachments in the reply are read back onto the stub only after invoke returns. A fault
        // thrown by invoke skips that step.
        Object result = call.invoke(new Object[] {filename});
        extractAttachments(call);
        return result;
    }
}
