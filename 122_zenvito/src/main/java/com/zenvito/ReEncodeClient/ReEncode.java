package com.zenvito.ReEncodeClient;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * This is the main ReEncode interface.
 * 
 */
public interface ReEncode extends Remote {

    /**
     * @param xportID the unique idenitifier for the recording
     * @param source full path to the source file
     * @param dest full path to the destination file
     * @throws RemoteException
     */
    public String reEncode(String xportID, String source, String dest) throws RemoteException;
    
    /**
     * @param xportID the unique indentifier of the recording
     * @param replyURL the url to post the call-back status
     * @param source full path to the source file
     * @param dest full path to the destination file
     * @throws RemoteException
     */
    public String reEncode(String xportID, String replyURL, String source, String dest) throws RemoteException;
    
    /**
     * @return the percent that is compeleted of the current transcode
     * @throws RemoteException
     */
    public int getPercentComplete() throws RemoteException;
    
    /**
     * @return the unique recording id
     * @throws RemoteException
     */
    public String getXportID() throws RemoteException;
    
    /**
     * @return the error message if one is returned
     * @throws RemoteException
     */
    public String getErrorMessage() throws RemoteException;

    /**
     * 
     * @return true if the process is complete
     * @throws RemoteException
     */
    public boolean isComplete() throws RemoteException;
}
