/*
 * Computes a hex MD5 checksum of a stream, either over all of it or over a leading percentage of
 * an expected length, reading in chunks of at most 10 MB.
 */
package com.sysavio.workflow.webservice.filesubsystem.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;

public class MD5Utils
{
	// Keeping the buffer size at 10MB
	public static final int DEFAULT_BUFFER_SIZE = (10 * 1024 * 1024);
	
	private MD5Utils() {
		super();
	}
	
	private static final Logger logger = Logger.getLogger(MD5Utils.class);
	
	/**
	 * The passed stream is wrapped and closed before returning, and a percent of zero or less
	 * means the whole length.
	 */
	public static String md5(InputStream inputStream,long fileLength,int percent) throws IOException{
		
		try (InputStream is = new BufferedInputStream(inputStream)){
			
			long percentDone = 0;
			
			if(percent<=0){
				percent = 100;
			}
			
			// calculate the buffer size on the basis of percentage of file you want to read.
			long percentLength = (long)Math.ceil(fileLength*(percent*0.01));
			// The buffer is the target length capped at 10 MB, so 50 MB at 10 percent gives a
			// 5,242,880-byte buffer; a zero length gives a zero-size buffer, the loop never runs,
			// and the MD5 of empty input comes back.
			int bufferSize = (int)(percentLength<DEFAULT_BUFFER_SIZE?percentLength:DEFAULT_BUFFER_SIZE);
			
	        MessageDigest digest =  DigestUtils.getMd5Digest();
	        byte[] buffer = new byte[bufferSize];
	        int read=0;
	        long pre = System.currentTimeMillis();
		    // The length check comes before each read, so hashing stops after the first read that
		    // reaches the target, or at end of stream.
		    while( ( percentDone < percentLength ) && ( (read = is.read(buffer)) != -1)){
		    	digest.update(buffer, 0, read);
		        percentDone = (percentDone + read);
		        
		      if (logger.isDebugEnabled()){
		        if (System.currentTimeMillis() - pre > TimeUnit.SECONDS.toMillis(5)){
		          int percentageDone = (int)Math.round(100.0 * percentDone / percentLength);
		          logger.debug("percentDone: " + percentageDone + "%");
		          pre = System.currentTimeMillis();
		              }
		          }
		    }
		    
			String md5sum =  new String(Hex.encodeHex(digest.digest()));
			logger.debug("MD5 checksum for a given file is: " + md5sum + " with percent: " + percent+"%");
			return md5sum;
		}
		
	}
	
	public static String md5(InputStream inputStream) throws IOException {
			
		// Long.MAX_VALUE makes the target unreachable, so the whole stream is hashed in 10 MB
		// reads.
		return md5(inputStream,Long.MAX_VALUE,100);
	}

}
