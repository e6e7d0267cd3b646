package com.sysavio.cms.portal.util.paging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose JPA queries are paged, sorted and counted by PagingAspect.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PageTarget {

	/**
	 * The entity queried, as named in the query language, e.g. "Role".
	 */
	String entityClass();

	/**
	 * The alias of the entity in the query, e.g. "role".
	 */
	String entityName();

}
