/*
 * Builds client-side SOAP proxies for the ReEncode remote interface on top of the Axis client
 * Service. The locator keeps a mutable endpoint address and port name, and each stub it creates
 * reads them at that moment. Call setEndpointAddress or setReEncodeWSDDServiceName before
 * getReEncode or getPort for the change to reach the returned stub. The getPort variants choose a
 * stub by interface or by port local name. getServiceName and getPorts report one port under the
 * "urn:ReEncode" namespace.
 */
package com.zenvito.ReEncodeClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.Remote;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.EngineConfiguration;
import org.apache.axis.client.Service;
import org.apache.axis.client.Stub;

public class ReEncodeServiceLocator extends Service implements ReEncodeService {

    public ReEncodeServiceLocator() {
    }


    public ReEncodeServiceLocator(EngineConfiguration config) {
        super(config);
    }

    public ReEncodeServiceLocator(String wsdlLoc, QName sName) throws ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for ReEncode
    private String ReEncode_address = "http://localhost:80/axis/services/ReEncode";

    public String getReEncodeAddress() {
        return ReEncode_address;
    }

    // The WSDD service name defaults to the port name.
    private String ReEncodeWSDDServiceName = "ReEncode";

    public String getReEncodeWSDDServiceName() {
        return ReEncodeWSDDServiceName;
    }

    public void setReEncodeWSDDServiceName(String name) {
        ReEncodeWSDDServiceName = name;
    }

    public ReEncode getReEncode() throws ServiceException {
       URL endpoint;
        try {
            // The stored address is parsed on each call, so a malformed value set earlier only
            // shows up here, wrapped in a ServiceException.
            endpoint = new URL(ReEncode_address);
        }
        catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
        return getReEncode(endpoint);
    }

    public ReEncode getReEncode(URL portAddress) throws ServiceException {
        try {
            ReEncodeSoapBindingStub _stub = new ReEncodeSoapBindingStub(portAddress, this);
            // The stub takes the port name current at creation; renaming later does not relabel
            // stubs already returned.
            _stub.setPortName(getReEncodeWSDDServiceName());
            return _stub;
        }
        catch (AxisFault e) {
            return null;
        }
    }

    public void setReEncodeEndpointAddress(String address) {
        // No validation happens here; a bad address fails only when a stub is next built from it.
        ReEncode_address = address;
    }


    // Use to get a proxy class for ReEncodePort
    public Remote getPort(Class serviceEndpointInterface) throws ServiceException {
        try {
            // Accepts the ReEncode interface itself or any subtype. A null class makes
            // isAssignableFrom throw, and the catch below wraps that.
            if (ReEncode.class.isAssignableFrom(serviceEndpointInterface)) {
                ReEncodeSoapBindingStub _stub = new ReEncodeSoapBindingStub(new URL(ReEncode_address), this);
                _stub.setPortName(getReEncodeWSDDServiceName());
                return _stub;
            }
        }
        catch (Throwable t) {
            // Any failure while building the stub, such as a malformed stored address, reaches the
            // caller as a ServiceException.
            throw new ServiceException(t);
        }
        throw new ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    // Use to get a proxy class for ReEncodePort
    public Remote getPort(QName portName, Class serviceEndpointInterface) throws ServiceException {
        // With no port name, the stub is chosen by interface alone.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        String inputPortName = portName.getLocalPart();
        // Only the local part is compared, so a QName with any namespace and local part "ReEncode"
        // takes this branch.
        if ("ReEncode".equals(inputPortName)) {
            return getReEncode();
        }
        else  {
            // For other names a stub is still built from the interface and then labelled with the
            // caller's full QName.
            Remote _stub = getPort(serviceEndpointInterface);
            ((Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public QName getServiceName() {
        return new QName("urn:ReEncode", "ReEncodeService");
    }

    /**
     * Cache for getPorts, left null until the first request.
     */
    private HashSet ports = null;

    public Iterator getPorts() {
        // Filled once on first call and reused afterwards; it holds a single port.
        if (ports == null) {
            ports = new HashSet();
            ports.add(new QName("urn:ReEncode", "ReEncode"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(String portName, String address) throws ServiceException {
        // The match is exact and case-sensitive, so "reencode" falls to the exception below.
        if ("ReEncode".equals(portName)) {
            setReEncodeEndpointAddress(address);
        }

        else
 { // Unknown Port Name
            throw new ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(QName portName, String address) throws ServiceException {
        // The namespace is dropped, so only the local part decides which address is set.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
