/*
 * Builds convertor objects: process convertors wrap token convertors, which wrap task instance
 * convertors. Each call returns new instances.
 */
package com.sysavio.workflow.driver.internal;

import com.sysavio.workflow.driver.template.SelectorKeyConvertor;
import com.sysavio.workflow.driver.template.TemplateObjectConvertor;

import org.hibernate.SessionFactory;

public class ConvertorFactory {

	public static WorkflowProcessConvertor createProcessConvertor(SessionFactory sessionFactory) {
		// Builds the chain from the bottom up: a new task instance convertor inside a new token
		// convertor, inside the process convertor.
		return new WorkflowProcessConvertor(createCustomTokenConvertor(sessionFactory));
	}

	public static CustomTokenConvertor createCustomTokenConvertor(SessionFactory sessionFactory) {
		return new CustomTokenConvertor(createTaskInstanceConvertor());
	}

	public static TemplateObjectConvertor createTemplateConvertor() {
		return new TemplateObjectConvertor();
	}

	public static TaskInstanceConvertor createTaskInstanceConvertor() {
		return new TaskInstanceConvertor();
	}

	public static SelectorKeyConvertor createSelectorKeyConvertor() {
		return new SelectorKeyConvertor();
	}
}
