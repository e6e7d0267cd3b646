// Stand-in for org.jboss.ejb3.annotation.Management (JBoss EJB3 extensions, jboss-ejb3-ext-api; its parent POM is
// not on Maven Central): marks the interface of a service bean that the container publishes for management (JMX).
package org.jboss.ejb3.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Management {

    /** The management interface; void.class means the annotated interface itself. */
    Class<?> value() default void.class;
}
