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

public final class FileUtility {
	private static Logger logger = Logger.getLogger(FileUtility.class);

	private FileUtility() {}
	
	/**
	 * Reads in the file as string contents using the given file path. This
	 * method assumes that the system default character set is being used.
	 * 
	 * @param filePath The String based path to the file that is to be read.
	 * @return The contents of the file as a String.
	 * 
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static String readFileContents(String filePath)
		throws FileNotFoundException, IOException {
		File file = new File(filePath);
		return readFileContents(file);
	}
	

	
	/**
	 * Reads in the file as string contents using the given file. This
	 * method assumes that the system default character set is being used.
	 * 
	 * @param file The file that is to be read.
	 * @return The contents of the file as a String.
	 * 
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
				if(reader != null)
					reader.close();
			} catch(IOException ex) {
				logger.warn("Failed to close file being read: " +
					file.getAbsolutePath(), ex);
			}
		}

		return contents;
	}
	
	
	
	public static String readStreamContents(InputStream inStream)
		throws IOException {

		BufferedReader reader = null;
		String contents = null;
		
		try {
			// Closing the reader also closes the caller's stream.
			reader = new BufferedReader(new InputStreamReader(inStream));
			contents = readContents(reader);
		} finally {
			try {
				if(reader != null)
					reader.close();
			} catch(IOException ex) {
				logger.warn("Failed to close stream being read.", ex);
			}
		}

		return contents;
	}



	public static byte[] readByteContents(String filePath) throws FileNotFoundException, IOException {
		File file = new File(filePath);
		return readByteContents(file);
	}

	/**
	 * Reads the whole file into one array, sized from the file length at open time.
	 */
	public static byte[] readByteContents(File file) throws FileNotFoundException, IOException {
		FileInputStream fileStream = null;
		ByteBuffer outputBuffer = null;

		try {
			fileStream = new FileInputStream(file );
			FileChannel fileChannel = fileStream.getChannel();
			// Sized by an int cast of file.length(), so only files under 2 GiB fit.
			outputBuffer = ByteBuffer.allocate((int) file.length());
			// Reads until the buffer is full or the stream ends. If the file shrank, the tail
			// stays zero; if it grew, the extra bytes are not read.
			while(fileChannel.read(outputBuffer) != -1 && outputBuffer.remaining() != 0){}
			return outputBuffer.array();
		}
		finally {
			try{
				if(fileStream != null) {
					fileStream.close();
				}
			}catch(IOException ex){
				logger.warn("Failed to close file being read: " + file.getAbsolutePath(), ex);
			}
		}
	}


	/**
	 * Every line, including the last, ends with the platform separator. So "a\r\nb" becomes
	 * "a"+sep+"b"+sep, and an empty file gives an empty string.
	 */
	private static String readContents(BufferedReader reader) throws IOException {

		StringBuffer messageBuffer = new StringBuffer();
		String line = null;
		
		while((line = reader.readLine()) != null) {
			messageBuffer.append(line);
			messageBuffer.append(System.getProperty("line.separator"));
		}

		return messageBuffer.toString();
	}

}
