/*
 * Redirects calls to the one-argument ResourceBundle.getBundle to the two-argument form using this
 * aspect's locale.
 */
package com.sysavio.cms.portal.util.locale;

import java.util.Locale;
import java.util.ResourceBundle;

import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class ResourceBundleLocaleModifier {
	
	/**
	 * Fixed to the JVM default when the aspect is created; nothing in this class reassigns it.
	 */
	private Locale locale = Locale.getDefault();

	@Pointcut("call(java.util.ResourceBundle java.util.ResourceBundle.getBundle(java.lang.String)) && args(baseName)")
	void resourceBundleGetCall(String baseName) {};
	
	@Around("resourceBundleGetCall(baseName)")
	public ResourceBundle getBundleAround(String baseName) {
	    return ResourceBundle.getBundle(baseName, locale);
	}
}
