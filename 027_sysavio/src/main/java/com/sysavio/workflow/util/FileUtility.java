package com.sysavio.workflow.util;

import com.mediakind.neptune.common.log.TitleWoContextLogger;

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
 * Provides generic file reading functionality.
 *
 */
public final class FileUtility {

	/**
	 * Provides logging capabilities.
	 */
	private static final Logger LOGGER = new TitleWoContextLogger(
			Logger.getLogger(FileUtility.class));

	private FileUtility() {
		// will prevent the construction of instances
	}

	/**
	 * Reads the file contents.
	 * 
	 * @param filePath
	 *            The file path.
	 * @return String The file contents.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static String readFileContents(String filePath)
			throws FileNotFoundException, IOException {
		final File file = new File(filePath);
		return readFileContents(file);
	}

	/**
	 * Reads the file contents.
	 * 
	 * @param file
	 *            The file.
	 * @return String The file contents.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static String readFileContents(File file)
			throws FileNotFoundException, IOException {
		BufferedReader reader = null;
		String contents = null;
		try {
			// FileReader decodes with the platform default charset.
			reader = new BufferedReader(new FileReader(file));
			contents = readContents(reader);
		} finally {
			try {
				if (null != reader) {
					reader.close();
				}
			} catch (IOException ex) {
				LOGGER.warn(
						"Failed to close file being read: "
								+ file.getAbsolutePath(), ex);
			}
		}
		return contents;
	}

	/**
	 * Reads the contents of the given input stream.
	 * 
	 * @param inStream
	 *            The input stream.
	 * @return String The stream contents.
	 * @throws IOException
	 */
	public static String readStreamContents(InputStream inStream)
			throws IOException {
		BufferedReader reader = null;
		String contents = null;
		try {
			// Decodes with the platform default charset. Closing the reader below also closes the
			// caller's stream.
			reader = new BufferedReader(new InputStreamReader(inStream));
			contents = readContents(reader);
		} finally {
			try {
				if (null != reader) {
					reader.close();
				}
			} catch (IOException ex) {
				LOGGER.warn("Failed to close stream being read.", ex);
			}
		}
		return contents;
	}

	/**
	 * Read the contents of the file
	 * 
	 * @param filePath
	 *            - Path to the file
	 * @return byte[] - the byts read for the file
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static byte[] readByteContents(String filePath)
			throws FileNotFoundException, IOException {
		final File file = new File(filePath);
		return readByteContents(file);
	}

	/**
	 * Read the contents of the file
	 * 
	 * @param file
	 *            - The file contents to be read.
	 * @return byte[] - the byts read for the file
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static byte[] readByteContents(File file)
			throws FileNotFoundException, IOException {
		FileInputStream fileStream = null;
		ByteBuffer outputBuffer = null;
		FileChannel fileChannel = null;

		try {
			fileStream = new FileInputStream(file);
			// The buffer is sized once from file.length(), so the result holds at most that many
			// bytes.
			fileChannel = fileStream.getChannel();
			// read the file into the buffer
			outputBuffer = ByteBuffer.allocate((int) file.length());
			// A single read may fill only part of the buffer, so reading repeats until it is full
			// or the end of file is reached.
			while (fileChannel.read(outputBuffer) != -1
					&& outputBuffer.remaining() != 0) {
				// outputBuffer.remaining() here should always be non zero
				continue;
			}
			// array() returns the whole backing array, so its length is always the length measured
			// above. Any bytes not read stay zero.
			return outputBuffer.array();
		} finally {
			try {
				// Closing the stream also closes its channel.
				if (null != fileStream) {
					fileStream.close();
				}
			} catch (IOException ex) {
				LOGGER.warn(
						"Failed to close file being read: "
								+ file.getAbsolutePath(), ex);
			}
		}
	}

	/**
	 * Reads content from the configured BufferedReader
	 * 
	 * @param reader
	 *            BufferedReader
	 * @return String the read content
	 * @throws IOException
	 */
	private static String readContents(BufferedReader reader)
			throws IOException {
		final StringBuffer messageBuffer = new StringBuffer();
		String line = null;
		// Each line is re-terminated with the platform separator, so line endings are normalized
		// and a final separator is always added: "a\nb" becomes "a", separator, "b", separator. An
		// empty input gives an empty string.
		while ((line = reader.readLine()) != null) {
			messageBuffer.append(line);
			messageBuffer.append(System.getProperty("line.separator"));
		}
		return messageBuffer.toString();
	}
}
