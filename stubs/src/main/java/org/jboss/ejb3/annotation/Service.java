// Stand-in for org.jboss.ejb3.annotation.Service (JBoss EJB3 extensions, jboss-ejb3-ext-api; its parent POM is not
// on Maven Central): marks a bean class as a JBoss service bean, one instance for the whole server (what
// javax.ejb.Singleton is in EJB 3.1). Read at run time by the container that deploys the beans.
package org.jboss.ejb3.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Service {

    /** The JMX object name of the service; empty for the container's default. */
    String objectName() default "";

    /** The service's name; empty for the bean's name. */
    String name() default "";
}
