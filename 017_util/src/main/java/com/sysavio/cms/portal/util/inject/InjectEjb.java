/*
 * Names the JNDI entry from which reads of a static field are served.
 */
package com.sysavio.cms.portal.util.inject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface InjectEjb {
	
	String jndiName();

}
