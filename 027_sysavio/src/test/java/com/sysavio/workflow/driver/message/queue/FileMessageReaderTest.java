package com.sysavio.workflow.driver.message.queue;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sysavio.workflow.message.util.MarshalException;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FileMessageReaderTest {

	/**
	 * A message file that does not parse yet is read again later while it is still being written;
	 * once it has stayed unchanged, it is refused as malformed.
	 */
	@Test
	public void fileStillBeingWrittenIsReadAgainLater() throws Exception {
		File file = File.createTempFile("message", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), "<wpcl><command".getBytes("UTF-8"));
		FileMessageReader reader = new FileMessageReader();

		assertNull(reader.readMessage(file));

		file.setLastModified(System.currentTimeMillis() - 60000);
		try {
			reader.readMessage(file);
			fail("a malformed message file was not refused");
		} catch (MarshalException e) {
		}
	}
}
