package com.zenvito.XportWebServicesClient;

import java.util.HashMap;

/**
 * Remote service interface for querying properties of an MPEG file on the server. It extends
 * java.rmi.Remote so it can serve as a JAX-RPC endpoint interface, which is why every method
 * declares RemoteException. Within this package it is implemented by
 * MPEGPropertiesSoapBindingImpl, which forwards each call to static methods, and it is returned by
 * MPEGPropertiesServiceLocator as a SOAP stub. Every method takes only a file name, so each call
 * is an independent remote request with no state kept between calls. The two HashMap results are
 * raw types, so callers cast keys and values themselves; keep them as HashMap rather than Map,
 * because the implementing class's signatures must match. Adding, removing or renaming a method
 * here also means changing the implementation class and the binding stub.
 */
public interface MPEGProperties extends java.rmi.Remote {

	/**
	 * Validates the file as an MPEG stream
	 * @param filename The file to validate as an MPEG stream
	 * @return "", if the file is validly formatted, or a string describing why it is not
	 */
    public String validate(String filename) throws java.rmi.RemoteException;

	/**
	 * Returns the total runtime of the file as a string
	 * @param filename The file to query for runtime
	 * @return a run-time formatted string
	 */
    public String getRunTime(String filename) throws java.rmi.RemoteException;

	/**
	 * Returns true if the file is MPEG-2
	 * @param filename The file to query for MPEG-2 encoding
	 */
    public boolean isMPEG2(String filename) throws java.rmi.RemoteException;

	/**
	 * Returns true if the file is MPEG-4
	 * @param filename The file to query for MPEG-4 encoding
	 */
    public boolean isMPEG4(String filename) throws java.rmi.RemoteException;

	/**
	 * Returns true if the file needs re-encoding, else returns false
	 * @param filename The file to query if it needs re-encoding
	 */
    public boolean needsReEncoding(String filename) throws java.rmi.RemoteException;

	/**
	 * Returns the encoding type of the video strream
	 * @param filename The file to query for its encoding type
	 * @return "mpeg4-sp", "h263", etc
	 */
    public String getEncodingType(String filename) throws java.rmi.RemoteException;

	/**
	 * Returns the aspect ratio as a number (ex: 1.77778)
	 * @param filename The file to query for its aspect ratio
	 * @return A nubmer representing its aspect ratio
	 */
    public double getAspectRatio(String filename) throws java.rmi.RemoteException;

	/**
	 * Returns the resolution in terms of horizontal x vertical (ex: "640x480")
	 * @param filename The file to query for its resolution
	 * @return A string describing its resolution
	 */
    public String getResolution(String filename) throws java.rmi.RemoteException;

	/**
	 * Returns if the video has been encoded as a drop-frame rate
	 * @param filename The file to query if it is drop-frame
	 */
    public boolean isDropFrame(String filename) throws java.rmi.RemoteException;

	/**
	 * Returns the transport rate of the stream
	 * @param filename The file to query for its transport rate
	 */
    public double getTransportRate(String filename) throws java.rmi.RemoteException;

	/**
	 * Returns the audio modes of the file properties
	 */
    public HashMap getAudioModes(String filename) throws java.rmi.RemoteException;

	/**
	 * Returns the Group-of-picture structure
	 * @param filename The file to query for GOP structure
	 * @return a string describing the GOP structure
	 */
    public String getGOPStructure(String filename) throws java.rmi.RemoteException;

	/**
	 * Returns the group of picture length (frames per I frame)
	 * @param filename The file to query for GOP length
	 * @return an integer describing the length of the GOP
	 */
    public int getGOPLength(String filename) throws java.rmi.RemoteException;

	/**
	 * Returns the video rate of the stream
	 * @param filename The file to query for is video rate
	 */
    public int getVideoRate(String filename) throws java.rmi.RemoteException;

	/**
	 * Returns if the video stream has a variable GOP structure
	 * @param filename The file to query if it has a variable GOP structure
	 */
    public boolean isVariableGOP(String filename) throws java.rmi.RemoteException;

	/**
	 * Returns true if the file is constant bit rate (CBR), else it is variable bit rate (VBR), and returns false
	 * @param filename The file to query if it is CBR
	 */
    public boolean isConstantBitRate(String filename) throws java.rmi.RemoteException;

	/**
	 * Returns if the file if an HD stream
	 * @param filename The file to query if it is HD
	 */
    public boolean isHD(String filename) throws java.rmi.RemoteException;

	/**
	 * Returns the frame rate as a number (ex: 29.97)
	 * @param filename The file to query for its frame rate
	 * @return A nubmer representing its frame rate
	 */
    public double getFrameRate(String filename) throws java.rmi.RemoteException;

	/**
	 * Returns the program reference clock ID
	 * @param filename The file to query for its PCR ID
	 */
    public int getPCRPid(String filename) throws java.rmi.RemoteException;

	/**
	 * Returns the program mapping table ID
	 * @param filename The file to query for its PMT ID
	 */
    public int getPMTPid(String filename) throws java.rmi.RemoteException;

	/**
	 * Returns the video ID
	 * @param filename The file to query for its video ID
	 */
    public int getVideoPid(String filename) throws java.rmi.RemoteException;

	/**
	 * Returns the main properties of MPEG stream
	 * @param filename The file to query for MPEG properties
	 */
    public HashMap getMPEGProperties(String filename) throws java.rmi.RemoteException;

	/**
	 * Returns if the first audio stream has closed captions
	 * @param filename The file to query if it has closed captions
	 */
    public boolean hasCC(String filename) throws java.rmi.RemoteException;
}
