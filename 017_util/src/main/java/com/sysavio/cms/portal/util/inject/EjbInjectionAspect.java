/*
 * Replaces every read of a static field annotated with InjectEjb by a JNDI lookup of the
 * annotation's name, so the field's stored value is never used. Each read opens a fresh naming
 * context and closes it afterwards; a failed lookup surfaces as an unchecked exception.
 */
package com.sysavio.cms.portal.util.inject;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class EjbInjectionAspect {
	
	@Around("@annotation(injectEjb) && get(static * *)")
	public Object injectEjbAround(InjectEjb injectEjb) {
		InitialContext namingContext = null;
		try {
			namingContext = new InitialContext();
			return namingContext.lookup(injectEjb.jndiName());
		} catch (NamingException e) {
			throw new RuntimeException("Unable to inject " + injectEjb.jndiName(), e);
		} finally {
			// The close failure is swallowed so it cannot replace the looked-up object or the
			// wrapped lookup exception.
			if (namingContext != null) {
				try {
					namingContext.close();
				} catch (NamingException e) {
					// ignore close failure
				}
			}
		}
	}

}
