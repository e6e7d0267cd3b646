package com.sysavio.workflow.simulator.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sysavio.workflow.simulator.message.event.MessageEventListener;
import com.sysavio.workflow.simulator.message.event.MessageReceivedEvent;
import com.sysavio.workflow.simulator.message.event.MessageSendEvent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * A file dropped into the simulator's incoming folder is shown as received and handed on, once,
 * as the auto-response that the simulator sends to its destination.
 */
public class MessageMonitorTest {

	@Test
	public void droppedFileIsReceivedAndHandedOnToBeSent() throws Exception {
		File folder = Files.createTempDirectory("incoming").toFile();
		final AtomicReference<Message> received = new AtomicReference<Message>();
		final AtomicReference<MessageDispatchData> sent = new AtomicReference<MessageDispatchData>();
		final CountDownLatch both = new CountDownLatch(2);
		MessageMonitor monitor = new MessageMonitor(folder.getPath(), 1);
		monitor.addMessageEventListener(new MessageEventListener() {
			public void handleReceivedMessage(MessageReceivedEvent event) {
				received.set(event.getMessage());
				both.countDown();
			}

			public void handleOutgoingMessage(MessageSendEvent event) {
				sent.set(event.getDispatchData());
				both.countDown();
			}
		});
		try {
			String reply = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					+ "<soapenv:Body><WFSMessage UID=\"070107\" Type=\"notification\" RequestKey=\"1\"/></soapenv:Body></soapenv:Envelope>";
			// Written beside the folder and moved in whole, as a drop arrives, so the poll never sees it half written.
			File written = File.createTempFile("reply", ".xml");
			Files.write(written.toPath(), reply.getBytes("UTF-8"));
			Files.move(written.toPath(), new File(folder, "reply.xml").toPath(), StandardCopyOption.ATOMIC_MOVE);

			assertTrue(both.await(30, TimeUnit.SECONDS));
			assertEquals(MessageType.Incoming, received.get().getType());
			assertEquals(reply, received.get().getContent().trim());
			assertEquals(reply, sent.get().getMessage().getContent().trim());
			assertEquals(received.get().getId(), sent.get().getMessage().getAutoResponseId());

			// An unchanged file is not handed on again.
			Thread.sleep(2500);
			assertEquals(received.get().getId(), sent.get().getMessage().getAutoResponseId());
		} finally {
			monitor.stop();
		}
	}
}
