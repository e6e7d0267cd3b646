/*
 * Declares how client code obtains a ReEncode proxy, either from the service's stored endpoint
 * address or from a caller-supplied URL.
 */
package com.zenvito.ReEncodeClient;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface ReEncodeService extends Service {
    public String getReEncodeAddress();

    public ReEncode getReEncode() throws ServiceException;

    public ReEncode getReEncode(URL portAddress) throws ServiceException;
}
