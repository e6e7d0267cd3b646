/*
 * Points the product directory property at a temporary tree holding only an auth.xml file. It then
 * checks that the component metadata lists that file's module.
 */
package com.sysavio.workflow.rest.services.internal;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;

import javax.ws.rs.core.UriInfo;

import org.junit.Test;

public class ComponentResourceTest {

	/**
	 * The component's modules are those of the product's conf/workflow/auth.xml.
	 */
	@Test
	public void modulesComeFromTheProductsAuthFile() throws Exception {
		// A fresh directory per run, so no earlier auth.xml can leak in.
		File product = Files.createTempDirectory("product").toFile();
		File conf = new File(product, "conf/workflow");
		conf.mkdirs();
		Files.write(new File(conf, "auth.xml").toPath(), ("<authorization><module name=\"Reports\"><permission name=\"View\"/>"
				+ "</module></authorization>").getBytes("UTF-8"));
		// The system property is global, so its old value is kept for the finally block.
		String productDir = System.getProperty("com.sysavio.cms.product.dir");
		System.setProperty("com.sysavio.cms.product.dir", product.getPath());
		try {
			ComponentResource resource = new ComponentResource();
			// Every UriInfo method answers with the same base URI, which is all the resource needs
			// to build its metadata.
			resource.uriInfo = (UriInfo) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { UriInfo.class },
					(proxy, method, args) -> URI.create("http://localhost:8080/workflow/"));
			// The argument is passed as null because the test needs nothing from it.
			String component = (String) resource.getComponentMetadata(null).getEntity();
			assertTrue(component, component.contains("<Name>Reports</Name>"));
		} finally {
			System.setProperty("com.sysavio.cms.product.dir", productDir);
		}
	}
}
