package com.sysavio.workflow.sanmanager.internal;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Serialize and deserialize Java Objects to and from XML String representation 
 * respectively.
 * 
 */
final class XMLObjectSerializer {

    private XMLObjectSerializer() {
    }
    
    /**
     * Serializes a Java <code>Object</code> to an XML String representation.
     * 
     * @param obj the <code>Object</code> to serialize.
     * @return the serialized XML String.
     */
    public static String serializeObject(Object obj) {
        
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();   
    
        BufferedOutputStream bufStream = new BufferedOutputStream(outStream);
        XMLEncoder encoder = new XMLEncoder(bufStream);
   
        encoder.writeObject(obj);
        encoder.close();
    
        return new String(outStream.toByteArray(), StandardCharsets.UTF_8);
    }
    
    /**
     * Returns the Java <code>Object</code> deserialized from the specified 
     * String.
     * 
     * @param objString the serialized XML String.
     * @return the deserialized object.
     */
    public static Object deserializeObject(String objString) {
        
        ByteArrayInputStream inStream = 
            new ByteArrayInputStream(objString.getBytes(StandardCharsets.UTF_8));   
    
        BufferedInputStream bufStream = new BufferedInputStream(inStream);
        XMLDecoder decoder = null;
       
        try {
            decoder = new XMLDecoder(bufStream);
            return decoder.readObject();
        } finally {
            if(decoder != null) {
                decoder.close();
            }
        }
    }
}
