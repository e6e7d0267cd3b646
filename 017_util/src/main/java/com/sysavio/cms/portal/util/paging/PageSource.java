package com.sysavio.cms.portal.util.paging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method taking (int start, int length, String sortBy, boolean isAscending) whose
 * paging arguments apply to the queries of the PageTarget methods that it calls.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PageSource {

	/**
	 * The int property of the returned object that receives the total count.
	 */
	String countBeanPropertyName();

}
