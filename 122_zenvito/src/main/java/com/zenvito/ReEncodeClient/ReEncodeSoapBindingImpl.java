/*
 * Serves the ReEncode interface on the server side by forwarding each call, unchanged, to one
 * encoder object from the XportWebServices package. The return values come straight from that
 * encoder.
 */
package com.zenvito.ReEncodeClient;

import java.rmi.RemoteException;

public class ReEncodeSoapBindingImpl implements ReEncode {

    /**
     * Static, so every instance of this binding shares one encoder. Progress, ID, error and
     * completion queries therefore report that single object's state rather than the state of a
     * per-caller job.
     */
    private static final com.zenvito.XportWebServices.ReEncode encode = new com.zenvito.XportWebServices.ReEncode();
    
    /**
     * @see com.zenvito.XportWebServices.ReEncode#reEncode(String, String, String)
     */
    public String reEncode(String xportID, String source, String dest) throws RemoteException {
        return encode.reEncode(xportID, source, dest);
    }

    /**
     * @see com.zenvito.XportWebServices.ReEncode#getPercentComplete()
     */
    public int getPercentComplete() throws RemoteException {
        return encode.getPercentComplete();
    }

    /**
     * @see com.zenvito.XportWebServices.ReEncode#getXportID()
     */
    public String getXportID() throws RemoteException {
        return encode.getXportID();
    }

    /**
     * @see com.zenvito.XportWebServices.ReEncode#getErrorMessage()
     */
    public String getErrorMessage() throws RemoteException {
        return encode.getErrorMessage();
    }

    /**
     * @see com.zenvito.XportWebServices.ReEncode#isComplete()
     */
    public boolean isComplete() throws RemoteException {
        return encode.isComplete();
    }

    /**
     * @see com.zenvito.XportWebServices.ReEncode#reEncode(String, String, String, String)
     */
    public String reEncode(String xportID, String replyURL, String source, String dest) throws RemoteException {
        return encode.reEncode(xportID, replyURL, source, dest);
    }
}
