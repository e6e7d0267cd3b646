/*
 * Answers the MPEG stream queries on the service side, one remote operation per method. The class
 * has no fields, so one instance holds no state between calls, and the methods need no order.
 */
package com.zenvito.XportWebServicesClient;

/**
 * Server-side implementation. Each method passes filename unchanged to the static method of the
 * same name in com.zenvito.XportWebServices.MPEGProperties. That class shares this interface's
 * simple name, so it is fully qualified. Any checking of the name, handling of null and errors
 * come from those static methods, because nothing here catches or converts them.
 */
public class MPEGPropertiesSoapBindingImpl implements MPEGProperties
{
    public String validate(String filename) throws java.rmi.RemoteException
    {
        // Whatever string the static method returns goes back to the caller unchanged. No check is
        // made here on the empty or descriptive result.
        return com.zenvito.XportWebServices.MPEGProperties.validate(filename);
    }

    public String getRunTime(String filename) throws java.rmi.RemoteException
    {
        return com.zenvito.XportWebServices.MPEGProperties.getRunTime(filename);
    }

    public boolean isMPEG2(String filename) throws java.rmi.RemoteException
    {
        return com.zenvito.XportWebServices.MPEGProperties.isMPEG2(filename);
    }

    public boolean isMPEG4(String filename) throws java.rmi.RemoteException
    {
        return com.zenvito.XportWebServices.MPEGProperties.isMPEG4(filename);
    }

    public boolean needsReEncoding(String filename) throws java.rmi.RemoteException
    {
        return com.zenvito.XportWebServices.MPEGProperties.needsReEncoding(filename);
    }

    public String getEncodingType(String filename) throws java.rmi.RemoteException
    {
        return com.zenvito.XportWebServices.MPEGProperties.getEncodingType(filename);
    }

    public double getAspectRatio(String filename) throws java.rmi.RemoteException
    {
        return com.zenvito.XportWebServices.MPEGProperties.getAspectRatio(filename);
    }

    public String getResolution(String filename) throws java.rmi.RemoteException
    {
        return com.zenvito.XportWebServices.MPEGProperties.getResolution(filename);
    }

    public boolean isDropFrame(String filename) throws java.rmi.RemoteException
    {
        return com.zenvito.XportWebServices.MPEGProperties.isDropFrame(filename);
    }

    public double getTransportRate(String filename) throws java.rmi.RemoteException
    {
        return com.zenvito.XportWebServices.MPEGProperties.getTransportRate(filename);
    }

    /**
     * The video rate is sent as an int, while getTransportRate sends a double.
     */
    public int getVideoRate(String filename) throws java.rmi.RemoteException
    {
        return com.zenvito.XportWebServices.MPEGProperties.getVideoRate(filename);
    }

    public java.util.HashMap getAudioModes(String filename) throws java.rmi.RemoteException
    {
        // Returns the static method's map reference as it is, and no copy is made here. The raw
        // HashMap type leaves the key and value types unchecked by the compiler.
        return com.zenvito.XportWebServices.MPEGProperties.getAudioModes(filename);
    }

    public String getGOPStructure(String filename) throws java.rmi.RemoteException
    {
        return com.zenvito.XportWebServices.MPEGProperties.getGOPStructure(filename);
    }

    public int getGOPLength(String filename) throws java.rmi.RemoteException
    {
        return com.zenvito.XportWebServices.MPEGProperties.getGOPLength(filename);
    }

    public boolean isVariableGOP(String filename) throws java.rmi.RemoteException
    {
        return com.zenvito.XportWebServices.MPEGProperties.isVariableGOP(filename);
    }

    public boolean isConstantBitRate(String filename) throws java.rmi.RemoteException
    {
        return com.zenvito.XportWebServices.MPEGProperties.isConstantBitRate(filename);
    }

    public boolean isHD(String filename) throws java.rmi.RemoteException
    {
        return com.zenvito.XportWebServices.MPEGProperties.isHD(filename);
    }

    public double getFrameRate(String filename) throws java.rmi.RemoteException
    {
        return com.zenvito.XportWebServices.MPEGProperties.getFrameRate(filename);
    }

    public int getPCRPid(String filename) throws java.rmi.RemoteException
    {
        // The three PID methods each return an int exactly as the static method gives it, with no
        // range check here.
        return com.zenvito.XportWebServices.MPEGProperties.getPCRPid(filename);
    }

    public int getPMTPid(String filename) throws java.rmi.RemoteException
    {
        return com.zenvito.XportWebServices.MPEGProperties.getPMTPid(filename);
    }

    public int getVideoPid(String filename) throws java.rmi.RemoteException
    {
        return com.zenvito.XportWebServices.MPEGProperties.getVideoPid(filename);
    }

    public java.util.HashMap getMPEGProperties(String filename) throws java.rmi.RemoteException
    {
        // Like getAudioModes, this returns the raw map from the static method with no copy or
        // filtering.
        return com.zenvito.XportWebServices.MPEGProperties.getMPEGProperties(filename);
    }

    public boolean hasCC(String filename) throws java.rmi.RemoteException
    {
        // A boolean goes straight through, so the only failure this method can report is one that
        // the static call throws.
        return com.zenvito.XportWebServices.MPEGProperties.hasCC(filename);
    }

}
