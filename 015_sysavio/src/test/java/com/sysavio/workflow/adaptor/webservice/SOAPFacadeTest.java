package com.sysavio.workflow.adaptor.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mediakind.neptune.common.http.util.ApiUtil;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.driver.ManualTaskRunTest;
import com.sysavio.workflow.driver.message.queue.AsyncResponseConsumerTest;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The SOAP facade as the web application deploys it: the Axis servlet of web.xml, with the services
 * of WEB-INF/server-config.wsdd, in Jetty, in front of the engine started behind the licence check
 * as for manual tasks. The file subsystem's asynchronous reply, posted as its web service posts it,
 * goes through the facade to the adaptor of its message (the file subsystem's plug-in), whose
 * task-complete command lets the work order waiting for it run on to its end; the engine's answer
 * comes back in the SOAP body. A message that no registered adaptor takes is answered with a SOAP
 * fault.
 */
public class SOAPFacadeTest {

	private static Server jetty;
	private static String facade;

	@BeforeClass
	public static void start() throws Exception {
		ManualTaskRunTest.startEngine();
		// The Axis 1 servlet of web.xml and its mapping.
		Document webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("src/main/webapp/WEB-INF/web.xml"));
		String axis = null;
		NodeList servlets = webXml.getElementsByTagName("servlet");
		for (int i = 0; i < servlets.getLength(); i++) {
			Element servlet = (Element) servlets.item(i);
			if ("AxisServlet".equals(servlet.getElementsByTagName("servlet-name").item(0).getTextContent())) {
				axis = servlet.getElementsByTagName("servlet-class").item(0).getTextContent();
			}
		}
		jetty = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/workflow");
		context.setResourceBase("src/main/webapp");
		context.addServlet(axis, "/axis/services/*");
		jetty.setHandler(context);
		jetty.start();
		facade = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort()
				+ "/workflow/axis/services/SOAPFacade";
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
		ManualTaskRunTest.stopEngine();
	}

	@Test
	public void asyncReplyPostedToTheFacadeLetsTheWaitingWorkOrderRunToItsEnd() throws Exception {
		WorkflowProcess process = AsyncResponseConsumerTest.startWaitingWorkOrder("fileCount");
		CustomToken token = process.getRootToken();

		String answer = post(ApiUtil.getDeviceRequestPayload("070107", String.valueOf(token.getId()), "notification",
				Collections.<String, Object>singletonMap("fileCount", "3")));
		assertTrue(answer, answer.contains("<WFSMessage") && !answer.contains("Fault"));

		AsyncResponseConsumerTest.awaitEnd(token);
		assertEquals("3", process.getContextInstance().getVariable("fileCount"));
	}

	@Test
	public void messageOfNoRegisteredAdaptorIsAnsweredWithAFault() throws Exception {
		String answer = post(ApiUtil.getDeviceRequestPayload("09zz01", "1", "notification", null));
		assertTrue(answer, answer.contains("<faultstring>No adaptor registered to process request.</faultstring>"));
	}

	private static String post(String envelope) throws Exception {
		HttpURLConnection post = (HttpURLConnection) new URL(facade).openConnection();
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		post.setRequestProperty("SOAPAction", "\"\"");
		try (OutputStream out = post.getOutputStream()) {
			out.write(envelope.getBytes("UTF-8"));
		}
		assertEquals(200, post.getResponseCode());
		return IOUtils.toString(post.getInputStream(), "UTF-8");
	}
}
