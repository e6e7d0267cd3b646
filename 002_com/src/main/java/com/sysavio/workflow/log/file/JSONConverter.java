/*
 * Converts between JSON objects and String-keyed maps using Jackson's ObjectMapper. The read
 * methods differ in how they treat failure: the stream and file versions return an empty map for
 * bad or missing input, while the string version throws. The write method creates the parent
 * directories and wraps any failure in a RuntimeException.
 */
package com.sysavio.workflow.log.file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Utility for converting between JSON and maps
 */
public class JSONConverter {

    /**
     * The stream is wrapped and always closed, which also closes the caller's stream. Any parse
     * error leaves the empty map in place; only a failure to close is rethrown.
     */
    public static Map<String, Object> read(InputStream is) {
        Map<String, Object> deserialized = new HashMap<String, Object>();
        InputStream in = null;
        try {
            in = new BufferedInputStream(is);
            ObjectMapper mapper = new ObjectMapper();
            deserialized = mapper.readValue(in, new TypeReference<HashMap<String, Object>>() {
            });
        } catch (Exception e) {
            // ignore - unreadable content yields an empty map
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return deserialized;
    }

    public static Map<String, Object> read(File file) {
        // Zero-length files return an immutable empty map without opening the file.
        if (file.length() == 0) {
            return Collections.emptyMap();
        }
        Map<String, Object> deserialized = new HashMap<String, Object>();
        try {
            // A file that is missing when opened also yields an empty map.
            deserialized = read(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            //ignore - the file may have been removed
        }

        return deserialized;
    }


    public static void write(Map<String,Object> serialized, File file) {
        OutputStream out = null;
        try {
            File parent = file.getParentFile();
            // Creates missing parent directories first, so callers can write into a new id
            // directory.
            parent.mkdirs();

            out = new BufferedOutputStream(new FileOutputStream(file));
            ObjectMapper mapper = new ObjectMapper();

            mapper.writeValue(out, serialized);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Flush and close run even when writing fails, and a failure there is also rethrown as
            // a RuntimeException.
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Unlike the stream version, malformed JSON here throws a RuntimeException.
     */
    public static Map<String,Object> read(String json) {
        Map<String,Object> deserialized = new HashMap<String,Object>();

        ObjectMapper mapper = new ObjectMapper();
        try {
            deserialized = mapper.readValue(json, new TypeReference<HashMap<String,Object>>(){});
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return deserialized;
    }

}
