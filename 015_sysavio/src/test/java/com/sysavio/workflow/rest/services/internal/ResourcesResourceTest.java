package com.sysavio.workflow.rest.services.internal;

import static org.junit.Assert.assertEquals;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.userprovider.IUserProviderService;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class ResourcesResourceTest {

	/**
	 * With no user provider plugin the users cannot be fetched, so a user-task resource gets the
	 * same 500 reply as when the provider fails.
	 */
	@Test
	public void userTaskResourceWithoutUserProviderIsAServerError() {
		ResourcesResource resources = new ResourcesResource() {
			@Override
			protected IUserProviderService getUserProviderService() {
				return (IUserProviderService) Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[] { IUserProviderService.class }, (proxy, method, args) -> null);
			}
		};
		ResourceType userTask = new ResourceType();
		userTask.setSystemId("04");
		Resource resource = new Resource();
		resource.setResourceType(userTask);
		resource.setUserName("bob");
		assertEquals(500, resources.isValidHumanResouce(resource).getStatus());
	}
}
