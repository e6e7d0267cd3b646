package com.sysavio.workflow.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Holds static helpers only; the private constructor prevents instantiation.
 */
public final class FileUtility {

    private static Logger logger = Logger.getLogger(FileUtility.class);

    private FileUtility() {
    }

    /**
     * This function reads the contents of a file
     *
     * @param filePath
     * @return
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     */
    public static String readFileContents(String filePath) throws FileNotFoundException, IOException {
        File file = new File(filePath);
        return readFileContents(file);
    }

    /**
     * This function reads the contents of a file passed as File object
     *
     * @param file
     * @return
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     */
    public static String readFileContents(File file) throws FileNotFoundException, IOException {
        BufferedReader reader = null;
        String contents = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            // The reader is closed in finally even if readContents throws. A failed close is only
            // logged.
            contents = readContents(reader);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
                // The file explicitly opened by this routine could not be closed.
                // For the purpose of this routine, the file is no longer in use.
                logger.warn("Failed to close file being read: " + file.getAbsolutePath(), ex);
            }
        }
        return contents;
    }

    /**
     * This function reads the contents of an input stream and returns it as a
     * string
     *
     * @param inStream
     * @return
     * @throws java.io.IOException
     */
    public static String readStreamContents(InputStream inStream) throws IOException {
        BufferedReader reader = null;
        String contents = null;
        try {
            // With no charset given, InputStreamReader decodes using the platform default
            // encoding.
            reader = new BufferedReader(new InputStreamReader(inStream));
            contents = readContents(reader);
        } finally {
            try {
                if (reader != null) {
                    // Closing the BufferedReader also closes the caller's stream, so the stream
                    // cannot be read again afterwards.
                    reader.close();
                }
            } catch (IOException ex) {
                // The stream could not be closed.
                // For the purpose of this routine, the stream is no longer in use.
                logger.warn("Failed to close stream being read.", ex);
            }
        }
        return contents;
    }

    private static String readContents(BufferedReader reader) throws IOException {
        StringBuffer messageBuffer = new StringBuffer();
        String line = null;
        // readLine drops each terminator, and every line, the last included, gets the platform
        // separator. On Unix, "a\r\nb" yields "a\nb\n".
        while ((line = reader.readLine()) != null) {
            messageBuffer.append(line);
            messageBuffer.append(System.getProperty("line.separator"));
        }
        return messageBuffer.toString();
    }
}
