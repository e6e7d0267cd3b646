/*
 * Starts an in-process HTTP server on a free loopback port that answers every request to /adaptor
 * with a fixed SOAP envelope. The test then sends one outgoing message there through
 * MessageDispatcher and waits for the listener to be told of the reply. The reply must come back
 * as a received event of type Response that carries the request's id and the server's content. A
 * latch and an atomic reference pass the reply from the listener to the test, whichever thread the
 * listener is called on.
 */
package com.sysavio.workflow.simulator.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sysavio.workflow.simulator.message.event.MessageEventListener;
import com.sysavio.workflow.simulator.message.event.MessageReceivedEvent;
import com.sysavio.workflow.simulator.message.event.MessageSendEvent;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * The simulator sends a configured message to the adaptor URL and shows the reply as the
 * response of that message.
 */
public class MessageDispatcherTest {

	private static final String REPLY = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ "<soapenv:Body><ack>done</ack></soapenv:Body></soapenv:Envelope>";

	@Test
	public void sendsTheMessageAndReportsTheReplyAsItsResponse() throws Exception {
		// Port 0 lets the system choose a free port, which is read back through
		// getAddress().getPort() when the URL is built.
		HttpServer adaptor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		adaptor.createContext("/adaptor", new HttpHandler() {
			public void handle(HttpExchange exchange) {
				try {
					byte[] body = REPLY.getBytes("UTF-8");
					exchange.getResponseHeaders().set("Content-Type", "text/xml");
					// Giving the exact body length sends a fixed-length response, and closing the
					// stream ends the exchange.
					exchange.sendResponseHeaders(200, body.length);
					OutputStream os = exchange.getResponseBody();
					os.write(body);
					os.close();
				} catch (Exception e) {
					// handle is declared here without throws, so any checked failure is rethrown
					// unchecked.
					throw new RuntimeException(e);
				}
			}
		});
		adaptor.start();
		try {
			final CountDownLatch received = new CountDownLatch(1);
			final AtomicReference<Message> response = new AtomicReference<Message>();
			MessageDispatcher dispatcher = new MessageDispatcher();
			dispatcher.addMessageEventListener(new MessageEventListener() {
				public void handleReceivedMessage(MessageReceivedEvent event) {
					response.set(event.getMessage());
					received.countDown();
				}

				// Outgoing events are ignored; only the reply counts the latch down.
				public void handleOutgoingMessage(MessageSendEvent event) {
				}
			});
			Message request = new Message("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					+ "<soapenv:Body><order id=\"7\"/></soapenv:Body></soapenv:Envelope>", new Date(), MessageType.Outgoing);
			String url = "http://127.0.0.1:" + adaptor.getAddress().getPort() + "/adaptor";

			dispatcher.dispatchMessage(new MessageDispatchData(request, url, "urn:create"));

			// await returns false after 30 seconds with no reply, which fails the test instead of
			// hanging it.
			assertTrue(received.await(30, TimeUnit.SECONDS));
			assertEquals(MessageType.Response, response.get().getType());
			// The reply reuses the request's id, which is how it is tied to the message that was
			// sent.
			assertEquals(request.getId(), response.get().getId());
			assertTrue(response.get().getContent().contains("done"));
		} finally {
			// Runs in finally so the server's port is released even when an assertion fails; 0
			// stops it without waiting.
			adaptor.stop(0);
		}
	}
}
