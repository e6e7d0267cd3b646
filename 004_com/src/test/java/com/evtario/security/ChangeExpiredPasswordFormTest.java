package com.evtario.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.junit.Test;

/**
 * The rules a new password must meet before the expired password is replaced.
 */
public class ChangeExpiredPasswordFormTest {

	private static HttpServletRequest requestOf(final String remoteUser) {
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return "getRemoteUser".equals(method.getName()) ? remoteUser : null;
					}
				});
	}

	private static ChangeExpiredPasswordForm form(String password, String confirm) {
		ChangeExpiredPasswordForm form = new ChangeExpiredPasswordForm();
		form.setUsername("jdoe");
		form.setAction("save");
		form.setPassword(password);
		form.setConfirmPassword(confirm);
		return form;
	}

	@Test
	public void acceptsAMatchingPasswordOfSixToSixteenCharacters() {
		ActionErrors errors = form("s3cret!x", "s3cret!x").validate(null, requestOf("jdoe"));
		assertTrue(errors.isEmpty());
	}

	@Test
	public void rejectsShortMismatchedOrUserNamePasswords() {
		assertEquals(1, form("abc", "abc").validate(null, requestOf("jdoe")).size("password"));
		assertEquals(1, form("s3cret!x", "s3cret!y").validate(null, requestOf("jdoe")).size("confirmPassword"));
		assertEquals(1, form("jdoe1234", "jdoe1234").validate(null, requestOf("jdoe1234")).size("password"));
	}
}
