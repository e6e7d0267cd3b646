/*
 * Checks that stopConsumer answers 403 for a signed-in user whose only role is view.
 */
package com.sysavio.workflow.rest.services;

import static org.junit.Assert.assertEquals;

import com.ericsson.neptune.security.NeptunePrincipal;

import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class UtilityResourceTest {

	/**
	 * A signed-in user whose roles don't grant work-order changes may not stop a consumer.
	 */
	@Test
	public void userWithoutModifyPermissionIsForbidden() {
		NeptunePrincipal viewer = new NeptunePrincipal("bob", Collections.singleton("WorkOrderManagement_View"));
		// The proxy hands back the principal only for getAttribute with that key; every other call
		// returns null, so the resource sees no other request state.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> "getAttribute".equals(method.getName())
						&& "neptune_sso_oauth2_principal".equals(args[0]) ? viewer : null);
		assertEquals(403, new UtilityResource().stopConsumer(request, null, 1, "workOrderConsumer").getStatus());
	}
}
