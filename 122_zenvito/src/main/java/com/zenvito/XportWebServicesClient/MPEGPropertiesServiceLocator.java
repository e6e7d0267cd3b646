/*
 * Builds client stubs for the MPEGProperties SOAP service on top of the Axis Service class. The
 * locator holds two mutable settings, the endpoint address and the port name, and reads both each
 * time a stub is made, so any setter must run before the stub it should affect is requested. Both
 * getMPEGProperties() and getPort parse the current address into a URL, construct an
 * MPEGPropertiesSoapBindingStub with this locator and give it the port name. The JAX-RPC lookups
 * getPort and setEndpointAddress match port names against the single known port, MPEGProperties.
 */
package com.zenvito.XportWebServicesClient;

public class MPEGPropertiesServiceLocator extends org.apache.axis.client.Service implements MPEGPropertiesService {

    public MPEGPropertiesServiceLocator() {
    }


    /**
     * Passes the Axis engine configuration straight to the superclass.
     */
    public MPEGPropertiesServiceLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    /**
     * The superclass reads the WSDL at wsdlLoc and selects the service named by sName.
     */
    public MPEGPropertiesServiceLocator(String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for MPEGProperties
    private String MPEGProperties_address = "http://localhost:80/axis/services/MPEGProperties";

    /**
     * Gives the address that the next stub will use: the localhost default until one of the
     * setters replaces it.
     */
    public String getMPEGPropertiesAddress() {
        return MPEGProperties_address;
    }

    // The WSDD service name defaults to the port name.
    private String MPEGPropertiesWSDDServiceName = "MPEGProperties";

    /**
     * Each stub made after a change to this name takes it as its port name.
     */
    public String getMPEGPropertiesWSDDServiceName() {
        return MPEGPropertiesWSDDServiceName;
    }

    public void setMPEGPropertiesWSDDServiceName(String name) {
        MPEGPropertiesWSDDServiceName = name;
    }

    /**
     * The address must parse as a URL. For example, "axis/services/MPEGProperties" has no
     * protocol, so the resulting MalformedURLException is rethrown wrapped in a ServiceException.
     */
    public MPEGProperties getMPEGProperties() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(MPEGProperties_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getMPEGProperties(endpoint);
    }

    public MPEGProperties getMPEGProperties(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            // A new stub is built on every call, and none is cached.
            MPEGPropertiesSoapBindingStub _stub = new MPEGPropertiesSoapBindingStub(portAddress, this);
            _stub.setPortName(getMPEGPropertiesWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            // An AxisFault from construction yields null rather than an exception, so callers must
            // check the result.
            return null;
        }
    }

    public void setMPEGPropertiesEndpointAddress(String address) {
        MPEGProperties_address = address;
    }


    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        try {
            // This passes for MPEGProperties or any type that extends or implements it. A null
            // argument throws a NullPointerException here, which the catch below wraps.
            if (com.zenvito.XportWebServicesClient.MPEGProperties.class.isAssignableFrom(serviceEndpointInterface)) {
                MPEGPropertiesSoapBindingStub _stub = new MPEGPropertiesSoapBindingStub(new java.net.URL(MPEGProperties_address), this);
                _stub.setPortName(getMPEGPropertiesWSDDServiceName());
                return _stub;
            }
        }
        catch (Throwable t) {
            // Every failure here is rethrown, whether a bad URL, an AxisFault or a null argument,
            // unlike getMPEGProperties(URL), which returns null on an AxisFault.
            throw new javax.xml.rpc.ServiceException(t);
        }
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // With no port name, the lookup uses the interface alone.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        String inputPortName = portName.getLocalPart();
        // Only the local part is compared, so a QName in any namespace with local part
        // "MPEGProperties" matches.
        if ("MPEGProperties".equals(inputPortName)) {
            return getMPEGProperties();
        }
        else  {
            // For any other name, getPort throws unless the interface matches, so the cast only
            // runs on a stub it built.
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("urn:MPEGProperties", "MPEGPropertiesService");
    }

    /**
     * Built on first use and then reused. It holds one QName.
     */
    private java.util.HashSet ports = null;

    public java.util.Iterator getPorts() {
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("urn:MPEGProperties", "MPEGProperties"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(String portName, String address) throws javax.xml.rpc.ServiceException {

// The comparison is exact and case-sensitive, so "mpegproperties" is rejected with a
// ServiceException.
if ("MPEGProperties".equals(portName)) {
            setMPEGPropertiesEndpointAddress(address);
        }
        else
{ // Unknown Port Name
            throw new javax.xml.rpc.ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(javax.xml.namespace.QName portName, String address) throws javax.xml.rpc.ServiceException {
        // Only the local part is used, and a null portName throws a NullPointerException.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
