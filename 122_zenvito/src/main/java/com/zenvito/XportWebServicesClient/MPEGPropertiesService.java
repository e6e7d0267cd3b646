/*
 * Declares how a client gets an MPEGProperties port, either at the service's default address or at
 * a URL it supplies.
 */
package com.zenvito.XportWebServicesClient;

public interface MPEGPropertiesService extends javax.xml.rpc.Service {
    public String getMPEGPropertiesAddress();

    public MPEGProperties getMPEGProperties() throws javax.xml.rpc.ServiceException;

    public MPEGProperties getMPEGProperties(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
