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
 * Class to hold common file utility methods.
 */
public final class FileUtility
{
    private static Logger logger = Logger.getLogger(FileUtility.class);

    /**
     * Defined private default constructor to prevent instantiation of utility methods.
     */
    private FileUtility()
    {
    }

    /**
     * Common helper method which will read contents of a file and return them to caller. File path is passed as string.
     *
     * @param filePath
     *            Path of the file to be read.
     * 
     * @return Returns the contents of file.
     * 
     * @throws FileNotFoundException
     *             Thrown if file not found at specified path.
     * @throws IOException
     *             Thrown if there is a issue reading the file.
     */
    public static String readFileContents(String filePath) throws FileNotFoundException, IOException
    {
        File file = new File(filePath);

        return readFileContents(file);
    }

    /**
     * Common helper method which will read contents of a file and return them to caller.
     *
     * @param file
     *            The file object to be read.
     *
     * @return Returns the contents of file.
     *
     * @throws FileNotFoundException
     *             Thrown if file not found at specified path.
     * @throws IOException
     *             Thrown if there is a issue reading the file.
     */
    public static String readFileContents(File file) throws FileNotFoundException, IOException
    {
        BufferedReader reader = null;
        String contents = null;
        try
        {
            // create file reader to be used to read contents of file
            reader = new BufferedReader(new FileReader(file));

            // read all the lines from file
            contents = readContents(reader);
        }
        finally
        {
            try
            {
                if (reader != null)
                {
                    reader.close();
                }
            }
            catch (IOException ex)
            {
                logger.warn("Failed to close file being read: " + file.getAbsolutePath(), ex);
            }
        }

        return contents;
    }

    /**
     * Common helper method which will read content of input stream to caller.
     * 
     * @param inStream
     *            The stream to be read.
     * 
     * @return Returns the contents of stream.
     * 
     * @throws IOException
     *             Thrown when error occurs while reading the stream.
     */
    public static String readStreamContents(InputStream inStream) throws IOException
    {
        BufferedReader reader = null;
        String contents = null;
        try
        {
            // create stream reader to be used to read contents of stream
            reader = new BufferedReader(new InputStreamReader(inStream));

            // read all the lines from stream
            contents = readContents(reader);
        }
        finally
        {
            try
            {
                if (reader != null)
                {
                    reader.close();
                }
            }
            catch (IOException ex)
            {
                logger.warn("Failed to close stream being read.", ex);
            }
        }

        return contents;
    }

    /**
     * Common helper method which will read contents of a file and return them to caller. File path is passed as string.
     *
     * @param filePath
     *            Path of the file to be read.
     *            
     * @return Returns the contents of file as byte array.
     * 
     * @throws FileNotFoundException
     *             Thrown if file not found at specified path.
     * @throws IOException
     *             Thrown if there is a issue reading the file.
     */
    public static byte[] readByteContents(String filePath) throws FileNotFoundException, IOException
    {
        File file = new File(filePath);

        return readByteContents(file);
    }

    /**
     * Helper method which will read contents of a file and return them to caller.
     *
     * @param file
     *            The file to be read.
     *            
     * @return Returns the contents of file as a byte array.
     * 
     * @throws FileNotFoundException
     *             Thrown if file not found at specified path.
     * @throws IOException
     *             Thrown if there is a issue reading the file.
     */
    public static byte[] readByteContents(File file) throws FileNotFoundException, IOException
    {
        FileInputStream fileStream = null;
        ByteBuffer outputBuffer = null;
        
        try
        {
            fileStream = new FileInputStream(file);
            FileChannel fileChannel = fileStream.getChannel();            
            
            outputBuffer = ByteBuffer.allocate( (int)file.length() );            
            
            // keep reading until end of file or the buffer is full
            while ( ( fileChannel.read( outputBuffer )  != -1 ) && ( outputBuffer.remaining() != 0 ) );         
        }
        finally
        {
            try
            {
                if (fileStream != null)
                {
                    fileStream.close();
                }
            }
            catch (IOException ex)
            {
                logger.warn("Failed to close file being read: " + file.getAbsolutePath(), ex);
            }
        }

        return outputBuffer.array();
    }

    /**
     * Helper method to read contents of a stream. Note the caller is responsible to close the stream.
     * 
     * @param reader
     *            The buffered reader object to read contents.
     * 
     * @return Returns the contents that were read from the stream.
     * 
     * @throws IOException
     *             Thrown if error occurs while reading content from the stream.
     */
    private static String readContents(BufferedReader reader) throws IOException
    {
        // buffer to be used to hold contents of the stream
        StringBuffer messageBuffer = new StringBuffer();

        // read all the lines from the stream
        String line = null;
        while ((line = reader.readLine()) != null)
        {
            // add content of the line
            messageBuffer.append(line);
            messageBuffer.append(System.getProperty("line.separator"));
        }

        return messageBuffer.toString();
    }
}
