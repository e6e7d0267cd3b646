package com.sysavio.workflow.util;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Class to be used to de/serialize a java object into XML format. Note the object must be a loose Java Bean i.e. it
 * must adhere to JavaBeans Component architecture (method naming convention, public visibility, no args etc.).
 */
public final class XMLObjectSerializer
{
    

    /**
     * Defined private default constructor to prevent instantiation of utility methods.
     */
    private XMLObjectSerializer()
    {
    }

    /**
     * Method to be used to serialize a java object as XML data.
     *
     * @param obj
     *            The java object instance to be serialized. The object must be a component object or java bean.
     *
     * @return Returns the serialized data of object as XML string.
     */
    public static String serializeObject(Object obj)
    {
        // create serialization stream to be used to write serialized data
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        //create buffered stream to be used to hold serialization data
        BufferedOutputStream bufStream = new BufferedOutputStream(outStream);

        // create encoder stream to be used to serialize the data
        XMLEncoder encoder = new XMLEncoder(bufStream);

        //write data to stream
        encoder.writeObject(obj);

        // close the encoder to flush all the pending data to stream
        encoder.close();

        return new String(outStream.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Method to be used to de-serialize an object instance.
     *
     *@param objString The string containing the serialized object data.
     *
     * @return Returns the de-serialized object instance.
     */
    public static Object deserializeObject(String objString)
    {
        // Create an input stream for the serialized object string.
        ByteArrayInputStream inStream = new ByteArrayInputStream(objString.getBytes(StandardCharsets.UTF_8));

        //create buffered stream to read the serialized object data
        BufferedInputStream bufStream = new BufferedInputStream(inStream);

        // create decoder stream to read the serialized data
        XMLDecoder decoder = new XMLDecoder(bufStream);

        //read the serialized object
        return decoder.readObject();
    }
}
