package com.sysavio.workflow.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.log4j.Logger;

/**
 * Utility class used to manipulate file content.
 */
public final class FileUtility {

    /** The Logger to use for this class. */
    private static final Logger LOGGER = Logger.getLogger(FileUtility.class);
    
    /** Restrict instantiation */
    private FileUtility() {}
    
    /**
     * Read the contents of a text file and pass back the contents as a string.
     *
     * @param filePath
     *            The full path to the file to read.
     *
     * @return The file's contents as a String.
     *
     * @throws FileNotFoundException
     *             Thrown if the file is not found.
     * @throws IOException
     *             Thrown if there is an issue reading the file.
     */
    public static String readFileContents(String filePath)
        throws FileNotFoundException, IOException {
        File file = new File(filePath);
        return readFileContents(file);
    }

    /**
     * Read the contents of a text file and pass back the contents as a string.
     *
     * @param file
     *            The file to read.
     *
     * @return The file's contents as a String.
     *
     * @throws FileNotFoundException
     *             Thrown if the file is not found.
     * @throws IOException
     *             Thrown if there is an issue reading the file.
     */
    public static String readFileContents(File file)
        throws FileNotFoundException, IOException {
        
        BufferedReader reader = null;
        String contents = null;
        
        try {
            // FileReader decodes with the platform default charset.
            reader = new BufferedReader(new FileReader(file));
            // Every line, including the last, ends with the platform separator. For example,
            // "a\r\nb" reads as "a\nb\n" on Unix, and an empty file gives "".
            contents = readContents(reader);
        }
        finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            }
            catch (IOException ex) {
                LOGGER.warn("Failed to close file being read: " + file.getAbsolutePath(), ex);
            }
        }
        return contents;
    }

    /**
     * Read the contents of a stream and pass back the contents as a string.
     *
     * @param inStream
     *            The stream to read.
     *
     * @return The stream's contents as a String.
     *
     * @throws IOException
     *             Thrown if there is an issue reading the file.
     */
    public static String readStreamContents(final InputStream inStream)
            throws IOException {

        BufferedReader reader = null;
        String contents = null;

        try {
            // Uses the platform default charset. Closing the reader also closes inStream, so the
            // caller's stream is finished after this call.
            reader = new BufferedReader(new InputStreamReader(inStream));
            contents = readContents(reader);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
                LOGGER.warn("Failed to close stream being read.", ex);
            }
        }
        return contents;
    }

    /**
     * Read the contents of a binary file and pass back the contents as a byte array.
     *
     * @param filePath
     *            The full path to the file to read.
     *
     * @return The file's contents as a byte array.
     *
     * @throws FileNotFoundException
     *             Thrown if the file is not found.
     * @throws IOException
     *             Thrown if there is an issue reading the file.
     */
    public static byte[] readByteContents(String filePath)
        throws FileNotFoundException, IOException {
        File file = new File(filePath);
        return readByteContents(file);
    }

    /**
     * Read the contents of a binary file and pass back the contents as a byte array.
     *
     * @param file
     *            The file to read.
     *
     * @return The file's contents as a byte array.
     *
     * @throws FileNotFoundException
     *             Thrown if the file is not found.
     * @throws IOException
     *             Thrown if there is an issue reading the file.
     */
    public static byte[] readByteContents(File file)
        throws FileNotFoundException, IOException {
        
        FileInputStream fileStream =  null;
        ByteBuffer outputBuffer = null;
        
        try {
            fileStream = new FileInputStream(file);
            FileChannel fileChannel = fileStream.getChannel();            
            // The buffer size is fixed from the length taken before reading. The file must fit in
            // an int, and bytes appended later are not read.
            outputBuffer = ByteBuffer.allocate((int) file.length());
            
            // Reading into a full buffer returns 0 rather than -1, so without the remaining()
            // check this loop would never end.
            while(fileChannel.read(outputBuffer) != -1) {
                if (outputBuffer.remaining() == 0) {
                    break;
                }
            }            
            return outputBuffer.array();
        }
        finally {
            try {
                if (fileStream != null) {
                    fileStream.close();
                }
            }
            catch (IOException ex) {
                LOGGER.warn("Failed to close file being read: " + file.getAbsolutePath(), ex);
            }
        }
    }
    
    /**
     * Read the given input and convert to a String and return the
     * contents.
     *
     * @param reader
     *            The reader of the contents. Cannot be <code>null</code>
     *
     * @return The contents of the supplied input.
     *
     * @throws IOException
     *             Thrown if there is a problem reading the input.
     */
    private static String readContents(final BufferedReader reader)
            throws IOException {

        StringBuffer messageBuffer = new StringBuffer();

        for (String line = null; (line = reader.readLine()) != null;) {
            messageBuffer.append(line);
            // Separators are normalised here, so original line endings are not preserved.
            messageBuffer.append(System.getProperty("line.separator"));
        }
        return messageBuffer.toString();
    }
}
