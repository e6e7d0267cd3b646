package com.sysavio.workflow.simulator.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Holds static helpers only; the private constructor prevents instantiation.
 */
public final class WFSUtility {

    private static Logger logger = Logger.getLogger(WFSUtility.class);

    private WFSUtility() {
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
     * This function reads the contents of a file
     *
     * @param file
     * @return
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     */
    public static String readFileContents(File file) throws FileNotFoundException, IOException {
        BufferedReader reader = null;
        StringBuffer messageBuffer = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            messageBuffer = new StringBuffer();
            String line = null;
            // readLine strips the original line terminators, so mixed line endings come out
            // uniform.
            while ((line = reader.readLine()) != null) {
                messageBuffer.append(line);
                // Each line gets five spaces before the platform separator, so the result is not
                // the file text verbatim. On Unix, "a\nb" becomes "a     \nb     \n".
                messageBuffer.append("     ");
                messageBuffer.append(System.getProperty("line.separator"));
            }

        } finally {
            // Closing in finally releases the file even when reading throws. A failed close is
            // only logged.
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
        return messageBuffer.toString();
    }
}
